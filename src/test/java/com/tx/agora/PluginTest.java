/*
 * Base for the plug-in's Robolectric tests: before each test, destroyRtc is called on the shared
 * kit and the fake camera list is cleared, then the app proxy's onCreate runs and one Activity
 * with one Weex page is built. Subclasses read the stub engine through setting and engine, grant
 * permissions on the application shadow, and collect statechange details from the events the page
 * recorded.
 */
package com.tx.agora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.agora.rtc.RtcEngine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the plug-in as uni-app does, on a fresh engine, with one Weex page on an Activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    protected Application app;
    protected Activity activity;
    protected WXSDKInstance instance;
    /** What reached JS through {@link #callback}. */
    protected final List<Object> received = new ArrayList<>();
    /**
     * Both methods record alike, so a test cannot tell a one-shot callback from a kept-alive one.
     */
    protected final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            received.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            received.add(data);
        }
    };

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Comes before onCreate, so an engine still held by the shared kit is dropped before the
        // proxy sets one up.
        AgoraEngineKit.sharedInstance(app).destroyRtc();
        ShadowCamera.clearCameraInfo();
        new TXAgora_AppProxy().onCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(activity);
    }

    protected AgoraEngineKit kit() {
        return AgoraEngineKit.sharedInstance(app);
    }

    protected Object setting(String name) {
        return kit().getmRtcEngine().settings.get(name);
    }

    protected RtcEngine engine() {
        return kit().getmRtcEngine();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The details of the statechange events fired so far. */
    protected List<Object> stateChanges() {
        // Drains the main looper first, so events posted to the main thread are counted too.
        idle();
        List<Object> details = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : instance.firedEvents) {
            if (event.getKey().equals("statechange")) {
                details.add(event.getValue().get("detail"));
            }
        }
        return details;
    }
}
