/*
 * Weex component that shows Agora RTC video in a FrameLayout and drives
 * AgoraEngineKit.sharedInstance from JS properties and methods. Some property setters push their
 * value to the engine at once; others only store it until joinChannel or joinChannelWithInfo sets
 * channel profile, role and encoder settings, then joins. Enabling audio or video, and the co-host
 * local view, need runtime permissions: when one is missing a request goes out with a result code,
 * and onRequestPermissionsResult finishes the deferred setup, chains the next request and replays
 * a pending join. Join callbacks become "statechange" events, and after onJoinChannelSuccess a
 * non-empty publish URL is added.
 */
package com.tx.agora;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

public class TXAgoraView extends WXComponent<FrameLayout> {
    /**
     * Starts as broadcaster and can be overwritten by the clientRole prop or the "role" option; a
     * value of 2 under live broadcasting also makes the join enable audio and video.
     */
    private Integer _role = Constants.CLIENT_ROLE_BROADCASTER;
    private String _token;
    private String _channelId;
    private Integer _uid;
    /**
     * Null until a statechange listener is first added or removed; then true or false to match the
     * listener.
     */
    private Boolean _statechange;
    /**
     * Empty means no stream URL is added after the join succeeds.
     */
    private String _publishStreamUrl = "";
    /**
     * Audio profile and scenario always go to setAudioProfile as a pair, so each setter resends
     * the other's last value; both start at 0.
     */
    private Integer _profile = 0;
    private Integer _channelProfile = 0;
    private Integer _scenario = 0;
    /**
     * Null until set; while null the prop-driven video start in startEnableVideo cannot run, while
     * the other view paths fall back to RENDER_MODE_HIDDEN.
     */
    private Integer _renderModel;
    private boolean _enableVideo;
    private boolean _enableAudio;
    private boolean _inEarMonitoring;
    /**
     * Remote and local uid 0 means unset: their setters build a view only for values above 0.
     */
    private Integer _remoteUid = 0;
    private Integer _localUid = 0;
    private Integer _earMonitoringVolume = 100;
    /**
     * The four beauty levels are always sent together to setBeautyEffectOptions.
     */
    private float _contrast = 0 , _lightening = 0, _smoothness = 0, _redness = 0;

    /**
     * checkSelfPermission requests this whole array at once; the join methods test entries 0 and 1
     * before entry 2.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Set while a permission request is pending. Setters that lack a permission then return
     * without asking, and the follow-up requests are chained from onRequestPermissionsResult
     * instead. It is cleared when the answer arrives, unless another request is chained.
     */
    private boolean mIsRequest = false;
    /**
     * Set once the camera or microphone answer has arrived, granted or not, so chained requests do
     * not ask for that permission again.
     */
    private boolean mIsRequestAudioFinish = false;
    private boolean mIsRequestVideoFinish = false;
    /**
     * Set by both join methods and not reset anywhere in this class, so every later permission
     * answer that reaches a replay branch joins again.
     */
    private boolean mIsRequestJoinChannel = false;


    /**
     * No case in onRequestPermissionsResult matches this code, so answers to it reach the default
     * branch and do nothing.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Codes 1 and 2 belong to the enableVideo/enableAudio path, 3 to storage, and 4 and 5 to the
     * co-host path started by setLocalUid.
     */
    private static final int RESULT_CODE_STARTCAMERA = 1;
    private static final int RESULT_CODE_STARTAUDIO = 2;
    private static final int RESULT_CODE_STORAGE = 3;
    private static final int RESULT_COHOST_STARTAUDIO = 4;
    private static final int RESULT_COHOST_STARTCAMERA = 5;

    // 权限请求
    private boolean mNeedVideo = false;
    private boolean mNeedAudio = false;

    /**
     * Encoder defaults written into the JSON built by the join methods; props or join options can
     * override each.
     */
    private int _configWidth = 320;
    private int _configHeight = 480;
    private int _frameRate = 24;
    private int _bitrate = 0;
    private int _model = 2;

