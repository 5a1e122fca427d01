/*
 * Holds the state and defaults that the built-in and USB camera classes share: the surface each
 * one previews to, whether that surface is a placeholder, the registered frame callbacks and the
 * fixed 640x480 preview size. Zoom and rotation do nothing unless a subclass overrides them.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CameraBase {
    /**
     * True when the last setSurface call got null, meaning surface holds a placeholder the
     * subclass made.
     */
    protected boolean noSurface;
    protected Surface surface;

    protected List<IFrameCallback> frameCallbacks = new CopyOnWriteArrayList<>();

    public void addFrameCallback(IFrameCallback frameCallback) {
        frameCallbacks.add(frameCallback);
    }

    public void removeFrameCallback(IFrameCallback frameCallback) {
        frameCallbacks.remove(frameCallback);
    }

    public abstract void init(Context context);

    public abstract void startPreview();

    @CallSuper
    public boolean setSurface(Surface surface, boolean releaseOld) {
        noSurface = surface == null;
        return false;
    }

    public final Surface getPreviewSurface() {
        // A placeholder is never handed out, so callers such as reconnect only see surfaces they
        // supplied.
        if (noSurface) {
            return null;
        }
        return surface;
    }

    public abstract void close();

    //这里写死 640 480
    public final int getPreviewWidth() {
        return 640;
    }

    public final int getPreviewHeight() {
        return 480;
    }

    public abstract byte[] getFrameData();

    public abstract boolean isOpen();

    public abstract void setBrightness(int brightness);

    public abstract int getBrightness();

    public void setZoom(int zoom) {

    }

    public int getZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public boolean setRotation(int degree) {
        return false;
    }

    public int getRotation() {
        return 0;
    }
}
