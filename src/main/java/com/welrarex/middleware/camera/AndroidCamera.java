/*
 * Drives the built-in camera through the legacy android.hardware.Camera API. startPreview opens
 * it, applies the fixed 640x480 size and any saved rotation, then calls setSurface. setSurface
 * points the preview at a caller surface or at a placeholder on the manager's texture and restarts
 * it. Each preview frame is copied into one buffer under a lock, and getFrameData reads from that
 * buffer.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.log.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidCamera extends CameraBase implements Camera.PreviewCallback {

    /**
     * Null until startPreview opens a camera, and null again after close; isOpen reports exactly
     * this.
     */
    private Camera camera;

    /**
     * Passed to setPreviewDisplay so the camera draws to whatever surface this object holds at the
     * time.
     */
    private PreviewHolder holder = new PreviewHolder();
    /**
     * Set once a preview has been started, so later setSurface calls stop it before switching
     * surfaces.
     */
    private boolean previewing = false;

    public AndroidCamera() {
        LogcatManager.printLogcat("AndroidCamera");
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void startPreview() {
        try {
            // Camera.open() takes the first back-facing camera and returns null when there is
            // none; a failure is only logged, which leaves camera null so the setup below is
            // skipped.
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera != null) {
            LogcatManager.printLogcat("set camera parameters");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            parameters.setPreviewSize(getPreviewWidth(), getPreviewHeight());
            // -1 marks that setRotation has saved no value, so the driver's default rotation is
            // kept.
            int rotation = ConfigStore.getInt("CAMERA_ROTATION", -1);
            if (rotation != -1) {
                parameters.setRotation(rotation);
            }
            // NV21 frames hold 1.5 bytes per pixel: 640 x 480 x 3 / 2 = 460800 bytes.
            previewBuffer = ByteBuffer.allocate(parameters.getPreviewSize().width * parameters.getPreviewSize().height * 3 / 2);
            camera.setParameters(parameters);
            // Starts the preview on a placeholder surface built from the manager's texture.
            setSurface(null, false);
        } else {
            LogcatManager.printLogcat("camera is null");
        }
    }

    @Override
    public boolean setSurface(Surface s, boolean releaseOld) {
        // An invalid surface is rejected before noSurface changes, so the current preview is left
        // as it was.
        if (s != null && !s.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // A placeholder made here on an earlier call is released once it is replaced.
        Surface placeholder = noSurface ? surface : null;
        super.setSurface(s, releaseOld);
        if (camera != null) {
            if (s == null) {
                // With no view surface, frames still need a target, so one is built on the
                // manager's shared texture.
                surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                surface = s;
            }
            if (previewing) {
                camera.stopPreview();
            }
            if (placeholder != null) {
                placeholder.release();
            }
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            camera.startPreview();
        } else {
            surface = s;
        }
        return true;
    }

    @Override
    public void close() {
        if (camera != null) {
            camera.stopPreview();
            // Clearing the callback before release keeps onPreviewFrame from receiving more
            // frames.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // The placeholder made for a preview without a view surface goes with the camera.
            if (noSurface && surface != null) {
                surface.release();
            }
        }
    }

    /**
     * Written by onPreviewFrame and read by getFrameData; null until startPreview has sized it.
     */
    private ByteBuffer previewBuffer;

    private ReentrantLock lock = new ReentrantLock();

    @Override
    public byte[] getFrameData() {
        if (previewBuffer == null) {
            return null;
        }
        // A copy, so a preview frame that arrives while the caller reads does not overwrite it.
        lock.lock();
        byte[] bytes = previewBuffer.array().clone();
        lock.unlock();
        return bytes;
    }

    @Override
    public boolean isOpen() {
        return camera != null;
    }

    @Override
    public void setBrightness(int brightness) {
        //Todo 亮度未完成
    }

    @Override
    public int getBrightness() {
        //Todo 亮度未完成
        return 0;
    }

    @Override
    public boolean setRotation(int degree) {
        // Only the four right angles are accepted, and only while a camera is open.
        if (degree != 0 && degree != 90 && degree != 180 && degree != 270) {
            return false;
        }
        if (camera == null) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        params.setRotation(degree);
        // Saved so that the next startPreview applies the same rotation again.
        ConfigStore.putLong("CAMERA_ROTATION", degree);
        camera.setParameters(params);
        return true;
    }

    @Override
    public int getRotation() {
        // The rotation setRotation saved, which every start applies; 0 when none was saved.
        return ConfigStore.getInt("CAMERA_ROTATION", 0);
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        try {
            // A zero wait drops this frame when a reader holds the lock, instead of blocking the
            // frame callback.
            if (lock.tryLock(0, TimeUnit.SECONDS)) {
                previewBuffer.clear();
                previewBuffer.put(bytes);
                lock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every member is a no-op or returns null or false, except getSurface, which returns the
     * surface chosen by setSurface.
     */
    class PreviewHolder implements SurfaceHolder {

        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect rect) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }


}
