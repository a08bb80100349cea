// Stand-in for the Agora RTC engine (3.x): the callbacks through which the engine reports events.
// Each does nothing unless a subclass overrides it.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    /**
     * Holds only totalDuration here; the engine's RtcStats also reports byte counts, bitrates and
     * user count.
     */
    public static class RtcStats {
        public int totalDuration;
    }

    /**
     * The stats types below carry no fields in this stub, unlike the engine's.
     */
    public static class LastmileProbeResult {
    }

    public static class LocalVideoStats {
    }

    public static class LocalAudioStats {
    }

    public static class RemoteVideoStats {
    }

    public static class RemoteAudioStats {
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
        public String channelId;
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalAudioFrame(int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onLastmileProbeResult(LastmileProbeResult result) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onLocalAudioStats(LocalAudioStats stats) {
    }

    public void onClientRoleChanged(int oldRole, int newRole) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }

    public void onRemoteAudioStats(RemoteAudioStats stats) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onActiveSpeaker(int uid) {
    }

    public void onAudioRouteChanged(int routing) {
    }
}
