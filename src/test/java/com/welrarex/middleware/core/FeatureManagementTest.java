/*
 * Drives feature management through a started core. It learns pictures and bitmaps, lists skus and
 * their features, revokes, renames and deletes single features, fast-learned skus or the whole
 * store, and checks what recognition returns afterwards. Each test starts behind the licence check
 * through startReady and learns red or blue test pictures, whose different colours let recognition
 * tell the skus apart. Deletes run on the core thread, and clearFeature reports through an event,
 * so tests wait with awaitCoreIdle or for that event before checking. One test writes the ini file
 * that sets the per-sku caps and restores the static CoreConfig values afterwards.
 */
package com.welrarex.middleware.core;

import android.graphics.BitmapFactory;

import com.welrarex.middleware.Middleware;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FeatureManagementTest extends MiddlewareTestBase {

    @Test
    public void learnedFeaturesAreListedAndSurviveARestart() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(core.learnPicture("A", red("a.png"), false));
        // The last argument true marks B as fast-learned, which the checks below see as isFast, a
        // TRUE entry in the distinct map and B alone in getFastLearnList.
        assertTrue(core.learnBitmap("B", BitmapFactory.decodeFile(blue("b.png").getPath()), true));
        // A missing path and a file that is not a picture are refused and add no sku.
        File notes = new File(work, "notes.png");
        Files.write(notes.toPath(), "not a picture".getBytes());
        assertFalse(core.learnPicture("GHOST", new File(work, "none.png"), false));
        assertFalse(core.learnPicture("NOTES", notes, false));
        // Even though learning the file failed, a ready core answers with an empty array rather
        // than null.
        assertEquals(0, core.recognizeFile(notes.getPath()).length);

        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
        List<FeatureInfo> features = core.getSkuFeature("B");
        assertEquals(1, features.size());
        assertTrue(features.get(0).isFast);
        assertTrue(new File(features.get(0).file).isFile());
        Map<String, Boolean> distinct = core.getDistinctMap();
        // The distinct map is keyed by the feature file's name, not its full path, so the lookup
        // strips the folder first.
        assertEquals(Boolean.TRUE, distinct.get(new File(features.get(0).file).getName()));
        assertEquals(Boolean.FALSE, distinct.get(new File(core.getSkuFeature("A").get(0).file).getName()));
        assertEquals(Collections.singletonList("B"), core.getFastLearnList());

        core.release();
        // Cleared so the progress check below sees only the events of the second start.
        events.loadProgress.clear();
        core = startReady();
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
        // Reading the stored features fills the first half of the load, indexing them the rest.
        assertTrue(events.loadProgress.containsAll(Arrays.asList("onLoadProgressChange 50 0", "onLoadProgressChange 100 0")));
        // A fresh red picture matching A after the restart shows that the stored features were
        // indexed again, not just listed.
        assertEquals("A", core.recognizeFile(red("a2.png").getPath())[0]);
    }

    @Test
    public void revokeReviseAndDeleteChangeWhatIsRecognised() throws Exception {
        MiddlewareCore core = startReady();
        core.learnPicture("A", red("a1.png"), false);
        core.learnPicture("A", red("a2.png"), false);
        core.learnPicture("B", blue("b.png"), true);

        // A has two features here, and revoke drops one of them, leaving one; B, learned once with
        // fast set, can't be revoked.
        assertTrue(core.revoke("A"));
        assertEquals(1, core.getSkuFeature("A").size());
        assertFalse(core.revoke("B"));

        // Renaming onto an sku that already exists is refused; renaming A to the unused C moves
        // its features, so red pictures now give C.
        assertFalse(core.reviseSku("B", "A"));
        assertTrue(core.reviseSku("C", "A"));
        assertEquals(new HashSet<>(Arrays.asList("B", "C")), core.getSkuList());
        assertEquals("C", core.recognizeFile(red("a3.png").getPath())[0]);

        core.delete("C");
        // delete runs on the core thread, so the checks wait until it has finished.
        awaitCoreIdle();
        assertFalse(core.getSkuList().contains("C"));
        assertTrue(core.getSkuFeature("C").isEmpty());
        // With C gone, a red picture still yields a result: the only sku left, B.
        assertEquals("B", core.recognizeFile(red("a4.png").getPath())[0]);

        core.complete();
        assertFalse(core.saveRecognizedPicture(new File(work, "none.png").getPath()));
    }

    @Test
    public void aFeatureDroppedPastTheCapTakesItsPictureAlong() throws Exception {
        // At most two features and two pictures a product.
        int featureMax = CoreConfig.dynamicFeatureMax;
        int pictureMax = CoreConfig.dynamicPicMax;
        // Written before startReady so the core reads caps of two features and two pictures at
        // start-up.
        Files.write(new File(context.getExternalFilesDir(null), "osai_configure.ini").toPath(),
                "feature_dynamic = 2\nlocal_dynamic_sku_picture = 2\n".getBytes());
        try {
            MiddlewareCore core = startReady();
            // All eleven learns succeed past the cap, because older features are dropped rather
            // than new ones refused.
            for (int i = 0; i < 11; i++) {
                assertTrue(core.learnPicture("A", red("a" + i + ".png"), false));
            }
            Set<String> kept = new HashSet<>();
            for (FeatureInfo feature : core.getSkuFeature("A")) {
                kept.add(feature.file);
            }
            // Each backup picture must be the file of a kept feature, so a dropped feature left no
            // picture behind.
            for (File picture : new File(context.getExternalFilesDir("AI_Pic_Backup"), "A").listFiles()) {
                assertTrue(picture.getPath(), kept.contains(picture.getPath()));
            }
        } finally {
            // The caps are static: the next test starts with the ones found here.
            CoreConfig.dynamicFeatureMax = featureMax;
            CoreConfig.dynamicPicMax = pictureMax;
        }
    }

    @Test
    public void fastLearnedFeaturesAndTheWholeStoreCanBeRemoved() throws Exception {
        MiddlewareCore core = startReady();
        core.learnPicture("A", red("a.png"), false);
        core.learnPicture("B", blue("b1.png"), true);
        core.learnPicture("B", blue("b2.png"), true);

        FeatureInfo first = core.getSkuFeature("B").get(0);
        // deleteFeature removes the feature from the sku and deletes its picture file from disk.
        core.deleteFeature(first);
        assertEquals(1, core.getSkuFeature("B").size());
        assertFalse(new File(first.file).exists());

        // deleteFastLearn removes B as a whole, not only its fast list entry, leaving A as the
        // only sku.
        core.deleteFastLearn("B");
        assertTrue(core.getFastLearnList().isEmpty());
        assertEquals(Collections.singleton("A"), core.getSkuList());

        core.clearFeature();
        // clearFeature reports through onClearFeature, so the checks wait for that event first.
        assertEquals("onClearFeature", events.await("onClearFeature"));
        assertTrue(core.getSkuList().isEmpty());
        assertTrue(core.getSkuFeature("A").isEmpty());
        assertEquals(0, core.recognizeFile(red("a2.png").getPath()).length);
        // Clearing the store leaves the middleware ready.
        assertTrue(Middleware.isReady());
    }
}
