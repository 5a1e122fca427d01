package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;

/**
 * A texture in detached mode that preview can always draw into when the app gives no surface.
 */
public class PlaceholderSurfaceTexture extends SurfaceTexture {

    public PlaceholderSurfaceTexture() {
        super(false);
    }
}
