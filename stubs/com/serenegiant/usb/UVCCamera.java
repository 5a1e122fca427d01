// Stand-in for the UVC camera library's camera, written for this project: a plain device
// stand-in that accepts 640x480 preview, keeps brightness and zoom within their range and hands
// out the last frame its sensor gave it (a test's own deliverFrame call, as the sensor would).
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_YUV420SP = 4;

    private static final List<UVCCamera> previewing = new CopyOnWriteArrayList<>();

    private USBMonitor.UsbControlBlock ctrlBlock;
    private boolean sized;
    private IFrameCallback frameCallback;
    private byte[] frame;
    private int brightness = 50;
    private int zoom;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.closed) {
            throw new IllegalStateException("device is not connected");
        }
        this.ctrlBlock = ctrlBlock;
    }

    public void updateCameraParams() {
        brightness = Math.max(0, Math.min(brightness, 100));
    }

    public void setPreviewSize(int width, int height, int format, float bandwidth) {
        if (width != 640 || height != 480 || (format != FRAME_FORMAT_MJPEG && format != FRAME_FORMAT_YUYV)
                || bandwidth <= 0 || bandwidth > 1) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
        }
        sized = true;
    }

    public void setPreviewSize(int width, int height, int format) {
        setPreviewSize(width, height, format, 1);
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void startPreview() {
        if (ctrlBlock != null && sized && !previewing.contains(this)) {
            previewing.add(this);
        }
    }

    /**
     * The sensor's frame (NV21, 640x480) reaches every camera in preview.
     */
    public static void deliverFrame(byte[] nv21) {
        for (UVCCamera camera : previewing) {
            camera.frame = nv21.clone();
            if (camera.frameCallback != null) {
                camera.frameCallback.onFrame(ByteBuffer.wrap(camera.frame).asReadOnlyBuffer());
            }
        }
    }

    /**
     * Copies the last frame into buffer; leaves it as it is when no frame came yet.
     */
    public void getCache(byte[] buffer) {
        byte[] last = frame;
        if (last != null) {
            System.arraycopy(last, 0, buffer, 0, Math.min(last.length, buffer.length));
        }
    }

    public void destroy() {
        previewing.remove(this);
        ctrlBlock = null;
        frame = null;
    }

    public void setBrightness(int value) {
        brightness = Math.max(0, Math.min(value, 100));
    }

    public int getBrightness() {
        return brightness;
    }

    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 10;
    }

    public void setZoom(int value) {
        zoom = Math.max(getMinZoom(), Math.min(value, getMaxZoom()));
    }

    public int getZoom() {
        return zoom;
    }
}
