/*
 * Checks how the server's licence answer decides readiness. Each test calls initialize, then
 * getDeviceExpireTime, the app's expiry query, and reads the result from the onInit event. Tests
 * that set an expiry a day ahead with expiryAhead reach the ready state; others see the codes the
 * server's answer produces.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LicenceTest extends MiddlewareTestBase {

    @Test
    public void refusedDeviceIsNotReadyAndRecognisesNothing() throws Exception {
        // No expiry of the test's own is set here, so the outcome rests on the server's answer
        // alone.
        MiddlewareCore core = initialize();
        core.getDeviceExpireTime();
        assertEquals("onInit 1", events.await("onInit"));
        core.activationDevice("CODE-1", "Corner Shop", "Ann", "555");
        // Activating with a code gives the same init code again, and the device stays not ready.
        assertEquals("onInit 1", events.await("onInit"));
        assertFalse(Middleware.isReady());
        // A core that is not ready answers recognition with null, not an empty array.
        assertNull(core.recognizeFile(red("a.png").getPath()));
    }

    @Test
    public void onlyPid03MayRunOfflineWhenTheServerRefuses() throws Exception {
        expiryAhead();
        // With pid 05 instead of the default 03 and no camera, the expiry set above is dropped:
        // the event carries 14 and getExpireTime reads 0.
        Middleware core = initialize("05", false);
        core.getDeviceExpireTime();
        assertEquals("onInit 14", events.await("onInit"));
        assertEquals(0, FeatureExtractor.getExpireTime());
    }

    @Test
    public void engineThatFailedToInitIsMadeAgainOnTheNextCheck() throws Exception {
        // A file stands where the model folder goes, so the model can't be set up.
        Files.write(new File(context.getExternalFilesDir(null), "AI_model").toPath(), new byte[0]);
        expiryAhead();
        MiddlewareCore core = initialize();
        core.getDeviceExpireTime();
        assertEquals("onInit 8", events.await("onInit"));
        core.getDeviceExpireTime();
        // A second query reports 8 again, since the engine is built anew on each check rather than
        // the first failure being kept.
        assertEquals("onInit 8", events.await("onInit"));
    }

    @Test
    public void expiryAheadLoadsTheEngineAndUnbindStopsIt() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(Middleware.isReady());
        MiddlewareInfo info = core.getMiddlewareInfo();
        assertEquals(FeatureExtractor.getExpireTime(), info.getExpireTime());
        assertEquals(core.getDeviceSerial(), info.getDeviceSerial());
        // The feature count is text, "0" with nothing learned.
        assertEquals("0", info.getFeatureCount());

        core.unbind();
        // The server answers unbind with false and 403, yet the middleware is no longer ready
        // afterwards.
        assertEquals("onUnbindDevice false 403", events.await("onUnbindDevice"));
        assertFalse(Middleware.isReady());
    }
}
