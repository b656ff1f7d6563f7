package org.zendanex.droid.demo;

import com.libyuv.util.YuvUtil;

import org.webrtc.VideoFrame;
import org.zendanex.droid.lib.UrlFactory;

import java.nio.ByteBuffer;

/**
 * One received video: keeps the newest frame and, fps times a second, turns it into RGBA pixels
 * for the Unity texture textureID. TexSubImageThread uploads them and clears isUpdate.
 */
public class VideoTread extends Thread {
    public String peerID;
    public int textureID;
    public int fps = UrlFactory.FPS;
    public boolean isClose;
    public boolean isBlack;

    // The newest RGBA picture, ready for upload while isUpdate is set.
    public ByteBuffer rgba;
    public int width;
    public int height;
    public boolean isUpdate;

    private VideoFrame frame;

    public synchronized void onFrame(VideoFrame videoFrame) {
        // Holds one reference to the newest frame only. An older frame not yet converted is
        // released, so frames skipped between passes are never converted.
        videoFrame.retain();
        if (frame != null) frame.release();
        frame = videoFrame;
    }

    /** Sizes the picture for the frame held, before start(). */
    public synchronized void init() {
        // Sizes rgba before start(), so the first pass has a buffer to fill.
        if (frame != null) resize(frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
    }

    private void resize(int w, int h) {
        // Reallocates only when the size changes. For example, 640 by 360 takes 640 * 360 * 4 =
        // 921,600 bytes.
        if (rgba == null || width != w || height != h) {
            width = w;
            height = h;
            rgba = ByteBuffer.allocateDirect(w * h * 4);
        }
    }

    /**
     * Hands the frame over and clears it, so the run loop now owns the reference and must release
     * it.
     */
    private synchronized VideoFrame take() {
        VideoFrame f = frame;
        frame = null;
        return f;
    }

    @Override
    public void run() {
        while (!isClose) {
            VideoFrame f = take();
            if (f != null) {
                // Converted outside the lock, so onFrame is not held up by the conversion.
                VideoFrame.I420Buffer i420 = f.getBuffer().toI420();
                synchronized (this) {
                    resize(i420.getWidth(), i420.getHeight());
                    if (isBlack) {
                        // ByteBuffer is big-endian by default, so 0x000000FF writes the bytes 00
                        // 00 00 FF: red, green and blue are 0 and alpha is 255, which gives opaque
                        // black.
                        for (int i = 0; i < width * height; i++) rgba.putInt(i * 4, 0x000000FF);
                    } else {
                        YuvUtil.yuvI420ToRGBA(i420.getDataY(), i420.getStrideY(), i420.getDataU(), i420.getStrideU(),
                                i420.getDataV(), i420.getStrideV(), width, height, rgba);
                    }
                    isUpdate = true;
                }
                i420.release();
                f.release();
            }
            try {
                // With fps 30 each pass sleeps 33 ms; an fps of 0 or less counts as 1.
                Thread.sleep(1000 / Math.max(fps, 1));
            } catch (InterruptedException e) {
                break;
            }
        }
        // A frame handed in after the last pass is released here, so none is left retained.
        VideoFrame f = take();
        if (f != null) f.release();
    }
}
