/*
 * Checks the crop area: its bounds check, that recognition of camera frames uses only the area,
 * and that the area is kept across a restart. It also checks that a product confirmed from a
 * cropped frame is relearned from its stored picture with the same feature. stripes builds test
 * pictures, showFrame pushes them through the shadow Camera, and storedFeature reads a sku's
 * single stored feature back from the database.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CropAreaTest extends MiddlewareTestBase {
    /**
     * The right half of the frame: x from 320 to 639, full height.
     */
    private final CropArea right = new CropArea(320, 0, 320, 480);

    /**
     * A 640x480 picture of equal vertical stripes, left to right.
     */
    private static Bitmap stripes(int... colours) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Column x takes stripe x * n / 640. With three colours, x = 213 gives stripe 0
                // and x = 214 gives stripe 1.
                bitmap.setPixel(x, y, colours[x * colours.length / 640]);
            }
        }
        return bitmap;
    }

    private static void showFrame(Bitmap bitmap) {
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance().getCamera(), "camera");
        Shadows.shadowOf(camera).invokePreviewCallback(nv21(bitmap));
    }

    private static float[] storedFeature(MiddlewareCore core, String sku) {
        List<FeatureInfo> features = core.getSkuFeature(sku);
        // The check expects exactly one feature row for the sku before parsing its data.
        assertEquals(1, features.size());
        return CryptoUtils.parseFeature(FeatureDatabase.getInstance().getFeatureData(features.get(0).id));
    }

    @Test
    public void cameraFramesAreSeenThroughTheAreaWhichIsKeptAcrossRestarts() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(core.setCorpArea(right));
        // 400 + 320 = 720 runs past the 640-pixel width, so this area is refused and the earlier
        // one is kept.
        assertFalse(core.setCorpArea(new CropArea(400, 0, 320, 480)));
        assertEquals(right, core.getCorpArea());

        // Pictures are learned whole; the whole frame matches Y, its right half (the crop area) X.
        core.learnPicture("X", save("x.png", stripes(Color.BLUE)), false);
        core.learnPicture("Y", save("y.png", stripes(Color.GREEN, Color.BLUE)), false);
        showFrame(stripes(Color.GREEN, Color.BLUE));
        // The right half of the green and blue frame is all blue, which is how X was learned.
        assertEquals("X", core.recognize()[0]);

        core.release();
        core = startReady();
        // The area set before release is back after the new start.
        assertEquals(right, core.getCorpArea());
        showFrame(stripes(Color.GREEN, Color.BLUE));
        assertEquals("X", core.recognize()[0]);

        assertTrue(core.setCorpArea(null));
        assertNull(core.getCorpArea());
    }

    @Test
    public void aProductConfirmedFromACroppedFrameKeepsItsFeatureWhenRelearned() throws Exception {
        MiddlewareCore core = startReady();
        assertTrue(core.setCorpArea(right));
        core.learnPicture("X", save("x.png", stripes(Color.BLUE)), false);
        // Through the crop area the recognizer sees only x 320 to 639: yellow up to x 426, magenta
        // from x 427.
        showFrame(stripes(Color.GREEN, Color.YELLOW, Color.MAGENTA));
        core.recognize();
        core.update("SHELF-7");
        // The update's learning is checked only after awaitCoreIdle.
        awaitCoreIdle();
        float[] learned = storedFeature(core, "SHELF-7");

        core.batchLearnByPicture();
        assertEquals("onBatchLearn", events.await("onBatchLearn"));
        // Relearning from the backup pictures makes new rows.
        assertArrayEquals(learned, storedFeature(core, "SHELF-7"), 1e-5f);
        // The frame is still on the camera, so recognition finds the relearned sku.
        assertEquals("SHELF-7", core.recognize()[0]);
    }
}
