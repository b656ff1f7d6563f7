// Stand-in for the UVC camera driver's USB monitor (a device: plain stand-in): while registered, connects a
// device on request; otherwise the request is cancelled.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class USBMonitor {
    private final OnDeviceConnectListener listener;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    public void register() {
        registered = true;
    }

    public void destroy() {
        registered = false;
    }

    // The caller has already checked the system permission, so a registered monitor connects the device at once.
    public void requestPermission(UsbDevice device) {
        if (registered) {
            listener.onConnect(device, new UsbControlBlock(this, device), true);
        } else {
            listener.onCancel(device);
        }
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    public static class UsbControlBlock {
        final USBMonitor monitor;
        final UsbDevice device;

        UsbControlBlock(USBMonitor monitor, UsbDevice device) {
            this.monitor = monitor;
            this.device = device;
        }
    }
}
