// Stand-in for the UVC camera library's USB monitor (obfuscated name b), written for this project:
// a plain device stand-in that reports the devices Android's UsbManager lists and connects the
// one asked for.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class b {
    private final UsbManager usbManager;
    private final f listener;
    private final List<g> connected = new ArrayList<>();
    private boolean monitoring;

    public b(Context context, f listener) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    /**
     * Starts monitoring: every attached device is reported to the listener.
     */
    public void Osnn() {
        monitoring = true;
        if (usbManager == null) {
            return;
        }
        for (UsbDevice device : new ArrayList<>(usbManager.getDeviceList().values())) {
            listener.OSnn(device);
        }
    }

    /**
     * Opens the device: connected when the app holds its permission, cancelled otherwise.
     */
    public void osNN(UsbDevice device) {
        if (!monitoring || usbManager == null || !usbManager.hasPermission(device)) {
            listener.OSNN(device);
            return;
        }
        g ctrlBlock = new g(device);
        connected.add(ctrlBlock);
        listener.OSNN(device, ctrlBlock, true);
    }

    /**
     * Stops monitoring.
     */
    public void oSNN() {
        monitoring = false;
    }

    /**
     * Closes every connected device, reporting each as disconnected.
     */
    public void OSNN() {
        for (g ctrlBlock : connected) {
            ctrlBlock.closed = true;
            listener.OSNN(ctrlBlock.device, ctrlBlock);
        }
        connected.clear();
    }

    /**
     * Device events.
     */
    public interface f {
        void OSnn(UsbDevice device);

        void OSNn(UsbDevice device);

        void OSNN(UsbDevice device);

        void OSNN(UsbDevice device, g ctrlBlock, boolean createNew);

        void OSNN(UsbDevice device, g ctrlBlock);
    }

    /**
     * An open connection to one device.
     */
    public static class g {
        private final UsbDevice device;
        boolean closed;

        g(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice osNN() {
            return device;
        }
    }
}
