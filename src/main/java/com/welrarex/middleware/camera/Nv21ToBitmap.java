/*
 * Turns one NV21 frame into an ARGB_8888 bitmap by converting each pixel with integer arithmetic.
 * It then either returns that bitmap or copies it into a bitmap the caller supplies. The context
 * passed to the constructor is not kept.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Converts NV21 camera frames to ARGB_8888 bitmaps.
 */
public class Nv21ToBitmap {

    public Nv21ToBitmap(Context context) {
    }

    /**
     * Converts the frame into target (scaled to its size), or into a new bitmap when target is
     * null. Null when there is no whole frame.
     */
    public Bitmap convert(byte[] nv21, int width, int height, Bitmap target) {
        // NV21 needs width*height luma bytes plus half as many interleaved chroma bytes, so a 4x2
        // frame needs 8 + 4 = 12 bytes; a shorter array returns null.
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows, so row y uses chroma row y/2; at width 4, y =
            // 3 starts at frameSize + 4.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                // Clearing the low bit makes columns 2k and 2k+1 share one pair, which holds V
                // first and U second.
                int uv = uvRow + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // The coefficients are scaled by 1024 and the >> 10 scales back; clamp keeps each
                // channel in 0..255.
                int c = 1192 * luma;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (target == null) {
            return frame;
        }
        // A mutable target of the same size takes the pixels directly; any other target gets the
        // frame drawn stretched to fill it.
        if (target.getWidth() == width && target.getHeight() == height && target.isMutable()) {
            target.setPixels(argb, 0, width, 0, 0, width, height);
        } else {
            new Canvas(target).drawBitmap(frame, null, new Rect(0, 0, target.getWidth(), target.getHeight()), null);
        }
        // The temporary frame is recycled in both branches because its pixels now live in target.
        frame.recycle();
        return target;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
