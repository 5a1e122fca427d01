/*
 * Checks that features can be rebuilt from stored pictures and reloaded without losing skus, the
 * fast-learn list or recognition. It also covers a start whose model file is missing: that start
 * waits for configureModel before it loads the earlier learned features.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BatchLearnTest extends MiddlewareTestBase {

    @Test
    public void featuresAreRebuiltFromStoredPicturesAndReloaded() throws Exception {
        MiddlewareCore core = startReady();
        core.learnPicture("A", red("a.png"), false);
        core.learnPicture("B", blue("b.png"), true);

        // Each batch learn reports onBatchLearn when it finishes, and the assertions wait for that
        // event.
        core.batchLearn();
        assertEquals("onBatchLearn", events.await("onBatchLearn"));
        assertEquals("A", core.recognizeFile(red("a2.png").getPath())[0]);

        core.batchLearnByPicture();
        assertEquals("onBatchLearn", events.await("onBatchLearn"));
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
        assertEquals(Collections.singletonList("B"), core.getFastLearnList());
        assertEquals("B", core.recognizeFile(blue("b2.png").getPath())[0]);

        // The checks come after awaitCoreIdle, not straight after reloadFeature's true answer.
        assertTrue(core.reloadFeature());
        awaitCoreIdle();
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
        assertEquals("A", core.recognizeFile(red("a3.png").getPath())[0]);
    }

    @Test
    public void aDeferredModelChoiceLoadsFeaturesOnConfigureModel() throws Exception {
        MiddlewareCore core = startReady();
        core.learnPicture("A", red("a.png"), false);
        core.release();
        // The model file is gone, so the host is asked and defers.
        for (File model : new File(context.getExternalFilesDir(null), "AI_model").listFiles()) {
            model.delete();
        }
        events.modelUpdateAnswer = 2;
        core = initialize();
        // onModelUpdate is awaited only after getDeviceExpireTime has been called on the new core.
        core.getDeviceExpireTime();
        assertTrue(events.await("onModelUpdate").startsWith("onModelUpdate 300"));
        // The middleware is not ready until configureModel is called.
        assertFalse(Middleware.isReady());

        core.configureModel(true);
        assertEquals("onInit 0", events.await("onInit"));
        // A, learned before the release, is still recognised after the deferred load.
        assertEquals("A", core.recognizeFile(red("a2.png").getPath())[0]);
    }
}
