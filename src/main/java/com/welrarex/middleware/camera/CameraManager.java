/*
 * Keeps one process-wide camera and picks its kind when it is opened: the built-in camera or a USB
 * video camera, chosen by rule or by whether a UVC device is attached. open builds the camera and
 * attaches the preview surface, then calls init, applies the remembered brightness and starts the
 * preview, in that order. Other calls forward to the current camera and fall back to null, 0 or
 * false when none is open. reconnect closes and reopens the camera at most once every ten seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;
import com.serenegiant.usb.IFrameCallback;

import java.util.HashMap;
import java.util.Iterator;

public class CameraManager {
    private static CameraManager instance;
    private Context context;
    private SurfaceTexture cameraSurfaceTexture;
    private CameraBase camera;
    private int brightness;
    private String TAG = CameraManager.class.getSimpleName();
    private Nv21ToBitmap nv21ToBitmap;

    private CameraManager() {
        // The placeholder texture lives as long as this manager; each camera builds its no-view
        // surfaces on it.
        cameraSurfaceTexture = new PlaceholderSurfaceTexture();
    }

    public static CameraManager getInstance() {
        // Created on the first call; release clears it, so the next call builds a new manager and
        // a new texture.
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private boolean hasUsbCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
        while (deviceIterator.hasNext()) {
            final UsbDevice usbDevice = deviceIterator.next();
            if (UsbCamera.isUvcDevice(usbDevice)) {
                return true;
            }
        }
        return false;

    }


    /**
     * Read by UsbCamera when it sets its MJPEG preview size, so a change only affects cameras that
     * connect afterwards.
     */
    public static float usbBandWidth = 1;

    public void setUsbCameraBandWidth(float bandWidth) {
        usbBandWidth = bandWidth;
    }

    public enum SelectionRule {
        AUTO(0),
        ANDROID(1),
        /**
         * ANDROID and MIPI share code 1, so either rule opens the built-in camera, and from(1)
         * returns MIPI.
         */
        MIPI(1),
        USB(2);

        public final int code;

        SelectionRule(int code) {
            this.code = code;
        }

        public static SelectionRule from(int code) {
            switch (code) {
                case 1:
                    return MIPI;
                case 2:
                    return USB;
                default:
                    return AUTO;
            }

        }
    }

    private SelectionRule selectionRule;

    public void setRule(SelectionRule rule) {
        selectionRule = rule;
    }

    public SelectionRule getRule() {
        return selectionRule;
    }


    public void open(Context context, int vendorId, int productId) {
        open(context, null, vendorId, productId);
    }

    public void open(Context context, Surface previewSurface, int vendorId, int productId) {
        // Only the first context is kept; snapshots and reconnects use it later.
        if (this.context == null) {
            this.context = context;
        }
        // Does nothing while a camera exists; close or reconnect must clear it first.
        if (camera == null) {
            // With AUTO or no rule, an attached UVC device is chosen over the built-in camera.
            if (selectionRule == SelectionRule.AUTO || selectionRule == null ) {
                if (hasUsbCamera(this.context)) {
                    camera = new UsbCamera(productId, vendorId);
                } else {
                    camera = new AndroidCamera();
                }
            } else {
                if (selectionRule.code == SelectionRule.MIPI.code) {
                    camera = new AndroidCamera();
                } else {
                    camera = new UsbCamera(productId, vendorId);
                }
            }
            // The surface is recorded before the camera starts; the USB camera attaches it once
            // its device connects.
            setPreviewDisplay(previewSurface);
            camera.init(this.context);
            camera.setBrightness(brightness);
            camera.startPreview();
        }

    }

    public void close() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    public void release() {
        close();
        instance = null;
    }

    public CameraBase getCamera() {
        return camera;
    }

    public boolean setPreviewDisplay(Surface surface) {
        if (camera != null) {
            return camera.setSurface(surface, surface != null);
        }
        return false;
    }

    public boolean isOpen() {
        return camera != null && camera.isOpen();
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return cameraSurfaceTexture;
    }

    public Bitmap snapshot() {
        if (camera == null) {
            return null;
        }
        Nv21ToBitmap nv21ToBitmap = getNv21ToBitmap();
        // Converts the latest frame as NV21 at the fixed 640x480 preview size, passing null as the
        // target bitmap.
        byte[] nv21Data = camera.getFrameData();
        int nv21Width = camera.getPreviewWidth();
        int nv21Height = camera.getPreviewHeight();
        return nv21ToBitmap.convert(nv21Data, nv21Width, nv21Height, null);
    }

    public boolean snapshot(Bitmap bitmap) {
        if (camera == null) {
            return false;
        }
        // The target must be a live ARGB_8888 bitmap; anything else returns false without reading
        // a frame.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return false;
        }
        Nv21ToBitmap nv21ToBitmap = getNv21ToBitmap();

        byte[] nv21Data = camera.getFrameData();
        int nv21Width = camera.getPreviewWidth();
        int nv21Height = camera.getPreviewHeight();
        return nv21ToBitmap.convert(nv21Data, nv21Width, nv21Height, bitmap) != null;
    }

    public Nv21ToBitmap getNv21ToBitmap() {
        // Built lazily with the context from the first open, which is null if open has never been
        // called.
        if (nv21ToBitmap == null) {
            nv21ToBitmap = new Nv21ToBitmap(context);
        }
        return nv21ToBitmap;
    }

    public byte[] getFrameData() {
        if (isOpen()) {
            return camera.getFrameData();
        }
        return null;
    }

    public void addFrameCallback(IFrameCallback frameCallback) {
        // Callbacks belong to the current camera object, so they must be added after open and
        // again after a reconnect builds a new camera.
        camera.addFrameCallback(frameCallback);
    }

    public void removeFrameCallback(IFrameCallback frameCallback) {
        camera.removeFrameCallback(frameCallback);
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        if (camera != null) {
            camera.setBrightness(brightness);
        }
    }

    public int getBrightness() {
        if (camera == null) {
            return 0;
        }
        return camera.getBrightness();
    }

    public boolean setRotation(int degree) {
        if (camera == null) {
            return false;
        }
        return camera.setRotation(degree);
    }

    public int getRotation() {
        if (camera == null) {
            return 0;
        }
        return camera.getRotation();
    }

    private long lastReconnectTime = 0;

    public void reconnect() {
        LogcatManager.printLogcat("重连摄像头");
        if (camera != null) {
            // With lastReconnectTime at 0 the first call passes; for example, calls at t=20000 and
            // t=25000 ms reconnect once, and a call at t=31000 reconnects again.
            if (System.currentTimeMillis() - lastReconnectTime < 10000) {
                LogcatManager.printLogcat("频繁重连摄像头!!!");
                return;
            }
            lastReconnectTime = System.currentTimeMillis();
            synchronized (this) {
                int productId = -1;
                int vendorId = -1;
                // The built-in camera leaves both ids at -1, which a USB camera opened below
                // treats as any UVC device.
                if (camera instanceof UsbCamera) {
                    productId = ((UsbCamera) camera).getProductId();
                    vendorId = ((UsbCamera) camera).getVendorId();
                }
                Surface surface = camera.getPreviewSurface();
                // A caller surface is swapped for a placeholder first, so the camera's close
                // releases only the placeholder and the caller surface can be attached again when
                // the camera reopens.
                if (surface != null) {
                    setPreviewDisplay(null);
                }
                camera.close();
                camera = null;
                open(context, surface, vendorId, productId);
            }
        }
    }
}
