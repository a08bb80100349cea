/*
 * Fans each engine callback out to a changing set of listeners. The engine calls the overridden
 * methods, and each forwarder loops over the registered EventHandler objects and passes its
 * arguments on unchanged, one forwarder for each of the 18 methods of EventHandler. Listeners can
 * be added or removed at any time, including from inside a callback.
 */
package com.tx.agora.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The handler that the engine reports its events to. It hands each event on to every
 * EventHandler added with addHandler, until that handler is removed.
 */
public class AgoraEventHandler extends IRtcEngineEventHandler {
    /**
     * Copy-on-write: each loop walks a snapshot, so adding or removing during dispatch cannot
     * throw, and a handler removed mid-dispatch may still get that one event. Entries are compared
     * with equals and iterated in insertion order, so a handler registered twice is kept once and
     * called once per event.
     */
    private final Set<EventHandler> mHandlers = new CopyOnWriteArraySet<>();

    public void addHandler(EventHandler handler) {
        // Adding a handler equal to one already present changes nothing.
        mHandlers.add(handler);
    }

    public void removeHandler(EventHandler handler) {
        // Matches by equals; removing a handler that was never added does nothing.
        mHandlers.remove(handler);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        for (EventHandler handler : mHandlers) {
            // Handlers run in turn on the thread the engine calls from; an exception from one
            // skips the handlers after it for that event.
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onFirstLocalAudioFrame(int elapsed) {
        for (EventHandler handler : mHandlers) {
            handler.onFirstLocalAudioFrame(elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onLeaveChannel(stats);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        for (EventHandler handler : mHandlers) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (EventHandler handler : mHandlers) {
            handler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (EventHandler handler : mHandlers) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onLastmileQuality(int quality) {
        for (EventHandler handler : mHandlers) {
            handler.onLastmileQuality(quality);
        }
    }

    @Override
    public void onLastmileProbeResult(LastmileProbeResult result) {
        for (EventHandler handler : mHandlers) {
            handler.onLastmileProbeResult(result);
        }
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onLocalVideoStats(stats);
        }
    }

    @Override
    public void onLocalAudioStats(LocalAudioStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onLocalAudioStats(stats);
        }
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        for (EventHandler handler : mHandlers) {
            handler.onClientRoleChanged(oldRole, newRole);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onRtcStats(stats);
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        for (EventHandler handler : mHandlers) {
            handler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onRemoteVideoStats(stats);
        }
    }

    @Override
    public void onRemoteAudioStats(RemoteAudioStats stats) {
        for (EventHandler handler : mHandlers) {
            handler.onRemoteAudioStats(stats);
        }
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        for (EventHandler handler : mHandlers) {
            // The same speakers array is handed to every handler, so a change made by one is seen
            // by the ones after it.
            handler.onAudioVolumeIndication(speakers, totalVolume);
        }
    }

    @Override
    public void onActiveSpeaker(int uid) {
        for (EventHandler handler : mHandlers) {
            handler.onActiveSpeaker(uid);
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        for (EventHandler handler : mHandlers) {
            handler.onAudioRouteChanged(routing);
        }
    }
}
