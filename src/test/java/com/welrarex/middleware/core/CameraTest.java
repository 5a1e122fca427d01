/*
 * Drives the camera layer end to end under Robolectric. Built-in camera frames are pushed through
 * the shadow Camera's preview callback, and USB frames through UVCCamera.deliverFrame. USB devices
 * are registered with the ShadowUsbManager, with or without permission. The tests check
 * recognition, snapshots, rotation, brightness, zoom, the choice of USB device, and what happens
 * when the device goes away. Frames are NV21 images made from bitmaps: one colour fills most of
 * the picture and another fills the top-left quarter. Colours are compared with a tolerance, and
 * the accurate recognition runs under a ten-second timeout.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.serenegiant.usb.UVCCamera;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.camera.AndroidCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CameraTest extends MiddlewareTestBase {

    @Test
    public void builtInCameraFramesAreRecognisedAndSnapshotted() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(core.learnPicture("RED-1", red("r1.png"), false));
        assertTrue(core.learnPicture("BLUE-1", blue("b1.png"), false));
        // Reads the private camera field of the current camera so its shadow can deliver preview
        // frames.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance().getCamera(), "camera");

        // Red with a yellow top-left quarter; the same array is later compared against the frame
        // handed out.
        byte[] red = frame(Color.RED, Color.YELLOW);
        Shadows.shadowOf(camera).invokePreviewCallback(red);
        assertEquals("RED-1", core.recognize()[0]);
        Bitmap shot = core.snapshot();
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        Bitmap target = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertTrue(core.snapshot(target));
        // The point (600, 400) lies outside the 320 by 240 corner, so it shows the main colour;
        // (10, 10) lies inside the corner.
        assertColour(Color.RED, target.getPixel(600, 400));
        assertColour(Color.YELLOW, target.getPixel(10, 10));
        // A bitmap of the right size but in RGB_565 format is refused.
        assertFalse(core.snapshot(Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565)));

        // A frame handed out stays as it was when the next one arrives.
        byte[] seen = CameraManager.getInstance().getFrameData();
        // Accurate waits for two still frames; the camera keeps showing the same one.
        Shadows.shadowOf(camera).invokePreviewCallback(frame(Color.BLUE, Color.WHITE));
        assertArrayEquals(red, seen);
        // Run under withTimeout, so an accurate recognition that never sees two still frames fails
        // after ten seconds instead of hanging the test.
        assertEquals("BLUE-1", withTimeout(() -> core.recognize(new RecognizeConfig(5, true, true))[0]));

        // Only a right angle on an open camera is applied, and the camera reports it.
        assertFalse(CameraManager.getInstance().setRotation(45));
        assertFalse(new AndroidCamera().setRotation(90));
        assertTrue(CameraManager.getInstance().setRotation(90));
        // The refused 45 does not change the reported angle, which is the accepted 90.
        assertEquals(90, CameraManager.getInstance().getRotation());
    }

    @Test
    public void withoutCameraRecognizeAnswersNull() throws Exception {
        expiryAhead();
        Middleware core = initialize("03", false);
        core.getDeviceExpireTime();
        assertEquals("onInit 0", events.await("onInit"));

        // This start opens no camera, so recognize has no frame and gives null rather than a sku
        // array.
        assertFalse(core.isCameraOpen());
        assertNull(core.recognize());
    }

    @Test
    public void usbCameraIsChosenControlledAndServesItsFrames() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(core.learnPicture("RED-1", red("r1.png"), false));
        assertTrue(core.learnPicture("BLUE-1", blue("b1.png"), false));
        // Two devices from the same vendor; only the first is granted permission.
        UsbDevice usb = uvcDevice("/dev/bus/usb/001/002", 0x1234, 0x0001, true);
        UsbDevice locked = uvcDevice("/dev/bus/usb/001/003", 0x1234, 0x0002, false);

        assertTrue(core.setCameraSelectionRule(CameraManager.SelectionRule.USB));
        // Asking for the rule already in force gives false.
        assertFalse(core.setCameraSelectionRule(CameraManager.SelectionRule.USB));
        assertTrue(core.isCameraOpen());

        core.setCameraBrightness(70);
        assertEquals(70, core.getCameraBrightness());
        assertEquals(10, core.getCameraMaxZoom());
        core.zoomCamera();
        assertEquals(1, CameraManager.getInstance().getCamera().getZoom());
        core.shrinkCamera();
        // Zoom moved from 0 to 1; the first shrink brings it back to 0, and the second leaves it
        // at 0.
        core.shrinkCamera();
        assertEquals(0, CameraManager.getInstance().getCamera().getZoom());

        // Frames now reach recognition through the USB path, not the preview callback.
        UVCCamera.deliverFrame(frame(Color.BLUE, Color.WHITE));
        assertEquals("BLUE-1", core.recognize()[0]);
        assertColour(Color.BLUE, core.snapshot().getPixel(600, 400));
        // The surface given again stays usable.
        Surface shown = new Surface(new SurfaceTexture(false));
        assertTrue(core.setPreviewDisplay(shown));
        assertTrue(core.setPreviewDisplay(shown));
        assertTrue(shown.isValid());

        // A chosen device is the one opened: one without permission leaves the camera closed.
        assertTrue(core.setCameraDevice(locked));
        assertFalse(core.isCameraOpen());
        assertTrue(core.setCameraDevice(usb));
        assertTrue(core.isCameraOpen());
        // The brightness of 70 set earlier is kept when the permitted device is opened.
        assertEquals(70, core.getCameraBrightness());
        // Choosing the device already in use gives false.
        assertFalse(core.setCameraDevice(usb));
        assertTrue(core.setCameraDevice(null));
        // Clearing the choice with null still leaves a camera open.
        assertTrue(core.isCameraOpen());
        assertTrue(core.setCameraDevice(usb));

        // When the device goes away, the placeholder surface made for its preview is released.
        Surface placeholder = ReflectionHelpers.getField(CameraManager.getInstance().getCamera(), "surface");
        // The test invokes destroy on the camera's private usbMonitor.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(CameraManager.getInstance().getCamera(), "usbMonitor"), "destroy");
        assertFalse(core.isCameraOpen());
        assertFalse(placeholder.isValid());
    }

    /**
     * A UVC device (class 239, subclass 2) listed by the UsbManager.
     */
    private UsbDevice uvcDevice(String name, int vendorId, int productId, boolean permitted) {
        // UsbDevice.Builder is hidden, so it is built through reflection. The arguments are the
        // name, vendor and product ids, class, subclass and protocol, maker and product strings, a
        // version, an empty configuration list, a serial, and five flags.
        Object builder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, name),
                ClassParameter.from(int.class, vendorId),
                ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 239),
                ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "maker"),
                ClassParameter.from(String.class, "camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(String.class, "serial"),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true));
        // build needs a serial reader (a hidden binder interface); nothing here reads it.
        Class<?> reader = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        UsbDevice device = ReflectionHelpers.callInstanceMethod(builder, "build", ClassParameter.from(reader,
                Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[]{reader}, (proxy, method, args) -> null)));
        ShadowUsbManager usbManager = Shadows.shadowOf((UsbManager) context.getSystemService(UsbManager.class));
        // The permitted flag decides whether the manager reports permission for this device.
        usbManager.addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * An NV21 640x480 frame laid out like the base's pictures: corner colour in the top-left
     * quarter, the other colour elsewhere.
     */
    private static byte[] frame(int colour, int corner) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // Fills the top-left 320 by 240 quarter, matching the corner checks at (10, 10) and (600,
        // 400).
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                bitmap.setPixel(x, y, corner);
            }
        }
        return nv21(bitmap);
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by up to 23, because the trip through NV21 subsamples colour and
        // rounds values.
        assertTrue(String.format("%08x near %08x", actual, expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private static <T> T withTimeout(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts a call still running after the timeout, so its thread does
            // not keep running past the test.
            executor.shutdownNow();
        }
    }
}
