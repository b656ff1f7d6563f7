// Stand-in for the UVC camera driver's camera (a device: plain stand-in): previews a mid-grey picture.
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_RGBX = 3;

    private final int width, height;
    private IFrameCallback frameCallback;
    private volatile Thread preview;

    public UVCCamera(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int open(USBMonitor.UsbControlBlock ctrlBlock) {
        return 0;
    }

    public void setPreviewSize(int w, int h, int format) {
        if (w != width || h != height) throw new IllegalArgumentException("unsupported size " + w + "x" + h);
    }

    /**
     * The surface is ignored, so nothing is drawn on it. The driver's camera renders its preview
     * onto the surface given.
     */
    public void setPreviewDisplay(Surface surface) {
    }

    /**
     * pixelFormat is ignored, and frames are always four bytes per pixel, where the driver
     * converts each frame to the format asked for.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public void setStatusCallback(IStatusCallback callback) {
    }

    public void setButtonCallback(IButtonCallback callback) {
    }

    public synchronized void startPreview() {
        if (preview != null) return;
        Thread t = new Thread(() -> {
            ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4);
            for (int i = 0; i < width * height; i++) frame.putInt(0x808080FF);
            while (preview == Thread.currentThread()) {
                IFrameCallback cb = frameCallback;
                frame.clear();
                if (cb != null) cb.onFrame(frame);
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVCCamera-preview");
        t.setDaemon(true);
        preview = t;
        t.start();
    }

    public synchronized void stopPreview() {
        Thread t = preview;
        preview = null;
        if (t != null) t.interrupt();
    }

    public void close() {
        stopPreview();
    }

    public void destroy() {
        stopPreview();
    }
}
