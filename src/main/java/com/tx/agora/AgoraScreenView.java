/*
 * Runs a Weex component that joins an Agora live channel as broadcaster and shares the device
 * screen through a bound external video input service. joinChannel saves its options in mOptions,
 * then checks microphone permission, camera permission and, when "video" is 1, overlay permission
 * with the floating camera view. When something is missing, the flow stops and restarts from
 * onRequestPermissionsResult or onActivityResult, each of which repeats the remaining steps. Every
 * path that gets through joins the channel and then asks for screen capture. The capture result
 * goes to startScreenShare, which passes it to mService, the binder bound when the host view is
 * created and unbound on destroy.
 */
package com.tx.agora;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tx.agora.record.ExternalVideoInputService;

import io.agora.advancedvideo.externvideosource.IExternalVideoInputService;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class AgoraScreenView extends WXComponent<FrameLayout>{
    /**
     * Token, channel and uid are read only when joinAgoraChannel runs, so setting these props
     * after a join has no effect on that session.
     */
    private String _token;
    private String _channelId;
    private Integer _uid;
    /**
     * The empty default means "no publish URL". joinAgoraChannel compares against "" before adding
     * a stream URL.
     */
    private String _publishStreamUrl = "";
    /**
     * PROJECTION_REQ_CODE and OVERLAY_PERMISSION_REQ_CODE come back through onActivityResult,
     * while the two RESULT_CODE_ values come back through onRequestPermissionsResult. Codes only
     * have to differ within each of those paths.
     */
    private static final int PROJECTION_REQ_CODE = 0x0004;
    /**
     * Sent to the service as the "screen-frame-rate" extra. The encoder frame rate is set
     * separately in setVideoConfig.
     */
    private static final int DEFAULT_SHARE_FRAME_RATE = 15;
    private static final int RESULT_CODE_STARTCAMERA = 0x0001;
    private static final int RESULT_CODE_STARTAUDIO = 0x0002;
    private JSCallback mCallback;
    private FloatingCameraView mFloatingCameraView;
    private IExternalVideoInputService mService;
    private VideoInputServiceConnection mServiceConnection;
    private boolean mInCamera = false;
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    /**
     * Engine callbacks are re-posted through this handler so fireEvent runs on the main looper,
     * whatever thread invokes them.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public AgoraScreenView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public AgoraScreenView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // The service is bound as soon as the host view exists, so the connection has time to
        // deliver mService before a screen capture result needs it.
        mFloatingCameraView = new FloatingCameraView(context);
        bindVideoService();
        return new FrameLayout(context);
    }

    @WXComponentProp(name = "token")
    public void setToken(String token){
        this._token = token;
    }

    @WXComponentProp(name = "channelId")
    public void setChannelId(String channelId){
        this._channelId = channelId;
    }

    @WXComponentProp(name = "uid")
    public void setUid(Integer uid){
        this._uid = uid;
    }

    @WXComponentProp(name = "publishStreamUrl")
    public void setPublishStreamUrl(String publishStreamUrl){
        this._publishStreamUrl = publishStreamUrl;
    }

    @JSMethod(uiThread = true)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void joinChannel(JSONObject options){
        // Kept because the permission callbacks finish the join later and read "audio" and "video"
        // from here, not from their own arguments.
        mOptions = options;
        // Microphone is checked first. If it is missing, everything below is deferred to the
        // RESULT_CODE_STARTAUDIO branch, which repeats these steps.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    (Activity) getContext(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RESULT_CODE_STARTAUDIO);
        } else {
            // Profile and role are set before any path reaches joinAgoraChannel.
            AgoraEngineKit.sharedInstance(getContext()).setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            AgoraEngineKit.sharedInstance(getContext()).setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);


            // A missing key counts as 0, so audio is disabled unless the caller passes exactly 1.
            // Example: {"audio":1} enables it, while {} or {"audio":2} disables it.
            int audio = options.containsKey("audio")?options.getInteger("audio"):0;
            if(audio == 1){
                AgoraEngineKit.sharedInstance(getContext()).enableAudio();
            }else{
                AgoraEngineKit.sharedInstance(getContext()).disableAudio();
            }

            // Camera permission is needed even when "video" is 0, because enableVideo is called in
            // every path that goes on to join.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        (Activity) getContext(),
                        new String[]{Manifest.permission.CAMERA},
                        RESULT_CODE_STARTCAMERA);
            } else {
                AgoraEngineKit.sharedInstance(getContext()).enableVideo();


                // "video" only decides whether the floating camera view is shown. Video itself is
                // already enabled one line up.
                int video = options.containsKey("video")?options.getInteger("video"):0;
                if(video == 1){
                    // When overlay permission is missing, the join stops here. The
                    // OVERLAY_PERMISSION_REQ_CODE branch of onActivityResult resumes it by showing
                    // the view, joining and requesting projection.
                    if (!requestDrawOverLays()) {
                        return;
                    }
                    // Skips show() when the view is already up, so a second joinChannel call does
                    // not show it twice. If show() fails, the join and screen capture are
                    // abandoned.
                    if(!mFloatingCameraView.isShown()){
                        if(!mFloatingCameraView.show()){
                            return;
                        }
                        mInCamera = !mInCamera;
                    }
                }

                // The channel join starts before the capture consent dialog. Screen frames reach
                // the engine only once the user accepts and startScreenShare runs.
                joinAgoraChannel();
                requestMediaProjection();
            }

        }

    }

    /**
     * Returns false after opening the overlay settings screen; the flow continues from
     * onActivityResult under OVERLAY_PERMISSION_REQ_CODE. Only SDK levels from M on are checked;
     * older levels always return true.
     */
    public boolean requestDrawOverLays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                // The package URI opens this app's own overlay setting rather than the general
                // list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                ((Activity)getContext()).startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);

                return false;
            }
        }
        return true;
    }

    private void bindVideoService() {
        Intent intent = new Intent();
        intent.setClass(getContext(), ExternalVideoInputService.class);
        // The connection object is kept so unbindVideoService can release exactly this binding.
        mServiceConnection = new VideoInputServiceConnection();
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @JSMethod(uiThread = true)
    public void leaveChannel(){
        // Only the engine is told to leave. The floating camera view and the service binding stay
        // as they are.
        AgoraEngineKit.sharedInstance(getContext()).leaveChannel();
    }


    @JSMethod
    public void destroyRtc(){
        AgoraEngineKit.sharedInstance(getContext()).destroyRtc();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void requestMediaProjection() {
        MediaProjectionManager mMediaProjectionManager = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The returned intent opens the system screen capture consent dialog. Its result arrives
        // in onActivityResult under PROJECTION_REQ_CODE.
        Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
        ((Activity)getContext()).startActivityForResult(intent, PROJECTION_REQ_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted here; only whether data came back decides whether sharing
        // starts.
        if (requestCode == PROJECTION_REQ_CODE) {
            // data is null when the user declines screen capture
            if (data != null) {
                startScreenShare(data);
            }
        } else if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // The user can return from the settings screen without granting, so overlay permission
            // is checked again. If it is still denied, or the camera is not granted, nothing
            // further happens and the join is not retried.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext())) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // This branch is reached only from the "video" == 1 paths, so it neither reads
                    // mOptions nor checks isShown before showing the view.
                    if(!mFloatingCameraView.show()){
                        return;
                    }
                    mInCamera = !mInCamera;
                    joinAgoraChannel();
                    requestMediaProjection();
                }
            }
        }
    }

    /**
     * Null until joinChannel has run once. Both permission branches dereference it.
     */
    JSONObject mOptions;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RESULT_CODE_STARTCAMERA:
                // Each request in this class asks for exactly one permission, so index 0 holds its
                // result. A denial ends the flow without joining.
                boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraGranted) {
                    // Same steps as the camera-granted part of joinChannel, reading the options
                    // saved in mOptions.
                    AgoraEngineKit.sharedInstance(getContext()).enableVideo();


                    int video = mOptions.containsKey("video")?mOptions.getInteger("video"):0;
                    if(video == 1){

                        if (!requestDrawOverLays()) {
                            return;
                        }

                        if(!mFloatingCameraView.isShown()){
                            if(!mFloatingCameraView.show()){
                                return;
                            }
                            mInCamera = !mInCamera;
                        }
                    }
                    joinAgoraChannel();
                    requestMediaProjection();
                }
                break;
            case RESULT_CODE_STARTAUDIO:
                // A denied microphone stops the whole flow. No audio-less join is attempted.
                boolean audioGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (audioGranted) {
                    AgoraEngineKit.sharedInstance(getContext()).setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
                    AgoraEngineKit.sharedInstance(getContext()).setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);


                    int audio = mOptions.containsKey("audio")?mOptions.getInteger("audio"):0;
                    if(audio == 1){
                        AgoraEngineKit.sharedInstance(getContext()).enableAudio();
                    }else{
                        AgoraEngineKit.sharedInstance(getContext()).disableAudio();
                    }

                    // If the camera is still missing, a second request is chained. Its result
                    // comes back through the RESULT_CODE_STARTCAMERA case above.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                (Activity) getContext(),
                                new String[]{Manifest.permission.CAMERA},
                                RESULT_CODE_STARTCAMERA);
                    } else {
                        AgoraEngineKit.sharedInstance(getContext()).enableVideo();

                        int video = mOptions.containsKey("video")?mOptions.getInteger("video"):0;
                        if(video == 1){

                            if (!requestDrawOverLays()) {
                                return;
                            }

                            if(!mFloatingCameraView.isShown()){
                                if(!mFloatingCameraView.show()){
                                    return;
                                }
                                mInCamera = !mInCamera;
                            }
                        }

                        joinAgoraChannel();
                        requestMediaProjection();
                    }
                }
                break;
        }
    }

    private void joinAgoraChannel() {

        // The same callback handles both invoke and invokeAndKeepAlive with identical bodies, so
        // events are handled whichever one the engine uses.
        AgoraEngineKit.sharedInstance(getContext()).joinChannel(_token, _channelId, null, _uid,new JSCallback(){

            @Override
            public void invoke(Object o) {
                JSONObject object = (JSONObject)o;
                // The publish URL is added only after a successful join. The false argument turns
                // transcoding off for that stream.
                if(object.containsKey("type") && object.get("type").equals("onJoinChannelSuccess")){

                    if(!_publishStreamUrl.equals("")){
                        AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                    }
                }

                // Every event type, not only join success, is forwarded to JS as "statechange",
                // with the raw engine payload under "detail".
                final JSONObject out = new JSONObject();
                out.put("detail", o);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", out);
                    }
                });

            }

            @Override
            public void invokeAndKeepAlive(Object o) {
                JSONObject object = (JSONObject)o;
                if(object.containsKey("type") && object.get("type").equals("onJoinChannelSuccess")){

                    if(!_publishStreamUrl.equals("")){
                        AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                    }
                }

                final JSONObject out = new JSONObject();
                out.put("detail", o);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", out);
                    }
                });
            }
        });
    }

    private void startScreenShare(Intent data) {
        // Metrics are in physical pixels. Example: a 1080x2340 screen with density 2.75 sends
        // width 1080, height 2340 and dpi 2, because the int cast truncates.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // These extras ride on the capture intent itself, so the service gets the projection token
        // and the screen size in one object.
        data.putExtra("screen-width", metrics.widthPixels);
        data.putExtra("screen-height", metrics.heightPixels);
        data.putExtra("screen-dpi", (int)metrics.density);
        data.putExtra("screen-frame-rate", DEFAULT_SHARE_FRAME_RATE);

        //设置屏幕旋转
        setVideoConfig(2, metrics.widthPixels,
                metrics.heightPixels);

        // mService is filled in asynchronously by VideoInputServiceConnection. A RemoteException
        // is only logged, so no event reaches JS.
        try {
            mService.setExternalVideoInput(ExternalVideoInputService.TYPE_SCREEN_SHARE, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1 maps to fixed landscape, 2 to fixed portrait, and anything else to adaptive. Example:
     * startScreenShare passes 2 with 1080x2340, giving a portrait 1080x2340 encoder at 15 fps. A
     * bitrate of 0 is the Agora SDK's standard-bitrate value.
     */
    private void setVideoConfig(int orientation, int width, int height) {
        VideoEncoderConfiguration.ORIENTATION_MODE orientationMode;
        switch (orientation) {
            case 1:
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE;
                break;
            case 2:
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
                break;
            default:
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
                break;
        }

        AgoraEngineKit.sharedInstance(getContext()).getmRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(width, height),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                orientationMode
        ));
    }


    @Override
    public void destroy() {
        // The Weex component can be destroyed while the activity lives on, so cleanup also happens
        // here, not only in onActivityDestroy.
        super.destroy();
        // The page can go away while the activity stays, so the service and the floating view
        // are released here too.
        unbindVideoService();
        if (mFloatingCameraView != null) {
            mFloatingCameraView.dismiss();
            mFloatingCameraView.release();
        }
    }

    @Override
    public void onActivityDestroy() {
        // Unbinding and releasing the floating view happen on activity destroy and in destroy().
        super.onActivityDestroy();
        unbindVideoService();
        if (mFloatingCameraView != null) {
            // dismiss is called only when the view is showing. release is called in either case.
            if (mFloatingCameraView.isShown()) {
                mFloatingCameraView.dismiss();
            }
            mFloatingCameraView.release();
        }

    }

    private void unbindVideoService() {
        // A null connection means bindVideoService never ran or the service was already
        // unbound, so there is nothing to unbind.
        if (mServiceConnection != null) {
            // Clearing the field after unbinding keeps the second cleanup call from unbinding
            // again, which Android rejects with IllegalArgumentException.
            getContext().unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    /**
     * Tracks the service connection and keeps mService in step with it. Nothing here touches the
     * engine.
     */
    private class VideoInputServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast directly, which requires the service's onBind to return an object
            // implementing IExternalVideoInputService in this process.
            mService = (IExternalVideoInputService) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process dies. mService stays null until the system
            // reconnects and onServiceConnected runs again.
            mService = null;
        }
    }
}
