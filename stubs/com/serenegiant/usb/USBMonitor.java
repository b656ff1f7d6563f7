// Stand-in for the UVC camera driver's USB monitor (a device: plain stand-in): connects a device on request.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class USBMonitor {
    private final OnDeviceConnectListener listener;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    // The caller has already checked the system permission, so the device connects at once.
    public void requestPermission(UsbDevice device) {
        listener.onConnect(device, new UsbControlBlock(this, device), true);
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
