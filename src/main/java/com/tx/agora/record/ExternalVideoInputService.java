/*
 * Captures the screen and pushes its frames into the shared engine as an external video source. A
 * caller binds the service in-process and calls setExternalVideoInput on the returned binder with
 * the capture-result Intent, which also carries the size, dpi and frame rate as extras. setInput
 * tears down any earlier capture, then wires a MediaProjection virtual display into an ImageReader
 * whose listener runs on a dedicated handler thread and copies throttled frames to the engine.
 * Unbinding or destroying the service runs the same teardown.
 */
package com.tx.agora.record;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.tx.agora.AgoraEngineKit;

import io.agora.advancedvideo.externvideosource.IExternalVideoInputService;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;

import java.nio.ByteBuffer;

/**
 * Feeds the shared kit's engine with external video. Type 2 shares the screen: the MediaProjection
 * from a screen capture result draws into a virtual display, whose frames are pushed to the engine
 * at most "screen-frame-rate" times a second. Capture stops when a new input replaces it and when
 * the service is unbound or destroyed.
 */
public class ExternalVideoInputService extends Service {
    /**
     * The only input type acted on; any other type just stops the current capture.
     */
    public static final int TYPE_SCREEN_SHARE = 2;

    private final IBinder mBinder = new InputBinder();
    private MediaProjection mProjection;
    private VirtualDisplay mDisplay;
    private ImageReader mReader;
    private HandlerThread mThread;
    /**
     * Time of the last pushed frame in milliseconds; read and written only on the capture handler
     * thread.
     */
    private long mLastPushed;

    /** Bound in the same process, so AgoraScreenView casts this binder to the interface. */
    private class InputBinder extends Binder implements IExternalVideoInputService {
        @Override
        public void setExternalVideoInput(int type, Intent intent) {
            setInput(type, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false asks not to get onRebind when a client binds again.
        stopInput();
        return false;
    }

    @Override
    public void onDestroy() {
        stopInput();
        super.onDestroy();
    }

    private void setInput(int type, Intent intent) {
        // Stopping first releases the previous display, reader, thread and projection so a second
        // call does not leave them running.
        stopInput();
        if (type != TYPE_SCREEN_SHARE) {
            return;
        }
        final RtcEngine engine = AgoraEngineKit.sharedInstance(this).getmRtcEngine();
        // Turns the external source on with byte buffers rather than textures (second argument) in
        // push mode (third), which pushExternalVideoFrame below needs.
        engine.setExternalVideoSource(true, false, true);
        // The capture result Intent only comes back when the user accepted.
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mProjection = manager.getMediaProjection(Activity.RESULT_OK, intent);
        if (mProjection == null) {
            return;
        }
        // Missing size extras give 0; dpi defaults to 1.
        final int width = intent.getIntExtra("screen-width", 0);
        final int height = intent.getIntExtra("screen-height", 0);
        int dpi = intent.getIntExtra("screen-dpi", 1);
        // Integer division: the default 15 fps gives 66 ms between pushed frames.
        final long interval = 1000 / intent.getIntExtra("screen-frame-rate", 15);

        mThread = new HandlerThread("ScreenShare");
        mThread.start();
        Handler handler = new Handler(mThread.getLooper());
        // Two buffers; acquireLatestImage drops older queued images so the engine gets the newest
        // screen.
        mReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Frames arriving sooner than interval after the last push are dropped; with 60
                // fps input and a 66 ms interval, about every fourth frame is pushed.
                if (now - mLastPushed >= interval) {
                    mLastPushed = now;
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    AgoraVideoFrame frame = new AgoraVideoFrame();
                    frame.format = AgoraVideoFrame.FORMAT_RGBA;
                    // The whole plane is copied, row padding included, because its buffer is only
                    // valid until the image is closed.
                    frame.buf = new byte[buffer.remaining()];
                    buffer.get(frame.buf);
                    // Stride in pixels, not bytes: a 4352-byte row of 4-byte pixels gives 1088,
                    // which can exceed the width when rows are padded.
                    frame.stride = plane.getRowStride() / plane.getPixelStride();
                    frame.height = height;
                    frame.timeStamp = now;
                    engine.pushExternalVideoFrame(frame);
                }
                // Closing every acquired image returns it to the reader; holding both would stop
                // new images arriving.
                image.close();
            }
        }, handler);
        // The display draws into the reader's surface, and its callbacks run on the same handler
        // thread.
        mDisplay = mProjection.createVirtualDisplay("ScreenShare", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mReader.getSurface(), null, handler);
    }

    private void stopInput() {
        // The display is released before the reader is closed so nothing draws into a closed
        // surface; the projection is stopped last.
        if (mDisplay != null) {
            mDisplay.release();
            mDisplay = null;
        }
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
        }
        if (mProjection != null) {
            mProjection.stop();
            mProjection = null;
        }
    }
}
