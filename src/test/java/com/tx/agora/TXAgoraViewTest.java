/*
 * Checks the video view component against the stub engine: each test sets props on fresh views as
 * Weex would, then reads the settings the engine recorded, the host view's children, the
 * Activity's permission requests and the statechange events. Local video starts only once
 * enableVideo, uid and renderModel are all present, in any order, or once a local uid is set. The
 * later tests follow the permission chain, where a join held for missing permissions is replayed
 * once onRequestPermissionsResult reports them granted.
 */
package com.tx.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ui.action.BasicComponentData;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class TXAgoraViewTest extends PluginTest {

    /**
     * Builds the host view up front, since the setters under test add renderers to it and the
     * checks read its children.
     */
    private TXAgoraView view() {
        TXAgoraView view = new TXAgoraView(instance, null, new BasicComponentData("video"));
        view.getHostView();
        return view;
    }

    private VideoCanvas canvas(String name) {
        return (VideoCanvas) setting(name);
    }

    @Test
    public void localVideoStartsOnceEnableVideoUidAndRenderModelAreAllSet() {
        grant(Manifest.permission.CAMERA);
        TXAgoraView view = view();
        view.setUid(7);
        view.setRenderModel(2);
        assertNull(setting("localVideo"));
        view.setEnableVideo(true);
        assertEquals(true, setting("video"));
        assertEquals(Arrays.asList(7, 2), Arrays.asList(canvas("localVideo").uid, canvas("localVideo").renderMode));
        assertSame(view.getHostView().getChildAt(0), canvas("localVideo").view);

        // A second view with its props in another order: the engine keeps a single localVideo
        // setting, so the last view to complete its props replaces the first view's canvas.
        TXAgoraView other = view();
        other.setEnableVideo(true);
        other.setRenderModel(1);
        other.setUid(8);
        assertEquals(8, canvas("localVideo").uid);
    }

    @Test
    public void remoteAndLocalUidsAddTheirViews() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TXAgoraView view = view();
        view.setRemoteUid(0);
        assertNull(setting("remoteVideo"));
        assertEquals(0, view.getHostView().getChildCount());
        view.setRemoteUid(5);
        assertEquals(Arrays.asList(5, VideoCanvas.RENDER_MODE_HIDDEN),
                Arrays.asList(canvas("remoteVideo").uid, canvas("remoteVideo").renderMode));
        assertEquals(1, view.getHostView().getChildCount());

        view.setRenderModel(2);
        // A local uid starts local video without enableVideo, using the renderModel just set, and
        // adds a second child beside the remote one.
        view.setLocalUid(9);
        assertEquals(Arrays.asList(9, 2), Arrays.asList(canvas("localVideo").uid, canvas("localVideo").renderMode));
        assertEquals(2, view.getHostView().getChildCount());
    }

    @Test
    public void beautyPropsPushOnlyLevelsAboveZero() {
        TXAgoraView view = view();
        // Levels of zero push nothing; each later setter above zero pushes the full options,
        // carrying every level set so far.
        view.setContrast(0);
        view.setRedness(0);
        assertNull(setting("beautyEffect"));
        view.setLightening(0.4f);
        view.setSmoothness(0.5f);
        view.setContrast(0.7f);
        // The stub keeps both arguments as a list, enabled first; the last push still carries
        // lightening and smoothness from the earlier setters.
        List<?> set = (List<?>) setting("beautyEffect");
        BeautyOptions options = (BeautyOptions) set.get(1);
        assertEquals(true, set.get(0));
        assertEquals(Arrays.asList(2, 0.4f, 0.5f, 0f), Arrays.asList(options.lighteningContrastLevel,
                options.lighteningLevel, options.smoothnessLevel, options.rednessLevel));
    }

    @Test
    public void joinSendsTheEncoderPropsAndFiresStateChanges() {
        TXAgoraView view = view();
        view.setToken("token");
        view.setChannelId("room");
        view.setUid(7);
        // Profile 1 with role 2 is the role-2 live join that the permission check below expects,
        // which asks with request code 22.
        view.setChannelProfile(1);
        view.setClientRole(2);
        view.setConfigWidth(640);
        view.setConfigHeight(360);
        view.setFrameRate(15);
        view.setBitRate(500);
        view.setModel(1);
        view.joinChannel();

        VideoEncoderConfiguration config = (VideoEncoderConfiguration) setting("videoEncoderConfiguration");
        assertEquals(Arrays.asList(640, 360, 15, 500, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE),
                Arrays.asList(config.dimensions.width, config.dimensions.height, config.frameRate, config.bitrate,
                        config.orientationMode));
        assertEquals(Arrays.asList("token", "room", null, 7), setting("channel"));
        // No enableAudio or enableVideo prop was set, yet the join turns both on in the engine.
        assertEquals(Arrays.asList(1, 2, true, true), Arrays.asList(setting("channelProfile"),
                setting("clientRole"), setting("audio"), setting("video")));
        assertEquals("a role-2 live join asks for what is missing", 22,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        JSONObject joined = new JSONObject();
        joined.put("type", "onJoinChannelSuccess");
        joined.put("channel", "room");
        joined.put("uid", 7);
        joined.put("elapsed", 0);
        // The stub reports the join at once with elapsed 0, so one statechange is fired, carrying
        // type, channel, uid and elapsed.
        assertEquals(Arrays.asList(joined), stateChanges());
        assertNull("no publish URL was set", setting("publishStreamUrl"));

        view.setPublishStreamUrl("rtmp://localhost/live");
        view.joinChannel();
        assertEquals(Arrays.asList("rtmp://localhost/live", false), setting("publishStreamUrl"));
    }

    @Test
    public void joinChannelWithInfoTakesItsOptions() {
        TXAgoraView view = view();
        // Width comes from the prop and height from the options, so the options are laid over the
        // props already set rather than replacing them.
        view.setConfigWidth(640);
        JSONObject options = new JSONObject();
        options.put("token", "t2");
        options.put("channelId", "other");
        options.put("uid", 11);
        options.put("role", 2);
        options.put("configHeight", 720);
        options.put("appId", "another-app");
        view.joinChannelWithInfo(options);

        assertEquals("another-app", engine().appId);
        assertEquals(Arrays.asList("t2", "other", null, 11), setting("channel"));
        assertEquals(2, setting("clientRole"));
        VideoEncoderConfiguration config = (VideoEncoderConfiguration) setting("videoEncoderConfiguration");
        assertEquals(Arrays.asList(640, 720), Arrays.asList(config.dimensions.width, config.dimensions.height));
        assertEquals(1, stateChanges().size());
    }

    /**
     * Grants on the shadow before reporting, so a later permission check agrees with the result; 0
     * and -1 are PackageManager's granted and denied values.
     */
    private void answer(TXAgoraView view, int requestCode, String permission, boolean granted) {
        if (granted) {
            grant(permission);
        }
        view.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{granted ? 0 : -1});
    }

    private String lastAsked() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void aJoinWaitingForPermissionsIsReplayedOnceTheyArrive() {
        TXAgoraView view = view();
        view.setChannelId("room");
        view.setEnableAudio(true);
        view.setUid(7);
        view.setRenderModel(1);
        view.setEnableVideo(true);
        // Video was enabled too, yet this request holds only RECORD_AUDIO.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        view.joinChannel();
        assertNull(setting("channel"));

        answer(view, 2, Manifest.permission.RECORD_AUDIO, true);
        assertEquals(true, setting("audio"));
        assertNull(setting("channel"));

        answer(view, 1, Manifest.permission.CAMERA, true);
        assertEquals(7, canvas("localVideo").uid);
        assertEquals(true, setting("preview"));
        // The camera grant sets up the local canvas, starts the preview and replays the held join,
        // with a null token because none was set.
        assertEquals(Arrays.asList(null, "room", null, 7), setting("channel"));
    }

    @Test
    public void aCoHostJoinWaitingForPermissionsIsReplayedOnceTheyArrive() {
        TXAgoraView view = view();
        view.setChannelId("room");
        view.setUid(7);
        // A local uid makes this a co-host view, whose requests use code 4 for audio and code 5
        // for the camera.
        view.setLocalUid(9);
        view.joinChannel();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(view, 4, Manifest.permission.RECORD_AUDIO, true);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(setting("channel"));

        answer(view, 5, Manifest.permission.CAMERA, true);
        assertEquals(9, canvas("localVideo").uid);
        assertEquals(Arrays.asList(null, "room", null, 7), setting("channel"));
    }

    @Test
    public void aCameraChainedForACoHostWithoutRenderModelSetsUpItsView() {
        // The camera answer comes through the plain chain, code 1, and renderModel was never set,
        // so the canvas falls back to hidden mode.
        TXAgoraView view = view();
        view.setEnableAudio(true);
        view.setLocalUid(9);
        answer(view, 2, Manifest.permission.RECORD_AUDIO, true);
        answer(view, 1, Manifest.permission.CAMERA, true);
        assertEquals(Arrays.asList(9, VideoCanvas.RENDER_MODE_HIDDEN),
                Arrays.asList(canvas("localVideo").uid, canvas("localVideo").renderMode));
    }

    @Test
    public void aPropNeedingAPermissionAfterTheFirstChainStillAsks() {
        TXAgoraView view = view();
        view.setEnableAudio(true);
        // After audio, the chain goes on to storage; denying storage must not stop a prop set
        // later from asking for the camera.
        answer(view, 2, Manifest.permission.RECORD_AUDIO, true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastAsked());
        answer(view, 3, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        view.setUid(7);
        view.setRenderModel(1);
        view.setEnableVideo(true);
        assertEquals(Manifest.permission.CAMERA, lastAsked());
    }
}
