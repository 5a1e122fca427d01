/*
 * Decodes the agent and user QR codes with ZXing and checks that both carry the device serial.
 * decode requires a 400 by 400 bitmap, copies its pixels into an ARGB array and reads them through
 * a luminance source and a hybrid binarizer.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QrCodeTest extends MiddlewareTestBase {

    @Test
    public void agentAndUserCodesCarryTheDeviceSerial() throws Exception {
        // initialize alone is enough: the serial and both codes are available before any expiry
        // query.
        MiddlewareCore core = initialize();
        String serial = core.getDeviceSerial();
        assertEquals("https://ucp.example/H5/#/activate?device_id=" + serial + "&softType=03", decode(core.getAgentQRCode()));
        assertEquals("https://ucp.example/H5/#/nonLogin?device_id=" + serial, decode(core.getUserQRCode()));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // QRCodeReader throws when it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText();
    }
}
