package com.oblalio.android.widget.imageviewer;

/**
 * Cubic easing for animations: t is the time so far, b the start value, c the total change and d
 * the duration (same unit as t).
 */
public final class Cubic {

    private Cubic() {
    }

    /**
     * Fast at first, slowing down towards the end: b at t = 0, b + c at t = d.
     */
    public static float easeOut(float t, float b, float c, float d) {
        float p = t / d - 1;
        return c * (p * p * p + 1) + b;
    }
}
