/*
 * Checks that confirming a recognition with update learns the query picture as a new feature,
 * counts the recognition as correct and, with data collection on, stores the query as a
 * collection. Collection is switched on through a device result handed to ModelManager, and the
 * update's work runs on the core thread, so the checks wait for it to finish.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.bean.OsDeviceResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import android.os.Environment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateTest extends MiddlewareTestBase {

    @Test
    public void confirmedResultIsLearnedCountedAndCollected() throws Exception {
        MiddlewareCore core = startReady();
        OsDeviceResult collect = new OsDeviceResult();
        collect.data.data_collection = "1";
        ModelManager.getInstance().applyDeviceResult(collect);
        // Gives external storage 100 blocks, 50 free and 50 available, ahead of the collection
        // being written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        core.learnPicture("A", red("a.png"), false);
        core.learnPicture("B", blue("b.png"), false);

        assertEquals("A", core.recognizeFile(red("a2.png").getPath())[0]);
        core.update("A");

        awaitCoreIdle();
        // A now has two features, the learned picture and the confirmed query, with a backup
        // picture for each.
        assertEquals(2, core.getSkuFeature("A").size());
        assertEquals(1, core.getRecognizeCount());
        assertEquals(1, core.getCorrectRecognizeCount());
        String[] backups = new File(context.getExternalFilesDir(null), "AI_Pic_Backup/A").list();
        assertEquals(2, backups.length);
        File[] collected = new File(context.getExternalFilesDir(null), "AI_collection").listFiles();
        assertEquals(1, collected.length);
        // The collection folder holds the query picture and a JSON file beside it.
        assertTrue(new File(collected[0], "query.png").isFile());
        assertTrue(new File(collected[0], "collection.json").isFile());
        assertEquals("A", core.recognizeFile(red("a3.png").getPath())[0]);
    }
}
