/*
 * Shows the first front-facing camera's preview in a small window drawn over other apps. show
 * opens the camera once and keeps it, then adds a new SurfaceView window whose surface callbacks
 * bind the camera and start or stop the preview as the surface comes and goes. dismiss removes the
 * window, which ends the preview but leaves the camera open for the next show. release closes the
 * camera, so callers dismiss and then release to free both.
 */
package com.tx.agora;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * A small window floating over other apps that shows the front camera's preview, so that a shared
 * screen carries the broadcaster's face. It needs the overlay permission.
 */
public class FloatingCameraView implements SurfaceHolder.Callback {
    /**
     * Window size in density-independent pixels, scaled in show; at density 2.0 the window is 240
     * by 320 pixels.
     */
    private static final int WIDTH_DP = 120;
    private static final int HEIGHT_DP = 160;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private SurfaceView mPreview;
    private Camera mCamera;

    public FloatingCameraView(Context context) {
        // With the application context, the view holds no reference to an Activity passed in.
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Returns false when the front camera cannot be opened or the window cannot be added. */
    public boolean show() {
        // A camera left open by an earlier show is reused, so only the first show, or the first
        // after release, opens one.
        if (mCamera == null) {
            mCamera = openFrontCamera();
            if (mCamera == null) {
                return false;
            }
        }
        float density = mContext.getResources().getDisplayMetrics().density;
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; older releases use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                (int) (WIDTH_DP * density), (int) (HEIGHT_DP * density), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top and end puts the window in the top-right corner of a left-to-right layout.
        params.gravity = Gravity.TOP | Gravity.END;
        SurfaceView preview = new SurfaceView(mContext);
        // The callback is attached before addView so that surfaceCreated, which starts the
        // preview, cannot be missed.
        preview.getHolder().addCallback(this);
        try {
            mWindowManager.addView(preview, params);
        } catch (RuntimeException e) {
            return false;
        }
        mPreview = preview;
        return true;
    }

    public boolean isShown() {
        return mPreview != null;
    }

    public void dismiss() {
        if (mPreview != null) {
            mWindowManager.removeView(mPreview);
            mPreview = null;
        }
    }

    public void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private static Camera openFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first front-facing id; if opening it fails, for example because it is in use,
        // null is returned without trying later cameras.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Runs once the window's surface exists; an IOException leaves the preview unstarted
            // and is only printed.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Runs when dismiss removes the window; the null check covers release having closed the
        // camera first.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
