// Stand-in for the Agora RTC engine (3.x). The real engine is native code that talks to Agora's
// cloud and cannot load on the JVM. This one keeps a single engine with its app id and event
// handler, keeps each setting it is given under a name of its own, so that a host can print it and
// tests can read it, and reports joins, leaves and role changes in a channel to the handler.
// Calls that answer an int answer 0.
package io.agora.rtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceView;

import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtcEngine {
    private static RtcEngine sEngine;

    public final Map<String, Object> settings = new LinkedHashMap<>();
    public String appId;
    public IRtcEngineEventHandler handler;
    private Context mContext;
    private final AudioEffectManager mEffects = new AudioEffectManager();
    private String mChannel;
    private long mJoinedAt;
    /** The engine's role before any is set: audience. */
    private int mRole = 2;

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (sEngine == null) {
            sEngine = new RtcEngine();
        }
        sEngine.mContext = context;
        sEngine.appId = appId;
        sEngine.handler = handler;
        return sEngine;
    }

    public static synchronized void destroy() {
        // Only forgets the shared engine, so the next create builds one with an empty settings
        // map; the real call also releases the native engine.
        sEngine = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    private int set(String name, Object... values) {
        settings.put(name, values.length == 1 ? values[0] : Arrays.asList(values));
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        set("channel", token, channelName, optionalInfo, optionalUid);
        mChannel = channelName;
        mJoinedAt = System.currentTimeMillis();
        // Calls the handler at once, on the caller's thread, with elapsed 0; the real engine
        // reports a join later, on its own callback thread, after the server answers.
        handler.onJoinChannelSuccess(channelName, optionalUid, 0);
        return 0;
    }

    public int leaveChannel() {
        if (mChannel != null) {
            mChannel = null;
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((System.currentTimeMillis() - mJoinedAt) / 1000);
            // Also called synchronously here, and the stub reports a leave only after a join; the
            // real engine calls back on its own thread.
            handler.onLeaveChannel(stats);
        }
        return 0;
    }

    public int setClientRole(int role) {
        set("clientRole", role);
        int old = mRole;
        mRole = role;
        if (mChannel != null && old != role) {
            // The stub reports a change at once, and only while in a channel; the real engine
            // reports it asynchronously.
            handler.onClientRoleChanged(old, role);
        }
        return 0;
    }

    public int enableAudio() {
        return set("audio", true);
    }

    public int disableAudio() {
        return set("audio", false);
    }

    public int enableVideo() {
        return set("video", true);
    }

    public int disableVideo() {
        return set("video", false);
    }

    public int setupLocalVideo(VideoCanvas local) {
        return set("localVideo", local);
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return set("remoteVideo", remote);
    }

    public int startPreview() {
        return set("preview", true);
    }

    public int stopPreview() {
        return set("preview", false);
    }

    /** The front camera is used until the first switch. */
    public int switchCamera() {
        return set("frontCamera", Boolean.FALSE.equals(settings.get("frontCamera")));
    }

    public int setAudioProfile(int profile, int scenario) {
        return set("audioProfile", profile, scenario);
    }

    public int enableInEarMonitoring(boolean enabled) {
        return set("inEarMonitoring", enabled);
    }

    public int setInEarMonitoringVolume(int volume) {
        return set("inEarMonitoringVolume", volume);
    }

    public int setChannelProfile(int profile) {
        return set("channelProfile", profile);
    }

    public int startAudioRecording(String filePath, int sampleRate, int quality) {
        return set("audioRecording", filePath, sampleRate, quality);
    }

    public int stopAudioRecording() {
        return set("audioRecording", false);
    }

    public int addPublishStreamUrl(String url, boolean transcodingEnabled) {
        return set("publishStreamUrl", url, transcodingEnabled);
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return set("beautyEffect", enabled, options);
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return set("videoEncoderConfiguration", config);
    }

    public AudioEffectManager getAudioEffectManager() {
        return mEffects;
    }

    public int setLocalVoiceReverbPreset(int preset) {
        return set("localVoiceReverbPreset", preset);
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return set("audioMixing", filePath, loopback, replace, cycle);
    }

    public int stopAudioMixing() {
        return set("audioMixing", false);
    }

    public int adjustAudioMixingVolume(int volume) {
        return set("audioMixingVolume", volume);
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return set("defaultAudioRouteToSpeakerphone", defaultToSpeaker);
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return set("speakerphone", enabled);
    }

    public boolean isSpeakerphoneEnabled() {
        // Reads back the last value set, false before any is set, where the real engine reports
        // the device's current audio route.
        return Boolean.TRUE.equals(settings.get("speakerphone"));
    }

    /** A torch is there when the device has a camera flash. */
    public boolean isCameraTorchSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public int setCameraTorchOn(boolean isOn) {
        return set("cameraTorch", isOn);
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return set("audioVolumeIndication", interval, smooth, reportVad);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return set("recordingSignalVolume", volume);
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return set("userPlaybackSignalVolume", uid, volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return set("playbackSignalVolume", volume);
    }

    public int enableLocalAudio(boolean enabled) {
        return set("localAudio", enabled);
    }

    public int enableLocalVideo(boolean enabled) {
        return set("localVideoEnabled", enabled);
    }

    public int muteLocalAudioStream(boolean muted) {
        return set("muteLocalAudioStream", muted);
    }

    public int muteLocalVideoStream(boolean muted) {
        return set("muteLocalVideoStream", muted);
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return set("muteRemoteAudioStream", uid, muted);
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return set("muteRemoteVideoStream", uid, muted);
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return set("muteAllRemoteAudioStreams", muted);
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        return set("muteAllRemoteVideoStreams", muted);
    }

    public int setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        return set("defaultMuteAllRemoteAudioStreams", muted);
    }

    public int setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        return set("defaultMuteAllRemoteVideoStreams", muted);
    }

    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
        set("externalVideoSource", enable, useTexture, pushMode);
    }

    /** Keeps the newest frame; the real engine encodes and sends it. */
    public boolean pushExternalVideoFrame(AgoraVideoFrame frame) {
        set("externalVideoFrame", frame);
        return true;
    }

    /** Keeps the effects that are playing, by sound id. */
    public static class AudioEffectManager {
        public final Map<Integer, Object> playing = new LinkedHashMap<>();

        /**
         * Only records the arguments and plays nothing; since no finish is ever reported, an
         * effect stays listed until it is stopped.
         */
        public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
            playing.put(soundId, Arrays.asList(filePath, loopCount, pitch, pan, gain, publish));
            return 0;
        }

        public int stopEffect(int soundId) {
            playing.remove(soundId);
            return 0;
        }

        public int stopAllEffects() {
            playing.clear();
            return 0;
        }
    }
}
