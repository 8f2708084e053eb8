package com.oblalio.android.widget.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a bitmap fitted to the view (the base matrix) and lets it be zoomed and
 * moved on top of that (the supplementary matrix). Scale 1 is the fitted size.
 * A bitmap set before the view has its size is applied on the first layout.
 */
public class ImageViewTouchBase extends ImageView {

    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    /** The bitmap shown now, with its rotation; its bitmap is null when nothing is shown. */
    protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);

    protected float mMaxZoom = 1f;
    protected Handler mHandler = new Handler();
    private Runnable mOnLayoutRunnable;

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from the constructor; subclasses set up their detectors here.
     */
    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        } else if (changed && mBitmapDisplayed.getBitmap() != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            setImageMatrix(getImageViewMatrix());
            mMaxZoom = maxZoom();
        }
    }

    /**
     * Shows another bitmap with the current zoom and position kept.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapInternal(bitmap, mBitmapDisplayed.getRotation());
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageRotateBitmapReset(new RotateBitmap(bitmap), reset);
    }

    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        setImageRotateBitmapReset(new RotateBitmap(bitmap, rotation), reset);
    }

    /**
     * Shows the bitmap fitted to the view; reset also drops the zoom and position.
     */
    public void setImageRotateBitmapReset(final RotateBitmap bitmap, final boolean reset) {
        if (getWidth() <= 0) {
            mOnLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImageRotateBitmapReset(bitmap, reset);
                }
            };
            return;
        }
        if (bitmap.getBitmap() != null) {
            getProperBaseMatrix(bitmap, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        setImageBitmapInternal(bitmap.getBitmap(), bitmap.getRotation());
        if (reset) {
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        mMaxZoom = maxZoom();
    }

    private void setImageBitmapInternal(Bitmap bitmap, int rotation) {
        if (bitmap != null) {
            super.setImageBitmap(bitmap);
        } else {
            setImageDrawable(null);
        }
        mBitmapDisplayed.setBitmap(bitmap);
        mBitmapDisplayed.setRotation(rotation);
    }

    /** Base and supplementary matrix together: what the view draws with. */
    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** Fits the whole bitmap in the view, centred. */
    private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        matrix.reset();
        if (w <= 0 || h <= 0) return;
        float scale = Math.min(viewWidth / w, viewHeight / h);
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /** Up to four pixels of screen per bitmap pixel, and at least twice the fitted size. */
    protected float maxZoom() {
        if (mBitmapDisplayed.getBitmap() == null || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
        float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
        return Math.max(Math.max(fw, fh) * 4, 2f);
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /** The zoom on top of the fitted size (1 = fitted). */
    public float getScale() {
        return getValue(mSuppMatrix, Matrix.MSCALE_X);
    }

    /** Where the bitmap is drawn now, in view coordinates. */
    public RectF getBitmapRect() {
        Bitmap bm = mBitmapDisplayed.getBitmap();
        if (bm == null) return new RectF();
        RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        getImageViewMatrix().mapRect(rect);
        return rect;
    }

    /**
     * Keeps the bitmap in view: centred on an axis where it is smaller than the view, otherwise
     * with no gap at its edges.
     */
    protected void center(boolean horizontal, boolean vertical) {
        if (mBitmapDisplayed.getBitmap() == null) return;
        RectF rect = getBitmapRect();
        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        mSuppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /** Zooms at once about the given view point, at most to getMaxZoom(). */
    public void zoomTo(float scale, float centerX, float centerY) {
        if (scale > mMaxZoom) scale = mMaxZoom;
        float oldScale = getScale();
        if (oldScale <= 0) return;
        float deltaScale = scale / oldScale;
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
        onZoom(getScale());
    }

    /** Zooms about the given view point in steps over durationMs. */
    public void zoomTo(float scale, final float centerX, final float centerY, final float durationMs) {
        final float oldScale = getScale();
        final float incrementPerMs = (scale - oldScale) / durationMs;
        final long startTime = SystemClock.uptimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
                if (currentMs < durationMs) {
                    mHandler.postDelayed(this, 10);
                }
            }
        });
    }

    /** Zooms about the centre of the view in steps over durationMs. */
    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    /** Moves the bitmap by the given distance in view pixels. */
    public void scrollBy(float x, float y) {
        mSuppMatrix.postTranslate(x, y);
        setImageMatrix(getImageViewMatrix());
    }

    /** Called after every zoom with the new scale. */
    protected void onZoom(float scale) {
    }
}
