// Stand-in for the UVC camera driver's button callback (a device: plain stand-in).
package com.serenegiant.usb;

public interface IButtonCallback {
    void onButton(int button, int state);
}
