/*
 * Drives the plug-in end to end as a single JUnit method and prints the shared engine's settings
 * after each stage. After faking the device and making a bind of ExternalVideoInputService return
 * its own binder, it starts the app proxy. It then runs the module through a join, an effect and a
 * leave, the video view through a join, and the screen component through a join and a capture
 * consent. The first two stages leave before the next begins. The stub engine keeps every setting
 * until it is destroyed, so a printout may still show earlier stages' values.
 */
package com.tx.agora.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.tx.agora.AgoraEngineKit;
import com.tx.agora.AgoraScreenView;
import com.tx.agora.TXAgoraEngineKit;
import com.tx.agora.TXAgoraView;
import com.tx.agora.TXAgora_AppProxy;
import com.tx.agora.record.ExternalVideoInputService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

/**
 * The example host: it does uni-app's and Weex's part for the plug-in, under Robolectric, and
 * prints what reaches JS and what the engine stand-in was given. Not a test: run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: permissions granted, overlays allowed, storage mounted, a front camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Android hands a local service's own binder to whoever binds it.
        ExternalVideoInputService service = Robolectric.setupService(ExternalVideoInputService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExternalVideoInputService.class), service.onBind(new Intent()));

        // 1. App start.
        new TXAgora_AppProxy().onCreate(app);
        System.out.println("engine app id: " + AgoraEngineKit.sharedInstance(app).getmRtcEngine().appId);

        // 2. A page that uses the module.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        TXAgoraEngineKit module = new TXAgoraEngineKit();
        // Assigned by hand before any module call, so every call below runs with the page set.
        module.mWXSDKInstance = instance;
        module.enableVideo();
        JSONObject config = new JSONObject();
        config.put("configWidth", 640);
        config.put("configHeight", 360);
        // Only width and height are given; printEngine shows what the module chose for the other
        // encoder fields.
        module.setVideoEncoderConfiguration(config);
        module.joinChannel(null, "demo", null, 1001, new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("module callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("module callback: " + data);
            }
        });
        JSONObject effect = new JSONObject();
        effect.put("id", 1);
        effect.put("filePath", "/sdcard/applause.mp3");
        module.playEffect(effect);
        printEngine("module");
        // Printed separately because effects sit in the effect manager's map, not among the
        // settings that printEngine lists.
        System.out.println("  effects playing = " + AgoraEngineKit.sharedInstance(app).getmRtcEngine()
                .getAudioEffectManager().playing);
        // With the stub, the leave reports onLeaveChannel at once, ending the module's session
        // before the view joins.
        module.leaveChannel();

        // 3. The video view component, its props set as the page's attributes would.
        TXAgoraView view = new TXAgoraView(instance, null, new BasicComponentData("video"));
        // Built before the props, so setters that add renderers to it find it in place.
        view.getHostView();
        view.setToken(null);
        view.setChannelId("demo");
        view.setUid(1001);
        view.setEnableAudio(true);
        view.setEnableVideo(true);
        view.setRenderModel(1);
        view.setRemoteUid(2002);
        view.setPublishStreamUrl("rtmp://localhost/live/demo");
        view.joinChannel();
        // Runs tasks the view posted to the main looper, so their effects are in the printout.
        shadowOf(Looper.getMainLooper()).idle();
        printEngine("TXAgoraView");
        // Leaves through the shared kit, ending the view's session before the screen component
        // joins.
        AgoraEngineKit.sharedInstance(app).leaveChannel();

        // 4. The screen sharing component.
        AgoraScreenView screen = new AgoraScreenView(instance, null, new BasicComponentData("screen"));
        screen.getHostView();
        shadowOf(Looper.getMainLooper()).idle();
        screen.setToken(null);
        screen.setChannelId("demo");
        screen.setUid(1001);
        JSONObject options = new JSONObject();
        options.put("audio", 1);
        options.put("video", 1);
        screen.joinChannel(options);
        shadowOf(Looper.getMainLooper()).idle();
        // The join asked for capture consent with startActivityForResult; the shadow kept that
        // intent and its request code.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("screen capture asked for: " + capture.intent);
        // The Activity forwards the user's answer to the component.
        screen.onActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        printEngine("AgoraScreenView");
        // Called last, as on Activity teardown; the screen stage has no leave call of its own.
        screen.onActivityDestroy();
    }

    /**
     * Settings print in the order they were first set, since the stub keeps them in a
     * LinkedHashMap; a setting written again keeps its first place.
     */
    private static void printEngine(String after) {
        Map<String, Object> settings = AgoraEngineKit.sharedInstance(RuntimeEnvironment.getApplication())
                .getmRtcEngine().settings;
        System.out.println("engine settings after " + after + ":");
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            Object value = setting.getValue();
            // Encoder configs and canvases are condensed to a few fields for a one-line printout;
            // lists from calls with several arguments print as they are.
            if (value instanceof io.agora.rtc.video.VideoEncoderConfiguration) {
                io.agora.rtc.video.VideoEncoderConfiguration c = (io.agora.rtc.video.VideoEncoderConfiguration) value;
                value = c.dimensions.width + "x" + c.dimensions.height + " " + c.frameRate + "fps " + c.orientationMode;
            } else if (value instanceof io.agora.rtc.video.VideoCanvas) {
                value = "uid " + ((io.agora.rtc.video.VideoCanvas) value).uid;
            }
            System.out.println("  " + setting.getKey() + " = " + value);
        }
    }
}
