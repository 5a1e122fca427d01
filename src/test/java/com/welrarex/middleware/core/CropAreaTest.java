package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.CropArea;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CropAreaTest extends MiddlewareTestBase {

    private File halves(String name, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 320; x++) {
                bitmap.setPixel(x, y, left);
            }
        }
        File file = new File(work, name);
        FileUtils.saveBitmap(bitmap, file.getPath());
        return file;
    }

    @Test
    public void featuresComeFromInsideTheAreaWhichIsKeptAcrossRestarts() throws Exception {
        MiddlewareCore core = startReady();
        CropArea right = new CropArea(320, 0, 320, 480);
        assertTrue(core.setCorpArea(right));
        assertFalse(core.setCorpArea(new CropArea(400, 0, 320, 480)));
        assertEquals(right, core.getCorpArea());

        core.learnPicture("X", halves("x.png", Color.RED, Color.BLUE), false);
        core.learnPicture("Y", halves("y.png", Color.BLUE, Color.GREEN), false);
        assertEquals("X", core.recognizeFile(halves("q.png", Color.GREEN, Color.BLUE).getPath())[0]);

        core.release();
        core = startReady();
        assertEquals(right, core.getCorpArea());
        assertEquals("X", core.recognizeFile(halves("q2.png", Color.GREEN, Color.BLUE).getPath())[0]);

        assertTrue(core.setCorpArea(null));
        assertNull(core.getCorpArea());
    }
}
