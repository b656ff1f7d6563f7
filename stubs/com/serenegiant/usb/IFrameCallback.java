// Stand-in for the UVC camera driver's frame callback (a device: plain stand-in).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
