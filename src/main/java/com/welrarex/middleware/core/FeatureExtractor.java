/*
 * Wraps the "osnn-lib" native library. Instance methods extract an image feature vector and keep a
 * rounded copy of it. Static methods expose the model name, version, dimensions, result filtering
 * and a stored expiry.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;

import com.welrarex.middleware.callback.FilterListener;

/**
 * 特征提取本地接口
 */
final class FeatureExtractor {

    static {
        // A load failure is only printed, so the class still initialises, and each native method
        // then throws UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("osnn-lib");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public FeatureExtractor() {
    }

    public native int init(String manager_path, int num_thread);

    public native boolean setCropArea(int x, int y,int width, int height);

    public native void test(float[] pixels);

    public native boolean opticalFlow(byte[] pixels);

    public native void resetOpticalFlow();

    private native void uninit();

    native int feature(byte[] pixels, int width, int height);

    native int featureBitmap(Bitmap bitmap);

    native int featureFile(String path);

    native int getPhotoFeature(String file, float[] floats);


    native float[] cache();

    public native boolean savePhoto(String path);

    public native boolean saveWholePhoto(String path);

    public native int getWidth();
    public native int getHeight();
    public native static int version();

    static native String getModelName();
    public static native void resize(String name);

    static native int getDimensions();
    static native String[] filter(String[] skus, String[] ids,float[] distances, int size, int topK);

    protected static native void setExpireTime(String time);

    protected static native void clearExpireTime();

    protected static native String GetExpireTime();

    /**
     * Parses the native expiry string as a long; any failure, including a null string, yields 0,
     * which callers treat as already expired.
     */
    public static long getExpireTime() {
        try {
            return Long.parseLong(GetExpireTime());
        }catch (Exception e){
            return 0;
        }
    }
    static native void setListener(FilterListener cb);


    /**
     * Holds the last successful extraction, or null after an empty result or recycle.
     */
    private float[] cachedFeature;

    /**
     * A nonzero native status leaves cachedFeature untouched, so getCache may still return an
     * earlier image's vector.
     */
    public int getFeature(byte[] pixels, int width, int height) {
        int status = feature(pixels, width, height);
        if (status == 0) {
            float[] cache = cache();
            float sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += cache[i];
            }
            // Only the first five values are checked, and any vector whose first five sum to zero
            // counts as empty; cache() must return at least five entries.
            if (sum != 0) {
                cachedFeature = new float[cache.length];
                for (int i = 0; i < cache.length; i++) {
                    // Rounds to six decimals: 0.12345678 becomes 123456.78, rounds to 123457 and
                    // divides back to 0.123457.
                    cachedFeature[i] = (float) Math.round(cache[i] * 1000000) / 1000000;
                }
            } else {
                cachedFeature = null;
            }
        }
        return status;
    }

    public int getFeature(Bitmap bitmap) {
        int status = featureBitmap(bitmap);
        if (status == 0) {
            float[] cache = cache();
            float sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += cache[i];
            }
            if (sum != 0) {
                cachedFeature = new float[cache.length];
                for (int i = 0; i < cache.length; i++) {
                    cachedFeature[i] = (float) Math.round(cache[i] * 1000000) / 1000000;
                }
            } else {
                cachedFeature = null;
            }
        }
        return status;
    }

    public int getFeature(String path) {
        int status = featureFile(path);
        if (status == 0) {
            float[] cache = cache();
            float sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += cache[i];
            }
            if (sum != 0) {
                cachedFeature = new float[cache.length];
                for (int i = 0; i < cache.length; i++) {
                    cachedFeature[i] = (float) Math.round(cache[i] * 1000000) / 1000000;
                }
            } else {
                cachedFeature = null;
            }
        }
        return status;
    }


    public void recycle() {
        cachedFeature = null;
    }


    /**
     * Returns the held array itself, so a caller's changes alter the cache.
     */
    public float[] getCache() {
        return cachedFeature;
    }

    public void unInit() {
        this.uninit();
    }


}
