/*
 * Reads hardware identifiers of this machine (the Bluetooth and wlan0 MAC addresses), compares a
 * licence expiry against the clock, and finds an attached USB device by its ids. The address and
 * USB lookups return null rather than throwing when the hardware or service is absent.
 */
package com.welrarex.middleware.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.welrarex.middleware.log.LogcatManager;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Identifiers and devices of this machine.
 */
public class DeviceInfo {

    /**
     * Null when there is no Bluetooth adapter or its address may not be read.
     */
    public static String getBluetoothMac(Context context) {
        // SecurityException, thrown when the address may not be read, is a RuntimeException and
        // lands in the catch below.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The wlan0 hardware address as "aa:bb:...", or null when there is none.
     */
    public static String getWlan0Mac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A colon goes before every byte except the first.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // %02x prints a negative byte as unsigned, so the bytes 0x00, 0x1A and 0xFF give
                // "00:1a:ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * True while the licence's expiry time lies ahead.
     */
    public static boolean hasValidActivation(Context context, long expireTime) {
        // The comparison is strict: an expiry equal to the current millisecond counts as expired.
        return expireTime > System.currentTimeMillis();
    }

    public static void handleLongSerial(String packageName) {
        LogcatManager.printLogcat("%s: device serial is 26 characters or longer", packageName);
    }

    public static UsbDevice findUsbDevice(Context context, int productId, int vendorId) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        // Returns the first device matching both ids; the parameters come in the order product id,
        // then vendor id.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                return device;
            }
        }
        return null;
    }
}
