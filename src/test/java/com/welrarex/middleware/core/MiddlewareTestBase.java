package com.welrarex.middleware.core;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ProductServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Starts the server stand-in, and the middleware as an app would: Middleware.initialize, then the
 * expiry query. Tests of the engine begin behind the licence check with their own
 * FeatureExtractor.setExpireTime call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MiddlewareTestBase {
    protected Application context;
    protected ProductServer server;
    protected File work;
    protected final Events events = new Events();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        work = Files.createTempDirectory("mw-test").toFile();
        server = ProductServer.start(new File(work, "server"));
    }

    @After
    public void stopAll() throws InterruptedException {
        // Work queued on the core thread (an update's upload, a delete) ends before teardown.
        awaitCoreIdle();
        if (Middleware.getInstance() != null) {
            Middleware.getInstance().release();
        }
        CameraManager.getInstance().release();
        // The singletons hold the previous test's context; a real app has only one.
        if (FeatureDatabase.getInstance() != null) {
            FeatureDatabase.getInstance().close();
        }
        ReflectionHelpers.setStaticField(FeatureDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(ModelManager.class, "instance", null);
        // The dropped ModelManager's download callback would otherwise outlive it in DownloadManager.
        ReflectionHelpers.<List<?>>getField(DownloadManager.getInstance(), "callbacks").clear();
        FeatureExtractor.clearExpireTime();
        server.stop();
        FileUtils.deleteRecursively(work);
    }

    /**
     * Waits until the work queued so far on the core thread has run.
     */
    protected static void awaitCoreIdle() throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        ThreadPoolExecutorUtils.executeOnCore(idle::countDown);
        idle.await(20, TimeUnit.SECONDS);
    }

    /**
     * Initialises with the event recorder and points the server setting at the stand-in.
     */
    protected MiddlewareCore initialize() {
        return initialize("03", true);
    }

    protected MiddlewareCore initialize(String pid, boolean openCamera) {
        MiddlewareCore core = (MiddlewareCore) Middleware.initialize(context, "vid", null, pid, 40064, openCamera, events);
        ConfigStore.putString(HttpCall.SERVER_URL, server.baseUrl());
        return core;
    }

    /**
     * The test's own licence expiry, a day ahead.
     */
    protected static void expiryAhead() {
        FeatureExtractor.setExpireTime(String.valueOf(System.currentTimeMillis() + 86400000L));
    }

    /**
     * Begins behind the licence check: the test's own expiry, then the app's expiry query.
     */
    protected MiddlewareCore startReady() throws InterruptedException {
        expiryAhead();
        MiddlewareCore core = initialize();
        core.getDeviceExpireTime();
        assertEquals("onInit 0", events.await("onInit"));
        return core;
    }

    /**
     * A 320x240 picture in colour, with its top-left quarter in corner.
     */
    protected File picture(String name, int colour, int corner) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                bitmap.setPixel(x, y, corner);
            }
        }
        assertNotNull(bitmap);
        return save(name, bitmap);
    }

    /**
     * The bitmap saved as a picture file in the test's folder.
     */
    protected File save(String name, Bitmap bitmap) {
        File file = new File(work, name);
        FileUtils.saveBitmap(bitmap, file.getPath());
        return file;
    }

    protected File red(String name) throws Exception {
        return picture(name, Color.RED, Color.YELLOW);
    }

    protected File blue(String name) throws Exception {
        return picture(name, Color.BLUE, Color.WHITE);
    }

    /**
     * The bitmap as an NV21 camera frame (BT.601).
     */
    protected static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = w * h + (y >> 1) * w + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /**
     * Records each event as text ("onInit 0") so tests can wait for them in order.
     */
    public static class Events implements MiddlewareEventCallback {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        public final List<String> loadProgress = new CopyOnWriteArrayList<>();
        public volatile int modelUpdateAnswer = 0;

        /**
         * The next event starting with prefix; earlier other events are skipped. Null after 20 s.
         */
        public String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            String event;
            while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            return null;
        }

        @Override
        public void onInit(int code) {
            queue.add("onInit " + code);
        }

        @Override
        public void onBeginLoadFeature() {
            queue.add("onBeginLoadFeature");
        }

        @Override
        public void onLoadProgressChange(int progress, int type) {
            queue.add("onLoadProgressChange " + progress + " " + type);
            loadProgress.add("onLoadProgressChange " + progress + " " + type);
        }

        @Override
        public int onModelUpdate(long estimatedTime) {
            queue.add("onModelUpdate " + estimatedTime);
            return modelUpdateAnswer;
        }

        @Override
        public void onBatchLearn() {
            queue.add("onBatchLearn");
        }

        @Override
        public void onPreLearn(int code) {
            queue.add("onPreLearn " + code);
        }

        @Override
        public void onClearFeature() {
            queue.add("onClearFeature");
        }

        @Override
        public void onUnbindDevice(boolean result, int reason) {
            queue.add("onUnbindDevice " + result + " " + reason);
        }

        @Override
        public void onUpgradeModel(boolean result, int errCode) {
            queue.add("onUpgradeModel " + result + " " + errCode);
        }

        @Override
        public void onUpdateStoreInfoResult(boolean result) {
            queue.add("onUpdateStoreInfoResult " + result);
        }
    }
}
