// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): an ImageView whose image is fitted to
// the view and zoomed about its centre by setScale, up to the maximum scale.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MINIMUM_SCALE = 1f;

    private float maximumScale = 3f;
    private float scale = MINIMUM_SCALE;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
    }

    public void setMaximumScale(float maximumScale) {
        if (maximumScale < MINIMUM_SCALE) {
            throw new IllegalArgumentException("Maximum scale must not be below the minimum scale");
        }
        this.maximumScale = maximumScale;
        if (scale > maximumScale) {
            setScale(maximumScale, false);
        }
    }

    /** Zooms to scale times the fitted size; the stand-in applies it at once, animate or not. */
    public void setScale(float scale, boolean animate) {
        if (scale < MINIMUM_SCALE || scale > maximumScale) {
            throw new IllegalArgumentException("Scale must be within the range of minScale and maxScale");
        }
        this.scale = scale;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** Fits the image inside the view (centred), then zooms it about the view's centre. */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float fit = Math.min(viewWidth / (float) drawable.getIntrinsicWidth(), viewHeight / (float) drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(fit, fit);
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * fit) / 2f, (viewHeight - drawable.getIntrinsicHeight() * fit) / 2f);
        matrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
        setImageMatrix(matrix);
    }
}
