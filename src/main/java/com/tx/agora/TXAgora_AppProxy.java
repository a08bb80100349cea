/*
 * Application hook that, in onCreate, keeps the Application and calls
 * AgoraEngineKit.sharedInstance with its application context, discarding the result.
 */
package com.tx.agora;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class TXAgora_AppProxy implements AppHookProxy {
    private Application application;

    @Override
    public void onCreate(Application application) {
        this.application = application;
        AgoraEngineKit.sharedInstance(application.getApplicationContext());
    }

}