    private SurfaceView mLocalView;
    /**
     * Only the remote view is tracked for removal; setRemoteUid swaps it out on every positive
     * uid.
     */
    private SurfaceView mRemoteView;
    private FrameLayout mLocalContainer;

    /**
     * fireEvent is posted through this handler so it runs on the main looper, whatever thread the
     * join callback arrives on.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
	
    /**
     * Last options given to joinChannelWithInfo; when non-null, permission-driven replays call
     * joinChannelWithInfo again instead of joinChannel.
     */
    private JSONObject optionsInfo;

    private String _appId;

    public TXAgoraView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public TXAgoraView(WXSDKInstance instance, WXVContainer container, BasicComponentData basicComponentData) {
        super(instance, container, basicComponentData);
    }

    /**
     * A plain FrameLayout; renderer SurfaceViews are added to it as children.
     */
    @NonNull
    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        return new FrameLayout(context);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Token and channelId are only stored and read when a join runs.
     */
    @WXComponentProp(name = "token")
    public void setToken(String token) {
        _token = token;
    }

    @WXComponentProp(name = "publishStreamUrl")
    public void setPublishStreamUrl(String publishStreamUrl) {
        // 在 joinChannel成功后 执行推流
        _publishStreamUrl = publishStreamUrl;
    }

    @WXComponentProp(name = "channelId")
    public void setChannelId(String channelId) {
        _channelId = channelId;
    }

