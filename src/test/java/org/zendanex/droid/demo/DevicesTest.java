/*
 * Checks the room bridge's device handling on Robolectric shadows: speaker and call volume, a
 * phone camera registered with the shadow CameraManager, and a USB camera registered with the
 * shadow UsbManager. Camera frames are handed over through static fields of unitytojava, such as
 * cameraByte and isUpdate. The tests expect a new frame only after addCameraLocal registers a
 * texture and requestJavaRendering for it consumes the current one. Static state is released or
 * cleared by hand between tests.
 */
package org.zendanex.droid.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zendanex.droid.demo.rtc.unitytojava;

public class DevicesTest extends UnityHost {
    @After
    public void stopUsbPreview() {
        // releaseCamera is private, so it is called by reflection. _instance is static and
        // outlives a single test.
        if (unitytojava._instance != null) ReflectionHelpers.callInstanceMethod(unitytojava._instance, "releaseCamera");
    }

    private unitytojava withBackCamera() {
        // Cleared because it is static and keeps its value between tests.
        unitytojava._conversionScript = null;
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Camera id "0" is registered as back-facing before room() creates the bridge.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
        return room();
    }

    private UsbDevice attachUsbCamera(boolean permitted) {
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x46d, 0x825, 239, 2, 1, "Logitech", "Webcam", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Default());
        // permitted decides whether the shadow reports USB permission as already granted.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, permitted);
        return d;
    }

    @Test
    public void speakerAndVolume() {
        unitytojava room = room();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        room.openSpeaker(true);
        assertTrue(audio.isSpeakerphoneOn());
        room.closeSpeaker(true);
        assertFalse(audio.isSpeakerphoneOn());
        // The level goes to the voice-call stream.
        room.setVolume(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void phoneCameraFeedsLocalTexture() {
        unitytojava room = withBackCamera();
        room.startCamera();
        // Opening the camera reports back through callbacks, so idle lets them run before the
        // checks.
        idle();
        assertTrue(room.isCamera);
        assertNotNull(ReflectionHelpers.getField(room, "_cameraDevice"));

        TextureThread unityRender = new TextureThread();
        // isUpdate stays true while no texture is registered. After addCameraLocal(7), a render
        // for texture 7 consumes the frame and clears the flag.
        unitytojava.isUpdate = true;
        unityRender.requestJavaRendering(7, 7);
        assertTrue(unitytojava.isUpdate);
        room.addCameraLocal(7);
        unityRender.requestJavaRendering(7, 7);
        assertFalse(unitytojava.isUpdate);

        room.stopCamera();
        assertFalse(room.isCamera);
        assertNull(unitytojava._conversionScript);
    }

    @Test
    public void phoneCameraNeedsPermission() {
        unitytojava room = room();
        // This first call runs with no camera registered.
        room.startCamera();
        assertFalse(room.isCamera);
        withBackCamera();
        // A camera now exists but CAMERA is denied, so no device may be opened.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        room.startCamera();
        idle();
        assertFalse(room.isCamera);
        assertNull(ReflectionHelpers.getField(room, "_cameraDevice"));
    }

    @Test
    public void usbCameraFramesWaitForUnity() throws Exception {
        unitytojava room = room();
        // 32 and 16 set the room video size, so each RGBA camera frame is 32 × 16 × 4 = 2048
        // bytes.
        room.SetConfig("r1", "pw", false, false, false, false, 32, 16, 30);
        attachUsbCamera(true);
        room.openUsbDevice();
        await(() -> unitytojava.isUpdate);
        assertTrue(room.isCamera);
        byte[] first = unitytojava.cameraByte;
        assertEquals(32 * 16 * 4, first.length);

        // While nothing consumes the frame, the same array stays in place for at least 100 ms.
        Thread.sleep(100);
        assertSame(first, unitytojava.cameraByte);
        room.addCameraLocal(7);
        new TextureThread().requestJavaRendering(7, 7);
        // After the render, a different array arrives and isUpdate is set again.
        await(() -> unitytojava.isUpdate && unitytojava.cameraByte != first);
    }

    @Test
    public void refusedUsbCameraOpensNothing() {
        unitytojava room = room();
        UsbDevice d = attachUsbCamera(false);
        room.openUsbDevice();
        // This broadcast carries the answer to the permission request. The bridge shows a toast
        // and opens nothing.
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false).putExtra(UsbManager.EXTRA_DEVICE, d));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission denied for device"));
        assertFalse(room.isCamera);
        assertNull(unitytojava.cameraByte);
    }
}
