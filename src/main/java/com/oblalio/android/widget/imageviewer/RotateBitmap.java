package com.oblalio.android.widget.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (in degrees, a multiple of 90) it is shown at.
 */
public class RotateBitmap {

    private Bitmap mBitmap;
    private int mRotation;

    public RotateBitmap(Bitmap bitmap) {
        this(bitmap, 0);
    }

    public RotateBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        mRotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        mRotation = rotation % 360;
    }

    /** True when the rotation swaps width and height. */
    public boolean isOrientationChanged() {
        return (mRotation / 90) % 2 != 0;
    }

    /** Width as shown, after the rotation. */
    public int getWidth() {
        if (mBitmap == null) return 0;
        return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    /** Height as shown, after the rotation. */
    public int getHeight() {
        if (mBitmap == null) return 0;
        return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }

    /**
     * Rotates the bitmap about its centre and moves it back so its shown top-left corner is at 0,0.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mBitmap != null && mRotation != 0) {
            int cx = mBitmap.getWidth() / 2;
            int cy = mBitmap.getHeight() / 2;
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(mRotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }
}
