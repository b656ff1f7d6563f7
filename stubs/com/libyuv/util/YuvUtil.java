// Stand-in for the native libyuv wrapper: plain Java BT.601 (limited range) conversion.
package com.libyuv.util;

import java.nio.ByteBuffer;

public class YuvUtil {
    public static void yuvARGBMacToI420(ByteBuffer rgba, int width, int height, ByteBuffer i420) {
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        int uBase = width * height, vBase = uBase + cw * ch;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                i420.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = cy * 2; y < Math.min(cy * 2 + 2, height); y++) {
                    for (int x = cx * 2; x < Math.min(cx * 2 + 2, width); x++) {
                        int p = (y * width + x) * 4;
                        r += rgba.get(p) & 0xff;
                        g += rgba.get(p + 1) & 0xff;
                        b += rgba.get(p + 2) & 0xff;
                        n++;
                    }
                }
                r = (r + n / 2) / n;
                g = (g + n / 2) / n;
                b = (b + n / 2) / n;
                int i = cy * cw + cx;
                i420.put(uBase + i, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                i420.put(vBase + i, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }

    public static void yuvI420ToRGBA(ByteBuffer y, int strideY, ByteBuffer u, int strideU,
            ByteBuffer v, int strideV, int width, int height, ByteBuffer rgba) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = (y.get(row * strideY + col) & 0xff) - 16;
                int d = (u.get(row / 2 * strideU + col / 2) & 0xff) - 128;
                int e = (v.get(row / 2 * strideV + col / 2) & 0xff) - 128;
                int p = (row * width + col) * 4;
                rgba.put(p, clamp((298 * c + 409 * e + 128) >> 8));
                rgba.put(p + 1, clamp((298 * c - 100 * d - 208 * e + 128) >> 8));
                rgba.put(p + 2, clamp((298 * c + 516 * d + 128) >> 8));
                rgba.put(p + 3, (byte) 255);
            }
        }
    }

    private static byte clamp(int x) {
        return (byte) Math.max(0, Math.min(255, x));
    }
}
