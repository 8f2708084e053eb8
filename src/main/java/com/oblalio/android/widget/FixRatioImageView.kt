package com.oblalio.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose width comes from its layout and whose height keeps a fixed ratio to it:
 * setRatio gives height / width (1.4056 for a poster), setWRatio gives width / height (0.75).
 * A ratio of 0 (the default) measures as usual.
 */
class FixRatioImageView : AppCompatImageView {

    private var ratio = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setRatio(heightToWidth: Float) {
        ratio = heightToWidth
        requestLayout()
    }

    fun setWRatio(widthToHeight: Float) {
        ratio = if (widthToHeight > 0) 1 / widthToHeight else 0f
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratio <= 0) return
        val width = measuredWidth
        setMeasuredDimension(width, (width * ratio).toInt())
    }
}
