package com.oblalio.android.widget.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A zoomable image: pinch or double tap to zoom, drag to move a zoomed image, and a single tap
 * goes to the listener given in setListener, with this view.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    /** The scale of the image last zoomed in an ImageViewTouch. */
    public static float currentScale = 1f;

    private View.OnClickListener mListener;
    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mGestureDetector;

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mGestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
    }

    public void setListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // A pinch that ends below the fitted size springs back to it.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && getScale() < 1) {
            zoomTo(1f, 50f);
        }
        return true;
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        currentScale = scale;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mListener != null) {
                mListener.onClick(ImageViewTouch.this);
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        /** Zooms in to half the maximum, or back to the fitted size when already zoomed. */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float target = getScale() > 1f ? 1f : Math.max(2f, getMaxZoom() / 2);
            zoomTo(target, e.getX(), e.getY(), 200f);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (getScale() <= 1f) return false;
            // A zoomed image takes the drag, so a pager around it does not turn the page.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            scrollBy(-distanceX, -distanceY);
            center(true, true);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
