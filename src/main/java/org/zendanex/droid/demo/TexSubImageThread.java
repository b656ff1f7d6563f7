/*
 * Loop thread that walks every room consumer's VideoTread and the cast's, copying each new RGBA
 * picture into its GL texture with glTexSubImage2D, until interrupted.
 */
package org.zendanex.droid.demo;

import android.opengl.GLES30;

import org.zendanex.droid.demo.rtc.TouPing;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.RoomMessageHandler;
import org.zendanex.droid.lib.UrlFactory;

/**
 * Uploads the received pictures (the room's consumers and the cast) into their Unity textures.
 */
public class TexSubImageThread extends Thread {
    @Override
    public void run() {
        while (true) {
            RoomClient client = unitytojava._instance == null ? null : unitytojava._instance.mRoomClient;
            if (client != null) {
                for (RoomMessageHandler.ConsumerHolder holder : client.mConsumers.values()) {
                    if (holder._VideoManager != null) upload(holder._VideoManager._VideoTread);
                }
            }
            if (TouPing.cst != null) upload(TouPing.cst._VideoTread);
            try {
                // Sleeps 1000 / FPS ms, for example 33 ms at 30; an FPS of 0 or less counts as 1,
                // giving one pass a second.
                Thread.sleep(1000 / Math.max(UrlFactory.FPS, 1));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    static void upload(VideoTread tread) {
        // The unlocked check skips threads with nothing new; the copy holds the tread's own lock,
        // the one VideoTread holds while writing rgba, so a picture is not rewritten mid-copy.
        if (tread == null || tread.isClose || !tread.isUpdate) return;
        synchronized (tread) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tread.textureID);
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, tread.width, tread.height, GLES30.GL_RGBA,
                    GLES30.GL_UNSIGNED_BYTE, tread.rgba);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            // Cleared so the same picture is not uploaded again until VideoTread sets it.
            tread.isUpdate = false;
        }
    }
}
