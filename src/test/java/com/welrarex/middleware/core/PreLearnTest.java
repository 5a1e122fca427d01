/*
 * Checks preLearn: a product whose name matches a preset category is learned from it, and one that
 * matches none is skipped. The learned feature is used for a plain red bitmap and outlives a
 * release and restart.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middlewareInterface.bean.Product;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class PreLearnTest extends MiddlewareTestBase {

    @Test
    public void productsNamingAPresetCategoryAreLearnedFromIt() throws Exception {
        MiddlewareCore core = startReady();
        // Only P1 names a preset category here, so P2 adds no sku.
        core.preLearn(Arrays.asList(new Product("P1", "red apple"), new Product("P2", "mystery box")));
        assertEquals("onPreLearn 1", events.await("onPreLearn"));
        assertEquals(Collections.singleton("P1"), core.getSkuList());
        assertEquals(1, core.getSkuFeature("P1").size());

        Bitmap apple = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A solid red bitmap never learned from any picture is still matched to P1 through the
        // preset feature.
        apple.eraseColor(Color.rgb(200, 30, 30));
        assertEquals("P1", core.recognizeBitmap(apple)[0]);

        core.release();
        core = startReady();
        assertEquals("P1", core.recognizeBitmap(apple)[0]);
        core.learnPicture("P1", blue("b.png"), false);
        // After learning a further picture for P1, its feature count is still one.
        assertEquals(1, core.getSkuFeature("P1").size());
    }
}