    /**
     * False only clears the flag, with no engine call; true enables audio at once if the
     * microphone is granted, otherwise requests it.
     */
    @WXComponentProp(name = "enableAudio")
    public void setEnableAudio(Boolean enable) {
        _enableAudio = enable;
        if (_enableAudio) {
            mNeedAudio = true;
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                AgoraEngineKit.sharedInstance(getContext()).enableAudio();
            }else{
                // Another request is pending; mNeedAudio is already set, so the result handler
                // asks for the microphone when that answer arrives.
                if(mIsRequest){
                    return ;
                }
                String[] mPermissionList = new String[1];
                mPermissionList[0] = Manifest.permission.RECORD_AUDIO;
                ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STARTAUDIO);
                mIsRequest = true;
            }
        }

    }

    /**
     * renderModel, enableVideo and uid share one guard, so video starts on whichever of the three
     * completes the set, in any order. Example: uid 5, then renderModel 1, then enableVideo true
     * starts video on the third call.
     */
    @WXComponentProp(name = "renderModel")
    public void setRenderModel(Integer renderModel) {
        _renderModel = renderModel;
        if (_enableVideo && _uid != null && _renderModel != null) {
            startEnableVideo();
        }
    }

    @WXComponentProp(name = "enableVideo")
    public void setEnableVideo(Boolean enable) {
        _enableVideo = enable;
        if (_enableVideo && _uid != null && _renderModel != null) {
            startEnableVideo();
        }
    }

    @WXComponentProp(name = "uid")
    public void setUid(Integer uid) {
        _uid = uid;
        if (_enableVideo && _uid != null && _renderModel != null) {
            startEnableVideo();
        }
    }

    /**
     * With the camera granted, enables video, adds a new renderer view to the host and binds it as
     * the local canvas with _renderModel and _uid, which the prop guard has made non-null. Without
     * it, requests the camera under RESULT_CODE_STARTCAMERA, whose handler does the same setup
     * plus startPreview.
     */
    public void startEnableVideo() {
        mNeedVideo = true;
        if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            AgoraEngineKit.sharedInstance(getContext()).enableVideo();
            mLocalView = RtcEngine.CreateRendererView(getContext());
            getHostView().addView(mLocalView);
            VideoCanvas localCanvas = new VideoCanvas(mLocalView, _renderModel, _uid);
            AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(localCanvas);
        }else{
            // A request is pending; mNeedVideo is set, so the result handler chains the camera
            // request.
            if(mIsRequest){
                return ;
            }
            String[] mPermissionList = new String[1];
            mPermissionList[0] = Manifest.permission.CAMERA;
            ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STARTCAMERA);
            mIsRequest = true;
        }
    }

    /**
     * Uses the last stored scenario, 0 until setScenario runs.
     */
    @WXComponentProp(name = "audioProfile")
    public void setAudioProfile(Integer audioProfile) {
        _profile = audioProfile;
        AgoraEngineKit
                .sharedInstance(getContext()).setAudioProfile(_profile, _scenario);
    }

    @WXComponentProp(name = "clientRole")
    public void setClientRole(Integer clientRole) {
        _role = clientRole;
    }

    @WXComponentProp(name = "scenario")
    public void setScenario(Integer scenario) {
        _scenario = scenario;
        AgoraEngineKit
                .sharedInstance(getContext()).setAudioProfile(_profile, _scenario);
    }

    /**
     * Stored and forwarded to the engine at once, with no permission check.
     */
    @WXComponentProp(name = "inEarMonitoring")
    public void setInEarMonitoring(Boolean enable) {
        _inEarMonitoring = enable;
        AgoraEngineKit
                .sharedInstance(getContext()).enableInEarMonitoring(enable);
    }

    @WXComponentProp(name = "earMonitoringVolume")
    public void setEarMonitoringVolume(Integer volume) {
        _earMonitoringVolume = volume;
        AgoraEngineKit
                .sharedInstance(getContext()).setInEarMonitoringVolume(_earMonitoringVolume);
    }

    @WXComponentProp(name = "channelProfile")
    public void setChannelProfile(Integer channelProfile) {
        _channelProfile = channelProfile;
    }

    /**
     * A positive uid removes any earlier remote view and binds a fresh one; 0 or below is only
     * stored.
     */
    @WXComponentProp(name = "remoteUid")
    public void setRemoteUid(Integer uid) {
        _remoteUid = uid;
        if (_remoteUid > 0) {
            if (mRemoteView != null) {
                getHostView().removeView(mRemoteView);
            }
            mRemoteView = RtcEngine.CreateRendererView(getContext());
            getHostView().addView(mRemoteView);
            int renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
            if (_renderModel != null) {
                renderMode = _renderModel;
            }
            VideoCanvas remoteCanvas = new VideoCanvas(mRemoteView, renderMode, _remoteUid);
            AgoraEngineKit.sharedInstance(getContext()).setupRemoteVideo(remoteCanvas);
        }
    }

    /**
     * Co-host path: marks both devices as needed, asks for the microphone first, then builds the
     * local view bound to _localUid once the camera is granted.
     */
    @WXComponentProp(name = "localUid")
    public void setLocalUid(Integer uid) {
        _localUid = uid;
        if (_localUid > 0) {
            mNeedAudio = true;
            mNeedVideo = true;
            if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                // A request is already pending, so neither permission is asked for here.
                if(mIsRequest){
                    return ;
                }
                String[] mPermissionList = new String[1];
                mPermissionList[0] = Manifest.permission.RECORD_AUDIO;
                ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_COHOST_STARTAUDIO);
                mIsRequest = true;
            }
            // If the microphone request just went out, mIsRequest is now true and the camera
            // branch below returns; RESULT_COHOST_STARTAUDIO then asks for the camera.
            if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                SurfaceView localView = RtcEngine.CreateRendererView(getContext());
                getHostView().addView(localView);
                int renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
                if (_renderModel != null) {
                    renderMode = _renderModel;
                }
                VideoCanvas localCanvas = new VideoCanvas(localView, renderMode, _localUid);
                AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(localCanvas);
            }else{
                if(mIsRequest){
                    return ;
                }
                String[] mPermissionList = new String[1];
                mPermissionList[0] = Manifest.permission.CAMERA;
                ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_COHOST_STARTCAMERA);
                mIsRequest = true;
            }
        }
    }

    /**
     * Each beauty setter calls the engine only when its own new level is above 0. Example:
     * contrast 0.5 on fresh fields sends (true, 0.5, 0, 0, 0); setting it back to 0 only stores
     * the 0, and the engine gets it with the next positive level.
     */
    @WXComponentProp(name = "contrastLevel")
    public void setContrast(float contrast) {
       _contrast = contrast;
        if (_contrast > 0){
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothness, _redness);
        }
    }

    @WXComponentProp(name = "lighteningLevel")
    public void setLightening(float lightening) {
        _lightening = lightening;
        if (_lightening > 0){
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothness, _redness);
        }
    }

    @WXComponentProp(name = "smoothneesLevel")
    public void setSmoothness(float smoothness) {
        _smoothness = smoothness;
        if (_smoothness > 0){
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothness, _redness);
        }
    }

    @WXComponentProp(name = "rednessLevel")
    public void setRedness(float redness) {
        _redness = redness;
        if (_redness > 0){
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothness, _redness);
        }
    }

    /**
     * Encoder props are only stored; the join methods read them when building the encoder JSON.
     */
    @WXComponentProp(name = "configWidth")
    public void setConfigWidth(int configWidth) {
        _configWidth = configWidth;
    }
    @WXComponentProp(name = "configHeight")
    public void setConfigHeight(int configHeight) {
        _configHeight = configHeight;
    }
    @WXComponentProp(name = "frameRate")
    public void setFrameRate(int frameRate) {
        _frameRate = frameRate;
    }
    @WXComponentProp(name = "bitrate")
    public void setBitRate(int bitrate) {
        _bitrate = bitrate;
    }
    @WXComponentProp(name = "model")
    public void setModel(int model) {
        _model = model;
    }

    /**
     * Keeps _statechange in line with whether a "statechange" listener is registered.
     */
    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        if (event.equals("statechange")) {
            _statechange = true;
        }
    }

    @Override
    public void removeEvent(String event) {
        super.removeEvent(event);
        if (event.equals("statechange")) {
            _statechange = false;
        }
    }

    /**
     * Unlike the other JS methods, this one does not ask for the UI thread.
     */
    @JSMethod
    public void destroyRtc() {
        AgoraEngineKit
                        .sharedInstance(getContext()).destroyRtc();
    }

    @JSMethod(uiThread = true)
    public void startPreview() {
        AgoraEngineKit
                .sharedInstance(getContext()).startPreview();
    }

    @JSMethod(uiThread = true)
    public void stopPreview() {
        AgoraEngineKit
                .sharedInstance(getContext()).stopPreview();
    }

    @JSMethod(uiThread = true)
    public void switchCamera() {
        AgoraEngineKit
                .sharedInstance(getContext()).switchCamera();
    }

    /**
     * Marks the join as wanted before the permission checks, so if a needed permission is missing
     * and the method returns, a later permission answer calls it again.
     */
    @JSMethod(uiThread = true)
    public void joinChannel() {
        mIsRequestJoinChannel = true;
        if(mNeedVideo){
            if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        if(mNeedAudio){
            if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        AgoraEngineKit
                .sharedInstance(getContext()).setChannelProfile(_channelProfile);
        AgoraEngineKit
                .sharedInstance(getContext()).setClientRole(_role);
        // In the live broadcasting profile with role 2, audio and video are enabled before joining.
        if (_channelProfile == Constants.CHANNEL_PROFILE_LIVE_BROADCASTING){
            // 直播模式下的角色 2: 开启音视频并检查权限
            if (_role == 2){
                AgoraEngineKit
                        .sharedInstance(getContext()).enableAudio();
                AgoraEngineKit
                        .sharedInstance(getContext()).enableVideo();
                // The && short-circuits: storage is checked only when the microphone and camera
                // are granted, and any missing one requests the whole array under
                // PERMISSION_REQ_ID. The join below goes ahead whatever these return.
                if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                        checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
                    checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
                }
            }
        }
        // Key names are what setVideoEncoderConfiguration receives.
        JSONObject videoEncoderConfiguration = new JSONObject();
        try {
            videoEncoderConfiguration.put("configWidth",_configWidth);
            videoEncoderConfiguration.put("configHeight",_configHeight);
            videoEncoderConfiguration.put("frameRate",_frameRate);
            videoEncoderConfiguration.put("bitrate",_bitrate);
            videoEncoderConfiguration.put("model",_model);
            AgoraEngineKit
                    .sharedInstance(getContext()).setVideoEncoderConfiguration(videoEncoderConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same handler body runs for invoke and invokeAndKeepAlive: data is read as a
        // JSONObject, a "type" of onJoinChannelSuccess adds the publish URL, and every payload is
        // then forwarded.
        AgoraEngineKit.sharedInstance(getContext()).joinChannel(_token, _channelId, null, _uid, new JSCallback() {
            @Override
            public void invoke(Object data) {

                JSONObject jsonObject = (JSONObject) data;
                if(jsonObject.containsKey("type")){
                    Object type = jsonObject.get("type");
                    if(type.equals("onJoinChannelSuccess")){
                        if(!_publishStreamUrl.equals("")){
                            AgoraEngineKit
                                    .sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl,false);
                        }
                    }
                }

                // Listeners receive the raw callback payload under "detail".
                JSONObject event = new JSONObject();
                event.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", event);
                    }
                });

            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                JSONObject jsonObject = (JSONObject) data;

                if(jsonObject.containsKey("type")){
                    Object type = jsonObject.get("type");
                    if(type.equals("onJoinChannelSuccess")){
                        if(!_publishStreamUrl.equals("")){
                            AgoraEngineKit
                                    .sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl,false);
                        }
                    }
                }

                JSONObject event = new JSONObject();
                event.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", event);
                    }
                });

            }
        });
    }

    @JSMethod(uiThread = true)
    public void joinChannelWithInfo(JSONObject optionsInfo) {
        mIsRequestJoinChannel = true;
        this.optionsInfo = optionsInfo;
        
        configOptions(optionsInfo);
        if(mNeedVideo){
            if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        if(mNeedAudio){
            if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        AgoraEngineKit
                .sharedInstance(getContext()).setChannelProfile(_channelProfile);
        AgoraEngineKit
                .sharedInstance(getContext()).setClientRole(_role);
        if (_channelProfile == Constants.CHANNEL_PROFILE_LIVE_BROADCASTING){
            // 直播模式下的角色 2: 开启音视频并检查权限
            if (_role == 2){
                AgoraEngineKit
                        .sharedInstance(getContext()).enableAudio();
                AgoraEngineKit
                        .sharedInstance(getContext()).enableVideo();
                if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                        checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
                    checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
                }
            }
        }
        JSONObject videoEncoderConfiguration = new JSONObject();
        try {
            videoEncoderConfiguration.put("configWidth",_configWidth);
            videoEncoderConfiguration.put("configHeight",_configHeight);
            videoEncoderConfiguration.put("frameRate",_frameRate);
            videoEncoderConfiguration.put("bitrate",_bitrate);
            videoEncoderConfiguration.put("model",_model);
            AgoraEngineKit
                    .sharedInstance(getContext()).setVideoEncoderConfiguration(videoEncoderConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AgoraEngineKit.sharedInstance(getContext()).joinChannel(_token,
                _channelId, null, _uid, new JSCallback() {
            @Override
            public void invoke(Object data) {

                JSONObject jsonObject = (JSONObject) data;
                if(jsonObject.containsKey("type")){
                    Object type = jsonObject.get("type");
                    if(type.equals("onJoinChannelSuccess")){
                        if(!_publishStreamUrl.equals("")){
                            AgoraEngineKit
                                    .sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl,false);
                        }
                    }
                }

                JSONObject event = new JSONObject();
                event.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", event);
                    }
                });

            }

            @Override
            public void invokeAndKeepAlive(Object data) {
 
                JSONObject jsonObject = (JSONObject) data;
                if(jsonObject.containsKey("type")){
                    Object type = jsonObject.get("type");
                    if(type.equals("onJoinChannelSuccess")){
                        if(!_publishStreamUrl.equals("")){
                            AgoraEngineKit
                                    .sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl,false);
                        }
                    }
                }

                JSONObject event = new JSONObject();
                event.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", event);
                    }
                });
            }
        });
    }
	
    /**
     * Only keys present in the options overwrite fields; absent keys keep values from props or
     * earlier calls. Ints go through getIntValue and strings through getString.
     */
    public void configOptions(JSONObject optionsInfo){
        if(optionsInfo.containsKey("channelProfile")) {
            _channelProfile = optionsInfo.getIntValue("channelProfile");
        }
        if(optionsInfo.containsKey("role")){
            _role = optionsInfo.getIntValue("role");
        }

        if(optionsInfo.containsKey("configWidth")) {
            _configWidth = optionsInfo.getIntValue("configWidth");
        }
        if(optionsInfo.containsKey("configHeight")) {
            _configHeight = optionsInfo.getIntValue("configHeight");
        }
        if(optionsInfo.containsKey("frameRate")) {
            _frameRate = optionsInfo.getIntValue("frameRate");
        }
        if(optionsInfo.containsKey("bitrate")) {
            _bitrate = optionsInfo.getIntValue("bitrate");
        }
        if(optionsInfo.containsKey("model")) {
            _model = optionsInfo.getIntValue("model");
        }
        if(optionsInfo.containsKey("token")) {
            _token = optionsInfo.getString("token");
        }
        if(optionsInfo.containsKey("channelId")) {
            _channelId = optionsInfo.getString("channelId");
        }
        if(optionsInfo.containsKey("uid")) {
            _uid = optionsInfo.getIntValue("uid");
        }

        // initWithContext runs on every call that carries "appId", not just the first.
        if(optionsInfo.containsKey("appId")){
            _appId = optionsInfo.getString("appId");
            AgoraEngineKit.sharedInstance(getContext()).initWithContext(getContext(),_appId);
        }

    }

    @JSMethod(uiThread = true)
    public void leaveChannel() {
        AgoraEngineKit
                .sharedInstance(getContext()).leaveChannel();
    }

    /**
     * Unlike the property setters, this neither checks nor sets mIsRequest.
     */
    public void requestAudio() {
        // 请求权限
        if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            String[] mPermissionList = new String[1];
            mPermissionList[0] = Manifest.permission.RECORD_AUDIO;
            ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STARTAUDIO);
        }
    }

    /**
     * Returns true when the permission is granted; otherwise requests the full
     * REQUESTED_PERMISSIONS array with the given code and returns false.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        int permissionResult = ContextCompat.checkSelfPermission(getContext(), permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(), REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }


    /**
     * Sets mIsRequest so setters do not start a second request while this one is pending.
     */
    public void requestStorage() {
        // 请求权限
        if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            String[] mPermissionList = new String[1];
            mPermissionList[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STORAGE);
            mIsRequest = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first so that a request chained from the branches below can set it again.
        mIsRequest = false;

        switch (requestCode){
            case RESULT_CODE_STARTCAMERA:{
                // Set before the grant is checked, so a denied camera is not asked for again by
                // the audio branch.
                mIsRequestVideoFinish = true;
                // On a grant, this finishes what startEnableVideo could not do, and also starts
                // the preview. When the camera was asked for a co-host, uid and renderModel may be
                // unset, so the view falls back to localUid and RENDER_MODE_HIDDEN as in setLocalUid.
                boolean isAllGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;


                if(isAllGranted){
                    AgoraEngineKit.sharedInstance(getContext()).enableVideo();
                    mLocalView = RtcEngine.CreateRendererView(getContext());
                    getHostView().addView(mLocalView);
                    VideoCanvas localCanvas = new VideoCanvas(mLocalView,
                            _renderModel != null ? _renderModel : VideoCanvas.RENDER_MODE_HIDDEN,
                            _uid != null ? _uid : _localUid);
                    AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(localCanvas);
                    AgoraEngineKit.sharedInstance(getContext()).startPreview();
                    // When the microphone is also needed, it is requested next unless already
                    // granted or asked for; otherwise a pending join is replayed.
                    if(mNeedAudio){

                        if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && !mIsRequestAudioFinish){
                            String[] mPermissionList = new String[1];
                            mPermissionList[0] = Manifest.permission.RECORD_AUDIO;
                            ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STARTAUDIO);
                            mIsRequest = true;
                        }else{
                            if(mIsRequestJoinChannel){
                                if(optionsInfo != null){
                                    joinChannelWithInfo(optionsInfo);
                                }else{
                                    joinChannel();
                                }
                            }
                        }
                    }else{
                        if(mIsRequestJoinChannel){
                            if(optionsInfo != null){
                                joinChannelWithInfo(optionsInfo);
                            }else{
                                joinChannel();
                            }
                        }
                    }
                }else{
                    // On a denial no view is built and no join is replayed, but the microphone is
                    // still requested if needed and not yet asked for.
                    if(mNeedAudio){
                        if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && !mIsRequestAudioFinish){
                            String[] mPermissionList = new String[1];
                            mPermissionList[0] = Manifest.permission.RECORD_AUDIO;
                            ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STARTAUDIO);
                            mIsRequest = true;
                        }
                    }
                }
                break;
            }
            case RESULT_CODE_STARTAUDIO:{

                // Only index 0 is read, since every request under this code asks for a single
                // permission.
                boolean isAllGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(isAllGranted){
                    AgoraEngineKit.sharedInstance(getContext()).enableAudio();
                }
                // Set whether granted or denied, so the camera branch does not ask for the
                // microphone again.
                mIsRequestAudioFinish = true;
                if(mNeedVideo){
                    if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !mIsRequestVideoFinish){
                        String[] mPermissionList = new String[1];
                        mPermissionList[0] = Manifest.permission.CAMERA;
                        ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_CODE_STARTCAMERA);
                        mIsRequest = true;
                    }else{
                        if(mIsRequestJoinChannel){
                            if(optionsInfo != null){
                                joinChannelWithInfo(optionsInfo);
                                // Returning here skips requestStorage; the joinChannel replay and
                                // the no-join paths fall through to it.
                                return;
                            }else{
                                joinChannel();
                            }
                        }
                    }
                }else{
                    if(mIsRequestJoinChannel){
                        if(optionsInfo != null){
                            joinChannelWithInfo(optionsInfo);
                            return;
                        }else{
                            joinChannel();
                        }
                    }
                }

                // Reached after an audio answer unless a joinChannelWithInfo replay returned
                // above.
                requestStorage();
                break;
            }
            // Storage answers need no follow-up.
            case RESULT_CODE_STORAGE:{

                break;
            }
            case RESULT_COHOST_STARTAUDIO:
            {
                // Runs whatever the microphone answer was. The co-host camera is requested next if
                // still missing; otherwise a pending join is replayed.
                if(mNeedVideo){
                    if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        String[] mPermissionList = new String[1];
                        mPermissionList[0] = Manifest.permission.CAMERA;
                        ActivityCompat.requestPermissions((Activity) getContext(),mPermissionList,RESULT_COHOST_STARTCAMERA);
                        mIsRequest = true;
                    }else{
                        if(mIsRequestJoinChannel){
                            if(optionsInfo != null){
                                joinChannelWithInfo(optionsInfo);
                            }else{
                                joinChannel();
                            }
                        }
                    }
                }
                break;
            }
            case RESULT_COHOST_STARTCAMERA:
            {
                // Completes the local view from setLocalUid once the camera is granted, using the
                // same render-mode fallback, then replays a pending join.
                if(_localUid > 0) {
                    if(ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        SurfaceView localView = RtcEngine.CreateRendererView(getContext());
                        getHostView().addView(localView);
                        int renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
                        if (_renderModel != null) {
                            renderMode = _renderModel;
                        }
                        VideoCanvas localCanvas = new VideoCanvas(localView, renderMode, _localUid);
                        AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(localCanvas);
                        if(mIsRequestJoinChannel){
                            if(optionsInfo != null){
                                joinChannelWithInfo(optionsInfo);
                            }else{
                                joinChannel();
                            }
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

}
