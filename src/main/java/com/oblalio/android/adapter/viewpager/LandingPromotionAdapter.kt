/*
 * Shows landing promotions as pager pages, loading each promotion's imageUrl with Glide. Each
 * page's ConstraintLayout is tagged with the promotionId so one shared click listener can tell
 * promotions apart. setValueList passes the list to the base adapter, falls back to an empty list
 * on null and builds one dot indicator icon per promotion, which getIconResId later wraps by
 * index. getView reuses a passed-in page through the ViewHolder kept in its tag, and otherwise
 * inflates a new one and adds it to the pager.
 */
package com.oblalio.android.adapter.viewpager

import android.content.Context
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.viewpager.BasicPagerAdapter
import com.oblalio.android.viewpager.IconPagerAdapter

import java.util.ArrayList

class LandingPromotionAdapter(private val mContext: Context): BasicPagerAdapter<ApiResponseObject.LandingHighlightPromotion>(), IconPagerAdapter {
    private var iconArray: SparseIntArray? = null
    private var res: IntArray? = null
    /**
     * Can be assigned directly or through setOnClickListener; either way getView attaches the
     * current value to each page it binds.
     */
    var listener: View.OnClickListener? = null

    override fun getCount(): Int {
        return if (dataList != null && dataList!!.size > 0) dataList!!.size else 0
    }

    fun setValueList(valueList: ArrayList<ApiResponseObject.LandingHighlightPromotion>?) {
        super.setValue(valueList)

        if (valueList == null) {
            dataList = ArrayList<ApiResponseObject.LandingHighlightPromotion>()
        }

        val numElements = dataList!!.size
        this.iconArray = SparseIntArray(numElements)
        for (i in 0 until numElements) {
            iconArray!!.put(i, R.drawable.icon_indicator_dot)
        }
    }

    fun setOnClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun getView(convertView: View?, position: Int, container: ViewPager): View {
        var view = convertView

        val viewHolder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_landing_vp, null)
            viewHolder = ViewHolder()
            viewHolder.imageView = view!!.findViewById<View>(R.id.iv_landing_vp) as ImageView
            viewHolder.itemContainer = view.findViewById<View>(R.id.cl_item_container) as ConstraintLayout
            view!!.tag = viewHolder
            container.addView(view)
        } else {
            viewHolder = view.tag as ViewHolder
        }

        Glide.with(mContext)
                .load(dataList!!.get(position).imageUrl)
                .into(viewHolder.imageView!!)
        // The tag holds the promotionId rather than the position, so the listener reads the
        // promotion straight from the clicked view.
        viewHolder?.itemContainer?.tag = dataList!!.get(position).promotionId
        viewHolder?.itemContainer?.setOnClickListener(listener)

        return view
    }

    override fun getIconResId(index: Int): Int {
        // For 2 promotions, index 3 wraps to 3 % 2 = 1.
        return iconArray!!.get(index % iconArray!!.size())
    }

    override fun getIconCount(): Int {
        return if (dataList != null) dataList!!.size else 0
    }

    private class ViewHolder {
        var imageView: ImageView? = null
        var itemContainer: ConstraintLayout? = null
    }
}
