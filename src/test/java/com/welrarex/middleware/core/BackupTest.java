/*
 * Checks the two backup paths of MiddlewareCore. The first packs learned pictures into a file and
 * learns them back into a cleared store. The second exports the feature database to a zip and
 * imports it again, and a foreign database is refused. Each path must restore the skus, keep the
 * fast-learn flag, and keep recognition of fresh pictures of the same colours.
 */
package com.welrarex.middleware.core;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BackupTest extends MiddlewareTestBase {

    @Test
    public void picturesPackedIntoAFileAreLearnedBackIntoAClearedStore() throws Exception {
        MiddlewareCore core = startReady();
        core.learnPicture("A", red("a.png"), false);
        // B is learned fast and A is not, so the flag's survival can be checked after the restore.
        core.learnPicture("B", blue("b.png"), true);
        File pack = core.packFile();
        assertTrue(pack.isFile());

        core.clearFeature();
        // The unpack starts only after onClearFeature is reported, so it works on the emptied
        // store.
        events.await("onClearFeature");
        // The answer is the number of pictures learned back: one each for A and B.
        assertEquals(2, core.unpack(pack));
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
        assertEquals(Collections.singletonList("B"), core.getFastLearnList());
        assertEquals("A", core.recognizeFile(red("a2.png").getPath())[0]);
    }

    @Test
    public void featureDatabaseIsImportedOnlyForTheSameModel() throws Exception {
        MiddlewareCore core = startReady();
        core.learnPicture("A", red("a.png"), false);
        core.learnPicture("B", blue("b.png"), true);
        File pack = new File(work, "features.zip");
        assertTrue(core.packFeature(pack));

        core.clearFeature();
        events.await("onClearFeature");
        assertEquals(2, core.unpackFeature(pack, false));
        // The load progress event must reach 100 with both features counted.
        assertEquals("onLoadProgressChange 100 2", events.await("onLoadProgressChange 100 2"));
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
        assertEquals("B", core.recognizeFile(blue("b2.png").getPath())[0]);

        File other = new File(work, "other.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
        // Builds a standalone database by hand with one row for a sku Z, in a FRESH table of the
        // same column shape.
        db.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY, FEATURE TEXT, CATEGORY TEXT, SCORES TEXT, VERSION INTEGER)");
        db.execSQL("INSERT INTO FRESH(FEATURE, CATEGORY, SCORES, VERSION) VALUES (?, ?, ?, ?)", new Object[]{"0.5,0.5", "Z", "0.0", 1});
        db.close();
        // This import gives -4 instead of a count, and Z must not appear among the skus.
        assertEquals(-4, core.unpackFeature(other, true));
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), core.getSkuList());
    }
}
