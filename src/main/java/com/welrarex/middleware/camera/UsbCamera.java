/*
 * Drives a USB video camera through the UVCCamera library, with USBMonitor delivering device
 * events. startPreview only registers the monitor. A matching attached device then gets a
 * permission request, and onConnect opens it, sets a 640x480 preview, attaches the held surface,
 * applies the pending brightness and starts the preview. Until then, setSurface and setBrightness
 * only remember their values for onConnect, and onDisconnect and close destroy the camera and
 * release a placeholder surface.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.DeviceInfo;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;

public class UsbCamera extends CameraBase implements IFrameCallback {

    /**
     * Static, so all UsbCamera instances fill and return the same array.
     */
    private static byte[] frameBuffer = null;
    private int productId;

    private int vendorId;
    private USBMonitor usbMonitor;
    private UVCCamera uvcCamera;
    /**
     * Receives USBMonitor events, which start only after startPreview registers the monitor.
     */
    private final USBMonitor.OnDeviceConnectListener connectionListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice usbDevice) {
            Log.i(tag, "onAttach : " + usbDevice.toString());
            boolean wanted;
            // With either id unset, any UVC device is wanted; otherwise both ids must match.
            if (productId == -1 || vendorId == -1) {
                wanted = isUvcDevice(usbDevice);
            } else {
                wanted = usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId;
            }
            if (wanted) {
                usbMonitor.requestPermission(usbDevice);
            }
        }

        @Override
        public void onDettach(UsbDevice usbDevice) {
            Log.e(tag, "onDettach");
        }

        @Override
        public void onCancel(UsbDevice usbDevice) {
            Log.e(tag, "onCancel");
        }

        @Override
        public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            LogcatManager.printLogcat(String.format("%s onConnect {%s, %s, %s, %s, %s}",
                    tag, usbDevice.getProductId(), usbDevice.getVendorId(),
                    usbDevice.getDeviceId(), usbDevice.getDeviceClass(),
                    usbDevice.getDeviceSubclass()));
            // Non-UVC devices are ignored, and so is any device once a camera is already open, so
            // only the first device is used.
            if (!isUvcDevice(usbDevice)) {
                return;
            }

            if (uvcCamera != null) {
                return;
            }

            // A local instance is opened first, so the field stays null if open fails, and the
            // half-opened camera is destroyed.
            UVCCamera uvcCamera = new UVCCamera();
            try {
                uvcCamera.open(ctrlBlock);
            } catch (Exception e) {
                Log.e(tag, "open failed", e);
                uvcCamera.destroy();
                return;
            }
            UsbCamera.this.uvcCamera = uvcCamera;
            UsbCamera.this.uvcCamera.updateCameraParams();
            // Tries MJPEG at the configured bandwidth first and YUYV second. If both reject
            // 640x480, the camera is destroyed and dropped.
            try {
                UsbCamera.this.uvcCamera.setPreviewSize(getPreviewWidth(),
                        getPreviewHeight(), UVCCamera.FRAME_FORMAT_MJPEG, CameraManager.usbBandWidth);
            } catch (IllegalArgumentException e1) {
                try {
                    UsbCamera.this.uvcCamera.setPreviewSize(getPreviewWidth(),
                            getPreviewHeight(), UVCCamera.FRAME_FORMAT_YUYV);
                } catch (IllegalArgumentException e2) {
                    UsbCamera.this.uvcCamera.destroy();
                    UsbCamera.this.uvcCamera = null;
                    return;
                }
            }
            UsbCamera.this.uvcCamera.setFrameCallback(UsbCamera.this, UVCCamera.PIXEL_FORMAT_YUV420SP);
            // Applies the surface recorded before the device connected; a null one becomes a
            // placeholder.
            UsbCamera.this.setSurface(UsbCamera.this.surface, false);
            // Brightness set before the device connected is applied now.
            UsbCamera.this.setBrightness(pendingBrightness);
            UsbCamera.this.uvcCamera.startPreview();
        }

        @Override
        public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(tag, "onDisconnect");
            if (uvcCamera != null && usbDevice.equals(ctrlBlock.getDevice())) {
                // The camera of the device that went away is destroyed, and the placeholder made
                // for it released.
                uvcCamera.destroy();
                if (noSurface && surface != null) {
                    surface.release();
                    surface = null;
                }
                uvcCamera = null;
            }
        }
    };
    String tag = getClass().getSimpleName();

    /**
     * Ids of -1 mean any UVC device; reconnect passes -1 when the camera it replaces was the
     * built-in one.
     */
    public UsbCamera(int productId, int vendorId) {
        this.productId = productId;
        this.vendorId = vendorId;
    }

    public static boolean isUvcDevice(UsbDevice usbDevice) {
        // Matches devices that report the miscellaneous device class with subclass 2, and treats
        // null as no match.
        return usbDevice != null && usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC &&
                usbDevice.getDeviceSubclass() == 2;
    }


    @Override
    public void init(Context context) {
        usbMonitor = new USBMonitor(context, connectionListener);
        // Ids that name no attached device are reset to -1, so any UVC device that attaches is
        // accepted instead.
        if (productId != -1 && vendorId != -1) {
            UsbDevice usbDevice = DeviceInfo.findUsbDevice(context, productId, vendorId);
            if (usbDevice == null) {
                productId = -1;
                vendorId = -1;
            }
        }
    }

    @Override
    public void startPreview() {
        // Nothing opens here; the camera is opened later in onConnect.
        usbMonitor.register();
    }

    @Override
    public boolean setSurface(Surface s, boolean releaseOld) {
        if (s != null && !s.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // A placeholder made here on an earlier call is released too when it is replaced.
        boolean placeholder = noSurface;
        super.setSurface(s, releaseOld);
        if (uvcCamera != null) {
            // releaseOld releases the previously held surface, including one the caller passed in,
            // unless it is the one given again.
            if ((releaseOld || placeholder) && surface != null && surface != s) {
                surface.release();
            }
            if (s == null) {
                surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                surface = s;
            }
            uvcCamera.setPreviewDisplay(surface);
        } else {
            // With no camera yet, the surface is only kept for onConnect to attach.
            surface = s;
        }
        return true;
    }

    @Override
    public void close() {

        if (uvcCamera != null) {
            uvcCamera.destroy();
            // Only a placeholder made here is released; a surface the caller passed in stays with
            // the caller.
            if (noSurface) {
                surface.release();
            }
            uvcCamera = null;
        }
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            // Null after close, so a second close does nothing here.
            usbMonitor = null;
        }
    }

    @Override
    public byte[] getFrameData() {
        if (uvcCamera == null) {
            return null;
        }
        if (frameBuffer == null) {
            // Sized for one 640 x 480 YUV420SP frame: 640 x 480 x 3 / 2 = 460800 bytes.
            frameBuffer = new byte[460800];
        }
        // Returns the shared array itself, so the next call overwrites what an earlier caller got.
        uvcCamera.getCache(frameBuffer);
        return frameBuffer;
    }

    @Override
    public boolean isOpen() {
        return uvcCamera != null;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * Held until onConnect applies it; starts at 50 and is not updated while a camera is open.
     */
    public int pendingBrightness = 50;

    @Override
    public void setBrightness(int brightness) {
        if (uvcCamera != null) {
            uvcCamera.setBrightness(brightness);
        } else {
            pendingBrightness = brightness;
        }
    }

    @Override
    public int getBrightness() {
        if (uvcCamera != null) {
            return uvcCamera.getBrightness();
        }
        return 0;
    }

    @Override
    public void onFrame(ByteBuffer byteBuffer) {
        // Frames are only logged here; getFrameData reads the camera's cache instead.
        LogcatManager.printLogcat("Camera onFrame");
    }

    @Override
    public void setZoom(int zoom) {
        if (uvcCamera != null) {
            // Values outside the camera's own zoom range are ignored without error.
            if (zoom < uvcCamera.getMinZoom() || zoom > uvcCamera.getMaxZoom()) {
                return;
            }
            uvcCamera.setZoom(zoom);
        }
    }

    @Override
    public int getZoom() {
        if (uvcCamera != null) {
            return uvcCamera.getZoom();
        }
        return super.getZoom();
    }

    @Override
    public int getMaxZoom() {
        // 0 when no camera is connected, the same as the base default.
        if (uvcCamera != null) {
            return uvcCamera.getMaxZoom();
        }
        return 0;
    }
}
