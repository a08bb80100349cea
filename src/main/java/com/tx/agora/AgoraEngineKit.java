/*
 * Wraps one Agora RtcEngine in a lazily created shared object, so a Weex JavaScript layer can
 * drive it and receive its events. sharedInstance builds the object once: it reads the app id from
 * the application's manifest meta-data, creates the engine with mHandler as its event handler, and
 * adds this object to mHandler. Nearly every public method passes its arguments straight to
 * mRtcEngine, so it fails with a NullPointerException if engine creation failed. joinChannel
 * stores the JS callback, and each event override turns its arguments into a JSON object with a
 * "type" key and sends it to that callback. destroyRtc tears the engine down and clears the shared
 * object.
 */
package com.tx.agora;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.weex.bridge.JSCallback;
import com.tx.agora.rtc.AgoraEventHandler;
import com.tx.agora.rtc.EventHandler;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AgoraEngineKit implements EventHandler {
    /**
     * Shared object returned by sharedInstance; destroyRtc sets it back to null so the next call
     * builds a fresh object and engine.
     */
    private static AgoraEngineKit instance;
    /**
     * Passed to RtcEngine.create as the engine's event handler; this object and any handler given
     * to registerEventHandler are added to it.
     */
    private AgoraEventHandler mHandler = new AgoraEventHandler();
    /**
     * Stays null if RtcEngine.create throws, and no wrapper method below checks for that.
     */
    private RtcEngine mRtcEngine;
    /**
     * Stored exactly as passed in, whether or not it is the application context;
     * getApplicatoinContext returns it and startAudioRecording passes it to getCacheAudioPath.
     */
    private Context applicationContext;

    /**
     * Set only by joinChannel, and a later join replaces it; every event override sends to it, and
     * events are dropped while it is null.
     */
    private JSCallback mJsCallBack;

    /**
     * The context matters only on the first call; later calls return the existing object and
     * ignore their argument.
     */
    public static AgoraEngineKit sharedInstance(Context context) {
        if (instance == null) {
            instance = new AgoraEngineKit();
            instance.initWithContext(context);
        }
        return instance;
    }

    /**
     * Reads the "appId" string from the application's meta-data. If creating the engine throws,
     * the exception is printed, mRtcEngine keeps its old value and this object is not added to
     * mHandler.
     */
    private AgoraEngineKit initWithContext(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appId = appInfo.metaData.getString("appId");
        this.applicationContext = context;
        try {
            mRtcEngine = RtcEngine.create(context, appId, mHandler);

            // Runs only after create returns, so this object receives engine events only when the
            // engine was built.
            mHandler.addHandler(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Unlike the private overload, it takes the app id directly, does not add this object to
     * mHandler and does not set the shared instance, so the event overrides below are not attached
     * by this call.
     */
    public AgoraEngineKit initWithContext(Context context, String appid) {
        this.applicationContext = context;
        try {
            mRtcEngine = RtcEngine.create(context, appid, mHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Returns null when engine creation failed or was never attempted.
     */
    public RtcEngine getmRtcEngine() {
        return mRtcEngine;
    }

    public Context getApplicatoinContext() {
        return this.applicationContext;
    }

    /**
     * Adds the handler to the same dispatcher the engine reports to, next to this object.
     */
    public void registerEventHandler(EventHandler handler) {
        mHandler.addHandler(handler);
    }

    public void removeEventHandler(EventHandler handler) {
        mHandler.removeHandler(handler);
    }

    public void enableAudio() {
        mRtcEngine.enableAudio();
    }

    public void disableAudio() {
        mRtcEngine.disableAudio();
    }

    public void enableVideo() {
        mRtcEngine.enableVideo();
    }

    public void disableVideo() {
        mRtcEngine.disableVideo();
    }

    public void setupLocalVideo(VideoCanvas local) {
        mRtcEngine.setupLocalVideo(local);
    }

    public void startPreview() {
        mRtcEngine.startPreview();
    }

    public void stopPreview() {
        mRtcEngine.stopPreview();
    }

    public void switchCamera() {
        mRtcEngine.switchCamera();
    }

    /**
     * Integer arguments here and below are unboxed when passed on, so a null value throws
     * NullPointerException.
     */
    public void setAudioProfile(Integer profile, Integer scenario) {
        mRtcEngine.setAudioProfile(profile, scenario);
    }

    public void enableInEarMonitoring(boolean enabled) {
        mRtcEngine.enableInEarMonitoring(enabled);
    }

    public void setInEarMonitoringVolume(Integer volume) {
        mRtcEngine.setInEarMonitoringVolume(volume);
    }

    public void setChannelProfile(Integer profile) {
        mRtcEngine.setChannelProfile(profile);
    }

    /**
     * Each setting has a default that a key in data replaces: the path from getCacheAudioPath,
     * sampleRate 48 and quality 1. The engine's return code and the path used are sent to the
     * callback with invokeAndKeepAlive, so the same callback can be invoked again later.
     */
    public void startAudioRecording(JSONObject data, JSCallback callback) {

        // Computed before "path" is checked, so a caller-supplied path still causes
        // getCacheAudioPath to create its directory.
        String path = getCacheAudioPath(applicationContext, "agoraAudioDir");
        if (data.containsKey("path")) {
            path = data.getString("path");
        }
        int sampleRate = 48;

        if (data.containsKey("sampleRate")) {
            sampleRate = data.getInteger("sampleRate");
        }

        int quality = 1;

        if (data.containsKey("quality")) {
            quality = data.getInteger("quality");
        }

        // The return code is not checked here; the caller learns the outcome only from the "code"
        // field.
        int code = mRtcEngine.startAudioRecording(path, sampleRate, quality);
        JSONObject object = new JSONObject();
        object.put("path", path);
        object.put("code", code);
        if (callback != null) {
            callback.invokeAndKeepAlive(object);
        }
    }

    /**
     * Builds a path of the form "<external storage>/<dirName>/<milliseconds>.wav", e.g. dirName
     * "agoraAudioDir" at time 123456 gives ".../agoraAudioDir/123456.wav". When external storage
     * is not mounted it returns its initial value and creates nothing.
     */
    public String getCacheAudioPath(Context context, String dirName) {
        String savePath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = Environment.getExternalStorageDirectory().toString() + "/" + dirName;

            File savedir = new File(savePath);
            if (!savedir.exists()) {
                // mkdir creates only the last directory level, and its result is ignored, so a
                // failed creation still yields a path.
                savedir.mkdir();
            }
            savePath = savePath + "/" + String.valueOf(System
                    .currentTimeMillis()) + ".wav";

        }
        return savePath;
    }

    public void stopAudioRecording() {
        mRtcEngine.stopAudioRecording();
    }

    /**
     * The callback replaces any earlier one and receives every later event JSON, including the
     * onJoinChannelSuccess that reports a successful join. The engine's return value is discarded.
     */
    public void joinChannel(String token, String channelName, String optionalInfo,
                            int optionalUid, JSCallback callback) {
        mJsCallBack = callback;
        mRtcEngine.joinChannel(token, channelName, optionalInfo, optionalUid);
    }

    public void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    /**
     * Destroys the engine statically and clears the shared object; this object's fields, including
     * mJsCallBack, are not reset, and the next sharedInstance call creates a new object and a new
     * engine.
     */
    public void destroyRtc() {
        RtcEngine.destroy();
        instance = null;
    }

    public void setClientRole(Integer role) {
        mRtcEngine.setClientRole(role);
    }

    public void setupRemoteVideo(VideoCanvas remote) {
        mRtcEngine.setupRemoteVideo(remote);
    }

    public void addPublishStreamUrl(String url, boolean transcodingEnabled) {
        mRtcEngine.addPublishStreamUrl(url, transcodingEnabled);
    }


    /**
     * Maps lighteningContrastLevel to level 0, 1 or 2: 0.2 gives 0, 0.5 gives 1 and 0.8 gives 2.
     * The float is widened to double before comparison, so 0.33f becomes slightly above 0.33 and
     * gives level 1. The final else is reached only when neither comparison holds, as with NaN,
     * which gives 2.
     */
    public void setBeautyEffectOptions(Boolean enabled,
                                       float lighteningContrastLevel,
                                       float lighteningLevel,
                                       float smoothnessLevel,
                                       float rednessLevel) {
        BeautyOptions options;
        int level;
        if (lighteningContrastLevel < 0.33) level = 0;
        else if (lighteningContrastLevel > 0.33) {
            if (lighteningContrastLevel < 0.66) level = 1;
            else level = 2;
        } else {
            level = 2;
        }
        options = new BeautyOptions(level, lighteningLevel, smoothnessLevel, rednessLevel);
        mRtcEngine.setBeautyEffectOptions(enabled, options);
    }

    /**
     * Defaults are 320x480, 24 fps, bitrate 0 and model 2; each is replaced when its key is
     * present. Model 1 selects fixed landscape, model 0 adaptive, and any other value, including
     * the default 2, keeps fixed portrait.
     */
    public void setVideoEncoderConfiguration(JSONObject data) {
        int configWidth = 320;
        int configHeight = 480;
        int frameRate = 24;
        int bitrate = 0;
        VideoEncoderConfiguration.ORIENTATION_MODE orientationMode =
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;

        if (data.containsKey("configWidth")) {
            configWidth = data.getIntValue("configWidth");
        }
        if (data.containsKey("configHeight")) {
            configHeight = data.getIntValue("configHeight");
        }
        if (data.containsKey("frameRate")) {
            frameRate = data.getIntValue("frameRate");
        }
        if (data.containsKey("bitrate")) {
            bitrate = data.getIntValue("bitrate");
        }
        int model = 2;
        if (data.containsKey("model")) {
            model = data.getIntValue("model");
        }
        if (model == 1) {
            orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE;
        } else if (model == 0) {
            orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
        }

        // All fields are set on a new configuration object each call, so values from earlier calls
        // are not carried over.
        VideoEncoderConfiguration o = new VideoEncoderConfiguration();
        o.dimensions = new VideoEncoderConfiguration.VideoDimensions(configWidth, configHeight);
        o.frameRate = frameRate;
        o.bitrate = bitrate;
        o.orientationMode = orientationMode;
        mRtcEngine.setVideoEncoderConfiguration(o);
    }


    /**
     * Defaults are id 0, empty file path, loopCount 0, pitch 1, pan 0, gain 50 and publish true,
     * each replaced when its key is present in data.
     */
    public void playEffect(JSONObject data) {

        int soundId = 0;
        String filePath = "";
        int loopCount = 0;
        double pitch = 1;
        double pan = 0;
        double gain = 50;
        boolean publish = true;
        if (data.containsKey("id")) {
            soundId = data.getIntValue("id");
        }
        if (data.containsKey("filePath")) {
            filePath = data.getString("filePath");
        }
        if (data.containsKey("loopCount")) {
            loopCount = data.getIntValue("loopCount");
        }
        if (data.containsKey("pitch")) {
            pitch = data.getDoubleValue("pitch");
        }
        if (data.containsKey("pan")) {
            pan = data.getDoubleValue("pan");
        }
        if (data.containsKey("gain")) {
            gain = data.getDoubleValue("gain");
        }
        if (data.containsKey("publish")) {
            // getBoolean returns a Boolean that is unboxed here, so a "publish" key holding null
            // throws NullPointerException.
            publish = data.getBoolean("publish");
        }

        mRtcEngine.getAudioEffectManager().playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish);
    }


    public void stopAllEffects() {
        mRtcEngine.getAudioEffectManager().stopAllEffects();
    }

    public void stopEffect(int effectId) {
        mRtcEngine.getAudioEffectManager().stopEffect(effectId);
    }


    public void setLocalVoiceReverbPreset(int preset) {
        mRtcEngine.setLocalVoiceReverbPreset(preset);
    }


    /**
     * Defaults are loopBack false, replace false and cycle -1, each replaced when its key is
     * present; a boolean key holding null fails on unboxing.
     */
    public void startAudioMixing(JSONObject data) {
        String filePath = "";
        boolean loopBack = false;
        boolean replace = false;
        int cycle = -1;

        if (data.containsKey("filePath")) {
            filePath = data.getString("filePath");
        }
        if (data.containsKey("loopBack")) {
            loopBack = data.getBoolean("loopBack");
        }
        if (data.containsKey("replace")) {
            replace = data.getBoolean("replace");
        }
        if (data.containsKey("cycle")) {
            cycle = data.getIntValue("cycle");
        }

        int code = mRtcEngine.startAudioMixing(filePath, loopBack, replace, cycle);

        // The engine's return code is only printed to standard output; the caller is not told the
        // result.
        System.out.println(code);


    }

    public void stopAudioMixing() {
        mRtcEngine.stopAudioMixing();
    }

    public void adjustAudioMixingVolume(int volume) {
        mRtcEngine.adjustAudioMixingVolume(volume);
    }

    public void setDefaultAudioRouteToSpeakerphone(Boolean enable) {
        mRtcEngine.setDefaultAudioRoutetoSpeakerphone(enable);
    }

    public void setEnableSpeakerphone(Boolean enable) {
        mRtcEngine.setEnableSpeakerphone(enable);
    }

    /**
     * The engine's boolean result is boxed into a Boolean for the caller.
     */
    public Boolean isSpeakerphoneEnabled() {
        return mRtcEngine.isSpeakerphoneEnabled();
    }

    public Boolean isCameraTorchSupported() {
        return mRtcEngine.isCameraTorchSupported();
    }

    public void enableAudioVolumeIndication(int interval, int smooth, boolean report_vad) {
        mRtcEngine.enableAudioVolumeIndication(interval, smooth, report_vad);
    }

    public void adjustRecordingSignalVolume(int volume) {
        mRtcEngine.adjustRecordingSignalVolume(volume);
    }

    public void adjustUserPlaybackSignalVolume(int uid, int volume) {
        mRtcEngine.adjustUserPlaybackSignalVolume(uid, volume);
    }

    public void adjustPlaybackSignalVolume(int volume) {
        mRtcEngine.adjustPlaybackSignalVolume(volume);
    }

    public void enableLocalAudio(Boolean enabled) {
        mRtcEngine.enableLocalAudio(enabled);
    }

    public void enableLocalVideo(Boolean enabled) {
        mRtcEngine.enableLocalVideo(enabled);
    }

    public void muteLocalAudioStream(Boolean muted) {
        mRtcEngine.muteLocalAudioStream(muted);
    }

    public void muteLocalVideoStream(Boolean muted) {
        mRtcEngine.muteLocalVideoStream(muted);
    }

    public void muteRemoteAudioStream(int uid, Boolean muted) {
        mRtcEngine.muteRemoteAudioStream(uid, muted);
    }

    public void muteRemoteVideoStream(int uid, Boolean muted) {
        mRtcEngine.muteRemoteVideoStream(uid, muted);
    }

    public void muteAllRemoteAudioStreams(Boolean muted) {
        mRtcEngine.muteAllRemoteAudioStreams(muted);
    }

    public void muteAllRemoteVideoStreams(Boolean muted) {
        mRtcEngine.muteAllRemoteVideoStreams(muted);
    }

    public void setDefaultMuteAllRemoteAudioStreams(Boolean muted) {
        mRtcEngine.setDefaultMuteAllRemoteAudioStreams(muted);
    }

    public void setDefaultMuteAllRemoteVideoStreams(Boolean muted) {
        mRtcEngine.setDefaultMuteAllRemoteVideoStreams(muted);
    }

    public void setCameraTorchOn(Boolean enabled) {
        mRtcEngine.setCameraTorchOn(enabled);
    }

    /**
     * Every event override follows the same pattern: a new JSON object with a "type" key naming
     * the event plus its fields, sent with invokeAndKeepAlive so the callback can be invoked for
     * later events.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onFirstRemoteVideoDecoded");
            object.put("uid", uid);
            object.put("width", width);
            object.put("height", height);
            object.put("elapsed", elapsed);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFirstLocalAudioFrame(int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onFirstLocalAudioFrame");
            object.put("elapsed", elapsed);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the total duration from the stats is sent, under the key "duration".
     */
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats rtcStats) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onLeaveChannel");
            object.put("duration", rtcStats.totalDuration);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onJoinChannelSuccess");
            object.put("channel", channel);
            object.put("uid", uid);
            object.put("elapsed", elapsed);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUserOffline(int uid, int reason) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onUserOffline");
            object.put("uid", uid);
            object.put("reason", reason);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onUserJoined");
            object.put("uid", uid);
            object.put("elapsed", elapsed);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLastmileQuality(int quality) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onLastmileQuality");
            object.put("quality", quality);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gson serialises the result to a JSON string, which is stored as a string value under
     * "stats", so the receiver gets text to parse rather than a nested object.
     */
    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
        Gson gson = new Gson();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onLastmileProbeResult");
            object.put("stats", gson.toJson(result));
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like the other stats events, "stats" holds a Gson-built JSON string, not a nested object.
     */
    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        Gson gson = new Gson();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onLocalVideoStats");
            object.put("stats", gson.toJson(stats));
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLocalAudioStats(IRtcEngineEventHandler.LocalAudioStats stats) {
        Gson gson = new Gson();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onLocalAudioStats");
            object.put("stats", gson.toJson(stats));
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other overrides, it has no JSONException handler; the order in which keys are
     * added does not affect the sent object.
     */
    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        JSONObject object = new JSONObject();
        object.put("oldRole", oldRole);
        object.put("newRole", newRole);
        object.put("type", "onClientRoleChanged");
        if (mJsCallBack != null) {
            mJsCallBack.invokeAndKeepAlive(object);
        }

    }

    /**
     * Sends the whole stats object as a Gson string, whereas onLeaveChannel sends only
     * totalDuration from the same type.
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        Gson gson = new Gson();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onRtcStats");
            object.put("stats", gson.toJson(stats));
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * txQuality and rxQuality are passed through as the engine's integer codes without mapping.
     */
    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onNetworkQuality");
            object.put("uid", uid);
            object.put("txQuality", txQuality);
            object.put("rxQuality", rxQuality);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        Gson gson = new Gson();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onRemoteVideoStats");
            object.put("stats", gson.toJson(stats));
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        Gson gson = new Gson();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onRemoteAudioStats");
            object.put("stats", gson.toJson(stats));
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one JSON object per speaker with uid, volume, channelId and vad, collected into
     * "userVolumes"; an empty speakers array sends an empty list.
     */
    @Override
    public void onAudioVolumeIndication(
            IRtcEngineEventHandler.AudioVolumeInfo[] speakers,
            int totalVolume) {
        JSONObject object = new JSONObject();
        try {
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers) {
                JSONObject speakerObject = new JSONObject();
                speakerObject.put("uid", speaker.uid);
                speakerObject.put("volume", speaker.volume);
                speakerObject.put("channelId", speaker.channelId);
                speakerObject.put("vad", speaker.vad);
                result.add(speakerObject);
            }
            object.put("userVolumes", result);
            object.put("totalVolume", totalVolume);
            object.put("type", "onAudioVolumeIndication");
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The uid is sent under "speakerUid", not "uid" as in the other events.
     */
    @Override
    public void onActiveSpeaker(int uid) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onActiveSpeaker");
            object.put("speakerUid", uid);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The engine's routing value is sent unchanged under the key "route".
     */
    @Override
    public void onAudioRouteChanged(int routing) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "onAudioRouteChanged");
            object.put("route", routing);
            if (mJsCallBack != null) {
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
