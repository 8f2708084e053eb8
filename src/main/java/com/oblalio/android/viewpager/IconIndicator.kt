package com.oblalio.android.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.oblalio.android.dp

/**
 * A row of icons, one per page of a ViewPager whose adapter is an IconPagerAdapter. The icon of the
 * current page is selected (the icons are state drawables). Page changes are passed on to the
 * listener set with setOnPageChangeListener, before or after setViewPager.
 */
class IconIndicator : LinearLayout, ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private var selectedIndex = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setViewPager(pager: ViewPager?) {
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        pager?.addOnPageChangeListener(this)
        notifyDataSetChanged()
    }

    fun setOnPageChangeListener(l: ViewPager.OnPageChangeListener) {
        listener = l
    }

    fun setCurrentItem(item: Int) {
        viewPager?.currentItem = item
        selectedIndex = item
        updateSelection()
    }

    /**
     * Builds the icons again from the adapter, e.g. after its list changed.
     */
    fun notifyDataSetChanged() {
        removeAllViews()
        val adapter = viewPager?.adapter as? IconPagerAdapter ?: return
        for (i in 0 until adapter.getIconCount()) {
            val icon = ImageView(context)
            icon.setImageResource(adapter.getIconResId(i))
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            lp.setMargins(dp(3), 0, dp(3), 0)
            addView(icon, lp)
        }
        selectedIndex = viewPager?.currentItem ?: 0
        updateSelection()
    }

    private fun updateSelection() {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == selectedIndex
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        selectedIndex = position
        updateSelection()
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
