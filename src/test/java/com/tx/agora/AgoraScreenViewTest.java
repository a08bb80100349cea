/*
 * Drives AgoraScreenView through a screen-sharing join under Robolectric. Each test grants
 * permissions, optionally registers a front camera, calls joinChannel and then checks the floating
 * camera window, the engine settings read back with setting, and the requests for activity results
 * the view makes. The screen-capture consent is answered by hand through onActivityResult, which
 * reaches the bound ExternalVideoInputService; the cleanup tests check that the service is unbound
 * once and the window is gone.
 */
package com.tx.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ui.action.BasicComponentData;
import com.tx.agora.record.ExternalVideoInputService;

import io.agora.rtc.video.VideoEncoderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgoraScreenViewTest extends PluginTest {
    private AgoraScreenView view;

    /** Overlays allowed, a front camera, and the service bound as Android binds a local one. */
    @Before
    public void makeView() {
        ShadowSettings.setCanDrawOverlays(true);
        ExternalVideoInputService service = Robolectric.setupService(ExternalVideoInputService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExternalVideoInputService.class), service.onBind(new Intent()));
        view = new AgoraScreenView(instance, null, new BasicComponentData("screen"));
        view.getHostView();
        idle();
        // Every join below is expected in channel "room" as uid 7, as the channel assertions show.
        view.setChannelId("room");
        view.setUid(7);
    }

    private void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers id 0 as front-facing, so openFrontCamera finds and opens it.
        ShadowCamera.addCameraInfo(0, front);
    }

    private List<View> floatingViews() {
        // The shadow window manager lists every added window; only SurfaceViews are kept, and the
        // floating preview is one.
        List<View> views = new ArrayList<>(
                ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        views.removeIf(window -> !(window instanceof SurfaceView));
        return views;
    }

    private JSONObject options(Integer audio) {
        JSONObject options = new JSONObject();
        // Null leaves "audio" out entirely, which the second test expects to turn audio off.
        if (audio != null) {
            options.put("audio", audio);
        }
        options.put("video", 1);
        return options;
    }

    /** Answers the screen capture request, as the Activity forwards it; null when none was made. */
    private Intent answerCapture(Intent data) {
        // This consumes the request, so a later call sees the next one or null.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            view.onActivityResult(request.requestCode, Activity.RESULT_OK, data);
            return request.intent;
        }
        return null;
    }

    @Test
    public void joinSharesTheScreenAsBroadcasterWithTheFloatingCamera() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addFrontCamera();
        view.joinChannel(options(1));

        // One floating window and broadcaster settings with audio and video on come before the
        // capture is answered.
        assertEquals(1, floatingViews().size());
        assertEquals(Arrays.asList(1, 1, true, true), Arrays.asList(setting("channelProfile"),
                setting("clientRole"), setting("audio"), setting("video")));
        // Channel arguments are token, name, info and uid; the view passes null for token and
        // info.
        assertEquals(Arrays.asList(null, "room", null, 7), setting("channel"));
        assertEquals("onJoinChannelSuccess", ((JSONObject) stateChanges().get(0)).get("type"));

        // The first request for a result is the system capture-consent screen; answering it
        // produces the encoder and source settings checked below.
        assertTrue(answerCapture(new Intent()).getComponent().getClassName().contains("MediaProjection"));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        VideoEncoderConfiguration config = (VideoEncoderConfiguration) setting("videoEncoderConfiguration");
        // The encoder takes the display's pixel size at 15 fps in fixed portrait.
        assertEquals(Arrays.asList(metrics.widthPixels, metrics.heightPixels, 15,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT),
                Arrays.asList(config.dimensions.width, config.dimensions.height, config.frameRate, config.orientationMode));
        assertEquals("the service took the capture result", Arrays.asList(true, false, true), setting("externalVideoSource"));

        view.onActivityDestroy();
        // Exactly one unbind: the connection is released once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(floatingViews().isEmpty());
    }

    @Test
    public void aMissingAudioKeyDisablesAudioAndADeclinedCaptureSharesNothing() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addFrontCamera();
        view.joinChannel(options(null));
        assertEquals(false, setting("audio"));
        // A null result Intent counts as declined, so neither the source nor the encoder is set.
        answerCapture(null);
        assertNull(setting("externalVideoSource"));
        assertNull(setting("videoEncoderConfiguration"));
    }

    @Test
    public void aCameraGrantedLaterStillJoins() {
        grant(Manifest.permission.RECORD_AUDIO);
        addFrontCamera();
        view.joinChannel(options(1));
        // Without camera permission the view asks with request code 1 and does not join yet.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(setting("channel"));

        grant(Manifest.permission.CAMERA);
        // The grant result with code 1 resumes the whole join, floating window included.
        view.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(1, floatingViews().size());
        assertEquals(Arrays.asList(null, "room", null, 7), setting("channel"));
        answerCapture(new Intent());
        assertEquals(Arrays.asList(true, false, true), setting("externalVideoSource"));
    }

    @Test
    public void withoutAFrontCameraTheFloatingViewFailsAndTheJoinStops() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // No camera info was added, so show fails; the join then stops before joining and before
        // asking for capture.
        assertEquals(false, new FloatingCameraView(activity).show());
        view.joinChannel(options(1));
        assertTrue(floatingViews().isEmpty());
        assertNull(setting("channel"));
        assertNull(answerCapture(new Intent()));
    }

    @Test
    public void anOlderDeviceWithoutOverlayRightsIsSentToTheirSettingsThenJoins() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addFrontCamera();
        ShadowSettings.setCanDrawOverlays(false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to N to take the path that sends the user to the overlay settings
        // screen; the finally restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            view.joinChannel(options(1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(setting("channel"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Coming back from settings with overlays now allowed resumes the join.
        view.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, floatingViews().size());
        assertEquals(Arrays.asList(null, "room", null, 7), setting("channel"));
    }

    @Test
    public void destroyingTheComponentUnbindsAndDropsTheFloatingView() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        addFrontCamera();
        view.joinChannel(options(1));
        view.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(floatingViews().isEmpty());
        // onActivityDestroy after destroy does not unbind again; the count stays 1.
        view.onActivityDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
