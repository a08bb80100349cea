/*
 * Exercises the Weex module TXAgoraEngineKit and the shared AgoraEngineKit under Robolectric.
 * Module calls reach the engine, whose recorded settings are read back with setting(name), and
 * engine events are fired straight at the engine's handler to check the JSON payloads that reach
 * the test callback, collected in received. The tests cover rebuilding the kit after destroy,
 * event forwarding and registered listeners, pass-through settings, the defaults filled in for
 * beauty, encoder, effect, mixing and recording arguments, and file downloads from a local HTTP
 * server.
 */
package com.tx.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSONObject;
import com.tx.agora.rtc.AgoraEventHandler;
import com.tx.agora.rtc.EventHandler;
import com.sun.net.httpserver.HttpServer;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtc.video.VideoEncoderConfiguration.ORIENTATION_MODE;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EngineKitTest extends PluginTest {
    private TXAgoraEngineKit module;

    @Before
    public void makeModule() {
        module = new TXAgoraEngineKit();
        // The module is built directly rather than by Weex, so the instance it works with is set
        // by hand.
        module.mWXSDKInstance = instance;
    }

    /**
     * Arguments alternate key and value: json("a", 1, "b", 2) gives {"a":1,"b":2}; an odd count
     * throws at i + 1 and a non-String key throws ClassCastException.
     */
    private JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private JSONObject last() {
        // The newest callback payload; throws when nothing has been received.
        return (JSONObject) received.get(received.size() - 1);
    }

    @Test
    public void appStartBuildsTheKitWithTheManifestAppIdAndAFreshOneAfterDestroy() {
        AgoraEngineKit first = kit();
        RtcEngine engine = engine();
        // The app id comes from the manifest placeholder, and the engine reports its events to an
        // AgoraEventHandler.
        assertEquals("YOUR_AGORA_APP_ID", engine.appId);
        assertTrue(engine.handler instanceof AgoraEventHandler);

        // After destroyRtc the next kit() builds a new kit and engine, and a join on them still
        // reaches the callback.
        module.destroyRtc();
        assertNotSame(first, kit());
        assertNotSame(engine, engine());
        module.joinChannel(null, "room", null, 7, callback);
        assertEquals("onJoinChannelSuccess", last().get("type"));
    }

    @Test
    public void moduleJoinThenLeaveReachTheCallback() {
        module.joinChannel("token", "room", null, 7, callback);
        assertEquals(Arrays.asList("token", "room", null, 7), setting("channel"));
        // The payload carries exactly these four keys, with elapsed 0.
        assertEquals(json("type", "onJoinChannelSuccess", "channel", "room", "uid", 7, "elapsed", 0), last());

        module.leaveChannel();
        assertEquals(json("type", "onLeaveChannel", "duration", 0), last());
    }

    @Test
    public void eachEngineEventReachesTheCallbackAsJson() {
        IRtcEngineEventHandler events = engine().handler;
        events.onUserJoined(5, 10);
        // Events before a join produce no payload, since the callback is only given with
        // joinChannel.
        assertTrue("nothing is sent before a join", received.isEmpty());

        module.joinChannel(null, "room", null, 7, callback);
        // Clearing drops the join event so received holds just the 16 events fired below.
        received.clear();
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = 9;
        IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
        speaker.uid = 5;
        speaker.volume = 80;
        speaker.vad = 1;
        speaker.channelId = "room";
        events.onFirstRemoteVideoDecoded(5, 640, 360, 12);
        events.onFirstLocalAudioFrame(3);
        events.onUserOffline(5, 1);
        events.onUserJoined(5, 10);
        events.onLastmileQuality(2);
        events.onLastmileProbeResult(new IRtcEngineEventHandler.LastmileProbeResult());
        events.onLocalVideoStats(new IRtcEngineEventHandler.LocalVideoStats());
        events.onLocalAudioStats(new IRtcEngineEventHandler.LocalAudioStats());
        events.onClientRoleChanged(2, 1);
        events.onRtcStats(stats);
        events.onNetworkQuality(5, 1, 2);
        events.onRemoteVideoStats(new IRtcEngineEventHandler.RemoteVideoStats());
        events.onRemoteAudioStats(new IRtcEngineEventHandler.RemoteAudioStats());
        events.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{speaker}, 90);
        events.onActiveSpeaker(5);
        events.onAudioRouteChanged(3);

        Map<Object, JSONObject> byType = new HashMap<>();
        for (Object event : received) {
            byType.put(((JSONObject) event).get("type"), (JSONObject) event);
        }
        // Keyed by type, 16 entries shows that each of the 16 events produced its own type; a
        // missing or shared type lowers the count.
        assertEquals(16, byType.size());
        assertEquals(json("type", "onFirstRemoteVideoDecoded", "uid", 5, "width", 640, "height", 360, "elapsed", 12),
                byType.get("onFirstRemoteVideoDecoded"));
        assertEquals(json("type", "onFirstLocalAudioFrame", "elapsed", 3), byType.get("onFirstLocalAudioFrame"));
        assertEquals(json("type", "onUserOffline", "uid", 5, "reason", 1), byType.get("onUserOffline"));
        assertEquals(json("type", "onUserJoined", "uid", 5, "elapsed", 10), byType.get("onUserJoined"));
        assertEquals(json("type", "onLastmileQuality", "quality", 2), byType.get("onLastmileQuality"));
        assertEquals(json("type", "onClientRoleChanged", "oldRole", 2, "newRole", 1), byType.get("onClientRoleChanged"));
        // Stats go out as a JSON string: totalDuration 9 gives "{\"totalDuration\":9}", and
        // freshly made stats objects give "{}".
        assertEquals(json("type", "onRtcStats", "stats", "{\"totalDuration\":9}"), byType.get("onRtcStats"));
        for (String type : new String[]{"onLastmileProbeResult", "onLocalVideoStats", "onLocalAudioStats",
                "onRemoteVideoStats", "onRemoteAudioStats"}) {
            assertEquals(json("type", type, "stats", "{}"), byType.get(type));
        }
        assertEquals(json("type", "onNetworkQuality", "uid", 5, "txQuality", 1, "rxQuality", 2), byType.get("onNetworkQuality"));
        // Each speaker becomes an object with uid, volume, channelId and vad under userVolumes;
        // onActiveSpeaker uses the key speakerUid and onAudioRouteChanged uses route.
        assertEquals(json("type", "onAudioVolumeIndication", "totalVolume", 90, "userVolumes",
                        Arrays.asList(json("uid", 5, "volume", 80, "channelId", "room", "vad", 1))),
                byType.get("onAudioVolumeIndication"));
        assertEquals(json("type", "onActiveSpeaker", "speakerUid", 5), byType.get("onActiveSpeaker"));
        assertEquals(json("type", "onAudioRouteChanged", "route", 3), byType.get("onAudioRouteChanged"));

        events.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[0], 0);
        // An empty speaker array yields an empty list, not a missing key.
        assertEquals(new ArrayList<>(), last().get("userVolumes"));
    }

    @Test
    public void registeredHandlersGetEventsUntilRemoved() {
        List<String> calls = new ArrayList<>();
        EventHandler handler = (EventHandler) Proxy.newProxyInstance(EventHandler.class.getClassLoader(),
                new Class<?>[]{EventHandler.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // equals and hashCode answer by identity because the handler set uses them
                        // on add and remove; recording them instead would return null, which fails
                        // when unboxed to boolean or int.
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            calls.add(method.getName());
                            return null;
                    }
                });
        kit().registerEventHandler(handler);
        module.joinChannel(null, "room", null, 7, callback);
        module.setClientRole(2);
        module.setClientRole(1);
        // Listener calls arrive in order, and the two setClientRole calls add a single
        // onClientRoleChanged.
        assertEquals(Arrays.asList("onJoinChannelSuccess", "onClientRoleChanged"), calls);

        kit().removeEventHandler(handler);
        module.leaveChannel();
        // After removal the leave event no longer reaches the listener, while the module callback
        // still gets it.
        assertEquals(2, calls.size());
        assertEquals("the kit still forwards", "onLeaveChannel", last().get("type"));
    }

    @Test
    public void passThroughSettingsReachTheEngine() {
        module.enableAudio();
        assertEquals(true, setting("audio"));
        module.disableAudio();
        assertEquals(false, setting("audio"));
        module.enableVideo();
        assertEquals(true, setting("video"));
        module.disableVideo();
        assertEquals(false, setting("video"));
        module.enableLocalAudio(false);
        module.enableLocalVideo(true);
        module.muteLocalAudioStream(true);
        module.muteLocalVideoStream(false);
        module.muteRemoteAudioStream(5, true);
        module.muteRemoteVideoStream(6, false);
        module.muteAllRemoteAudioStreams(true);
        module.muteAllRemoteVideoStreams(false);
        module.setDefaultMuteAllRemoteAudioStreams(true);
        module.setDefaultMuteAllRemoteVideoStreams(false);
        module.adjustRecordingSignalVolume(150);
        module.adjustUserPlaybackSignalVolume(5, 60);
        module.adjustPlaybackSignalVolume(70);
        module.enableAudioVolumeIndication(200, 3, true);
        module.setDefaultAudioRouteToSpeakerphone(true);
        module.enableInEarMonitoring(true);
        module.setInEarMonitoringVolume(40);
        module.setLocalVoiceReverbPreset(3);
        module.setCameraTorchOn(true);
        module.setChannelProfile(1);
        module.setClientRole(2);
        module.setAudioProfile(4, 5);
        module.addPublishStreamUrl("rtmp://localhost/live", true);
        module.startPreview();
        module.switchCamera();
        VideoCanvas local = new VideoCanvas(new SurfaceView(app), 1, 7);
        VideoCanvas remote = new VideoCanvas(new SurfaceView(app), 2, 8);
        module.setupLocalVideo(local);
        module.setupRemoteVideo(remote);
        // Name and value pairs as in json(); the name doubles as the assertion message so a
        // failing setting is named. switchCamera is expected to leave frontCamera false.
        Object[] expected = {"localAudio", false, "localVideoEnabled", true, "muteLocalAudioStream", true,
                "muteLocalVideoStream", false, "muteRemoteAudioStream", Arrays.asList(5, true),
                "muteRemoteVideoStream", Arrays.asList(6, false), "muteAllRemoteAudioStreams", true,
                "muteAllRemoteVideoStreams", false, "defaultMuteAllRemoteAudioStreams", true,
                "defaultMuteAllRemoteVideoStreams", false, "recordingSignalVolume", 150,
                "userPlaybackSignalVolume", Arrays.asList(5, 60), "playbackSignalVolume", 70,
                "audioVolumeIndication", Arrays.asList(200, 3, true), "defaultAudioRouteToSpeakerphone", true,
                "inEarMonitoring", true, "inEarMonitoringVolume", 40, "localVoiceReverbPreset", 3,
                "cameraTorch", true, "channelProfile", 1, "clientRole", 2, "audioProfile", Arrays.asList(4, 5),
                "publishStreamUrl", Arrays.asList("rtmp://localhost/live", true), "preview", true,
                "frontCamera", false, "localVideo", local, "remoteVideo", remote};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals((String) expected[i], expected[i + 1], setting((String) expected[i]));
        }
        module.stopPreview();
        assertEquals(false, setting("preview"));

        module.setEnableSpeakerphone(true);
        assertTrue(module.isSpeakerphoneEnabled());
        module.setEnableSpeakerphone(false);
        assertFalse(module.isSpeakerphoneEnabled());
        assertFalse(module.isCameraTorchSupported());
        // Torch support follows the FEATURE_CAMERA_FLASH package feature, off until it is set
        // here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(module.isCameraTorchSupported());
    }

    private BeautyOptions beauty(float contrast) {
        // Enabled with the given contrast and fixed lightening 0.1, smoothness 0.2 and redness
        // 0.3; the recorded pair is the flag and the options.
        module.setBeautyEffectOptions(true, contrast, 0.1f, 0.2f, 0.3f);
        List<?> set = (List<?>) setting("beautyEffect");
        assertEquals(true, set.get(0));
        return (BeautyOptions) set.get(1);
    }

    @Test
    public void beautyLevelComesFromTheFirstValue() {
        assertEquals(0, beauty(0.2f).lighteningContrastLevel);
        assertEquals(1, beauty(0.5f).lighteningContrastLevel);
        assertEquals(2, beauty(0.66f).lighteningContrastLevel);
        BeautyOptions options = beauty(0.9f);
        assertEquals(2, options.lighteningContrastLevel);
        assertEquals(0.1f, options.lighteningLevel, 0);
        assertEquals(0.2f, options.smoothnessLevel, 0);
        assertEquals(0.3f, options.rednessLevel, 0);
    }

    private VideoEncoderConfiguration encoder(JSONObject data) {
        module.setVideoEncoderConfiguration(data);
        return (VideoEncoderConfiguration) setting("videoEncoderConfiguration");
    }

    @Test
    public void encoderConfigurationDefaultsAndModels() {
        // Empty data gets 320 by 480 at 24 fps, bitrate 0 and fixed portrait.
        VideoEncoderConfiguration config = encoder(new JSONObject());
        assertEquals(Arrays.asList(320, 480, 24, 0, ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT), Arrays.asList(
                config.dimensions.width, config.dimensions.height, config.frameRate, config.bitrate, config.orientationMode));
        config = encoder(json("configWidth", 640, "configHeight", 360, "frameRate", 15, "bitrate", 800, "model", 1));
        assertEquals(Arrays.asList(640, 360, 15, 800, ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE), Arrays.asList(
                config.dimensions.width, config.dimensions.height, config.frameRate, config.bitrate, config.orientationMode));
        // model selects the orientation: 0 adaptive, 1 fixed landscape, and 3, like no model at
        // all, fixed portrait.
        assertEquals(ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE, encoder(json("model", 0)).orientationMode);
        assertEquals(ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT, encoder(json("model", 3)).orientationMode);
    }

    @Test
    public void effectsAndMixingTakeDefaultsAndGivenValues() {
        // The effect manager's map, keyed by effect id, holds the arguments of each playing
        // effect.
        Map<Integer, Object> playing = engine().getAudioEffectManager().playing;
        module.playEffect(new JSONObject());
        // Defaults: id 0, empty path, loop count 0, pitch 1.0, pan 0.0, gain 50.0, published.
        assertEquals(Arrays.asList("", 0, 1.0, 0.0, 50.0, true), playing.get(0));
        module.playEffect(json("id", 4, "filePath", "a.mp3", "loopCount", 2, "pitch", 0.5, "pan", -0.5, "gain", 80.5, "publish", false));
        assertEquals(Arrays.asList("a.mp3", 2, 0.5, -0.5, 80.5, false), playing.get(4));
        // Stopping id 0 leaves id 4 playing.
        module.stopEffect(0);
        assertEquals(Arrays.asList(4), new ArrayList<>(playing.keySet()));
        module.stopAllEffects();
        assertTrue(playing.isEmpty());

        module.startAudioMixing(new JSONObject());
        // Mixing defaults: empty path, no loopback, no replace, cycle -1; stopping records false.
        assertEquals(Arrays.asList("", false, false, -1), setting("audioMixing"));
        module.startAudioMixing(json("filePath", "b.mp3", "loopBack", true, "replace", true, "cycle", 3));
        assertEquals(Arrays.asList("b.mp3", true, true, 3), setting("audioMixing"));
        module.adjustAudioMixingVolume(30);
        assertEquals(30, setting("audioMixingVolume"));
        module.stopAudioMixing();
        assertEquals(false, setting("audioMixing"));
    }

    @Test
    public void audioRecordingPathsAndCallback() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The default recording folder under external storage, which the first recording creates.
        File dir = new File(Environment.getExternalStorageDirectory(), "agoraAudioDir");
        module.startAudioRecording(new JSONObject(), callback);
        String path = last().getString("path");
        // The default file name is digits plus .wav in that folder, with sample rate 48 and
        // quality 1.
        assertTrue(path, path.matches(dir + "/\\d+\\.wav"));
        assertTrue(dir.isDirectory());
        assertEquals(Arrays.asList(path, 48, 1), setting("audioRecording"));
        assertEquals(0, last().get("code"));

        module.startAudioRecording(json("path", "/tmp/x.wav", "sampleRate", 16, "quality", 2), callback);
        // A given path, rate and quality pass through unchanged, and the callback echoes the path
        // with code 0.
        assertEquals(Arrays.asList("/tmp/x.wav", 16, 2), setting("audioRecording"));
        assertEquals(json("path", "/tmp/x.wav", "code", 0), last());
        module.stopAudioRecording();
        assertEquals(false, setting("audioRecording"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        module.startAudioRecording(new JSONObject(), callback);
        // With storage removed and no path given, the callback gets an empty path.
        assertEquals("", last().get("path"));
    }

    @Test
    public void downloadUrlsSavesEachFileAndCallsBackPerFileWithOrWithoutALength() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port, read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is the path without its slash repeated 1000 times, 5000 bytes for a.txt;
            // /missing answers 404 with length -1 and no body.
            byte[] body = exchange.getRequestURI().getPath().substring(1).repeat(1000).getBytes();
            boolean found = !exchange.getRequestURI().getPath().equals("/missing");
            // A length of 0 sends b.bin chunked, with no content length.
            boolean chunked = exchange.getRequestURI().getPath().endsWith(".bin");
            exchange.sendResponseHeaders(found ? 200 : 404, !found ? -1 : chunked ? 0 : body.length);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            module.downloadUrls(base + "a.txt," + base + "missing," + base + "b.bin", callback);
            // Polls up to 200 times 50 ms, 10 seconds in all, until two callbacks and all three
            // requests are in; the extra 200 ms then gives a stray third callback time to show up.
            for (int i = 0; i < 200 && (received.size() < 2 || requests.get() < 3); i++) {
                Thread.sleep(50);
                idle();
            }
            Thread.sleep(200);
            idle();
        } finally {
            server.stop(0);
        }
        // Only the two found files call back; the 404 gives no callback.
        assertEquals(2, received.size());
        for (String name : new String[]{"a.txt", "b.bin"}) {
            // Files land in Download under the canonical storage directory, and the callback's
            // filePath must equal that path; b.bin shows a body sent without a length is saved
            // whole.
            File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Download/" + name);
            assertEquals(name.repeat(1000), new String(Files.readAllBytes(file.toPath())));
            assertTrue(received.contains(json("url", base + name, "filePath", file.toString())));
        }
    }
}
