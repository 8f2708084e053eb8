package com.oblalio.android.widget.imageviewer;

import android.graphics.Bitmap;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * A new bitmap of the given size in pixels, drawn from the source with filtering.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
