package com.oblalio.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose height comes from its layout and whose width follows the drawable's aspect
 * ratio, e.g. posters of one height in a horizontal row. With no drawable it measures as usual.
 */
class FitHeightImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val d = drawable ?: return
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val height = measuredHeight
        val width = height * d.intrinsicWidth / d.intrinsicHeight
        setMeasuredDimension(width, height)
    }
}
