/*
 * Runs the library's public calls from an app's side under Robolectric, against a local
 * ProductServer started in a fresh temporary folder. Middleware is initialised with a callback
 * whose only job is to put each onInit code into a queue. The test then reads those codes at two
 * points, after the first device call and after activation. Results are only printed and never
 * asserted, so the test fails only when a call throws.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ProductServer;

/**
 * README's example: an app's side of the calls, run under Robolectric against the server
 * stand-in (which, as a licence server, refuses this device).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        ProductServer server = ProductServer.start(Files.createTempDirectory("server").toFile());
        Context context = RuntimeEnvironment.getApplication();
        // Each onInit code is queued here for the polls below to read. With a capacity of 4, a
        // fifth code arriving before any poll makes add throw IllegalStateException inside the
        // callback.
        BlockingQueue<Integer> inits = new ArrayBlockingQueue<>(4);

        // Every callback except onInit is a no-op, and onModelUpdate always answers 0.
        Middleware middleware = Middleware.initialize(context, "demo-vendor", new MiddlewareEventCallback() {
            public void onInit(int code) { inits.add(code); }
            public void onBeginLoadFeature() { }
            public void onLoadProgressChange(int progress, int type) { }
            public int onModelUpdate(long estimatedTime) { return 0; }
            public void onBatchLearn() { }
            public void onPreLearn(int code) { }
            public void onClearFeature() { }
            public void onUnbindDevice(boolean result, int reason) { }
            public void onUpgradeModel(boolean result, int errCode) { }
            public void onUpdateStoreInfoResult(boolean result) { }
        });
        // The server listens on a port picked at start, so its URL is only known now. It is stored
        // under HttpCall.SERVER_URL before any of the device calls below.
        ConfigStore.putString(HttpCall.SERVER_URL, server.baseUrl());

        // The result is discarded.
        middleware.getDeviceExpireTime();
        // poll waits up to 20 seconds and gives null on timeout, so a printed "null" means no
        // onInit code arrived in that time.
        System.out.println("onInit: " + inits.poll(20, TimeUnit.SECONDS));
        System.out.println("info: " + middleware.getMiddlewareInfo());
        System.out.println("serial: " + middleware.getDeviceSerial());
        Bitmap agent = middleware.getAgentQRCode();
        Bitmap user = middleware.getUserQRCode();
        System.out.println("QR codes: agent " + agent.getWidth() + "x" + agent.getHeight() + ", user " + user.getWidth() + "x" + user.getHeight());

        middleware.activationDevice("ACTIVATION-CODE", "Corner Shop", "Ann", "555-0100");
        // A second poll, for a further onInit code after activation.
        System.out.println("onInit after activation: " + inits.poll(20, TimeUnit.SECONDS));
        System.out.println("store: " + middleware.getStoreInfo());

        // A 320x240 picture filled with one colour is written to the app's cache directory. Its
        // path is what recognizeFile receives.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), "product.png");
        FileUtils.saveBitmap(picture, file.getPath());
        // Arrays.toString prints "null" when recognizeFile returns a null array.
        System.out.println("recognizeFile: " + Arrays.toString(middleware.recognizeFile(file.getPath())));

        middleware.release();
        server.stop();
    }
}
