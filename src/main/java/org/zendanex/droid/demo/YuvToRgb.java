/*
 * Takes YUV_420_888 frames from a RenderScript input allocation whose surface a camera draws into,
 * and converts accepted frames to RGBA with the YUV-to-RGB intrinsic. A time check keeps at most
 * one frame per interval. The result is copied into an int array, one packed RGBA pixel per int,
 * and sent to the output surface when one is set.
 */
package org.zendanex.droid.demo;

import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

/**
 * Converts YUV camera frames drawn into {@link #getInputSurface()} to RGBA, at most frameRate
 * times a second, into {@link #getOutputBuffer()} and the output surface when one is set.
 */
public class YuvToRgb implements Allocation.OnBufferAvailableListener {
    private final Allocation input, output;
    private final ScriptIntrinsicYuvToRGB script;
    private final int[] outBuffer;
    private final long frameIntervalMs;
    private long lastFrameMs;
    private boolean hasOutputSurface;

    public YuvToRgb(RenderScript rs, Size size, int frameRate) {
        int w = size.getWidth(), h = size.getHeight();
        Type yuvType = new Type.Builder(rs, Element.YUV(rs)).setX(w).setY(h)
                .setYuvFormat(ImageFormat.YUV_420_888).create();
        // USAGE_IO_INPUT gives the allocation a surface to draw into, and the listener is called
        // as each buffer lands.
        input = Allocation.createTyped(rs, yuvType, Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        input.setOnBufferAvailableListener(this);
        output = Allocation.createTyped(rs, Type.createXY(rs, Element.RGBA_8888(rs), w, h),
                Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);
        script = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(rs));
        // One int per pixel: a 640 by 360 frame takes 230400 ints.
        outBuffer = new int[w * h];
        // frameRate must be positive; at 30 the interval is 1000 / 30 = 33 ms.
        frameIntervalMs = 1000 / frameRate;
    }

    public Surface getInputSurface() {
        return input.getSurface();
    }

    public void setOutputSurface(Surface surface) {
        output.setSurface(surface);
        hasOutputSurface = surface != null;
    }

    public int[] getOutputBuffer() {
        return outBuffer;
    }

    @Override
    public void onBufferAvailable(Allocation a) {
        // Every buffer is received, even one then skipped, so input always holds the newest frame.
        input.ioReceive();
        long now = System.currentTimeMillis();
        if (now - lastFrameMs < frameIntervalMs) return;
        lastFrameMs = now;
        script.setInput(input);
        script.forEach(output);
        // copyTo(int[]) rejects the 8-bit RGBA element; the unchecked copy takes the pixels as ints.
        output.copy1DRangeToUnchecked(0, outBuffer.length, outBuffer);
        // ioSend runs only when a surface has been set.
        if (hasOutputSurface) output.ioSend();
    }
}
