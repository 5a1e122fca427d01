// Stand-in for the UVC camera library's USB monitor, written for this project:
// a plain device stand-in that reports the devices Android's UsbManager lists and connects the
// one asked for.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final List<UsbControlBlock> connected = new ArrayList<>();
    private boolean monitoring;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    /**
     * Starts monitoring: every attached device is reported to the listener.
     */
    public void register() {
        monitoring = true;
        if (usbManager == null) {
            return;
        }
        for (UsbDevice device : new ArrayList<>(usbManager.getDeviceList().values())) {
            listener.onAttach(device);
        }
    }

    /**
     * Opens the device: connected when the app holds its permission, cancelled otherwise.
     */
    public void requestPermission(UsbDevice device) {
        if (!monitoring || usbManager == null || !usbManager.hasPermission(device)) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock ctrlBlock = new UsbControlBlock(device);
        connected.add(ctrlBlock);
        listener.onConnect(device, ctrlBlock, true);
    }

    /**
     * Stops monitoring.
     */
    public void unregister() {
        monitoring = false;
    }

    /**
     * Closes every connected device, reporting each as disconnected.
     */
    public void destroy() {
        for (UsbControlBlock ctrlBlock : connected) {
            ctrlBlock.closed = true;
            listener.onDisconnect(ctrlBlock.device, ctrlBlock);
        }
        connected.clear();
    }

    /**
     * Device events.
     */
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onCancel(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
    }

    /**
     * An open connection to one device.
     */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        boolean closed;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }
}
