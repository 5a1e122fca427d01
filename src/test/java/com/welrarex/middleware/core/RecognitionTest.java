/*
 * Learns one red and one blue picture, then checks that new pictures of each colour are recognised
 * from a file path and from a decoded bitmap, that getResults repeats the last answer, and that
 * the last recognised picture can be saved.
 */
package com.welrarex.middleware.core;

import android.graphics.BitmapFactory;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecognitionTest extends MiddlewareTestBase {

    @Test
    public void learnedPicturesAreRecognisedFromFileAndBitmap() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(core.learnPicture("RED-1", red("r1.png"), false));
        assertTrue(core.learnPicture("BLUE-1", blue("b1.png"), false));

        String[] result = core.recognizeFile(red("r2.png").getPath());
        assertEquals("RED-1", result[0]);
        // getResults returns the same array as the last recognizeFile call.
        assertArrayEquals(result, core.getResults());
        assertEquals("BLUE-1", core.recognizeBitmap(BitmapFactory.decodeFile(blue("b2.png").getPath()))[0]);

        File saved = new File(work, "recognized.png");
        assertTrue(core.saveRecognizedPicture(saved.getPath()));
        // The saved picture is the last one recognised, the blue bitmap, which keeps its width of
        // 320.
        assertEquals(320, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }
}
