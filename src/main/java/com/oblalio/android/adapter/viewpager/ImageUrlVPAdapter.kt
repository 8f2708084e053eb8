/*
 * Shows a list of image URLs as pager pages, each loaded by Glide into an ImageView inside a
 * clickable RelativeLayout, with one dot indicator icon per page. setValueList stores the list
 * through the base adapter, substitutes an empty list for null and fills the icon table, so it
 * must be called before getIconResId. getView reuses a page view when one is passed in, reading
 * its ViewHolder back from the view tag. Otherwise it inflates one and adds it to the pager.
 */
package com.oblalio.android.adapter.viewpager

import android.content.Context
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.viewpager.BasicPagerAdapter
import com.oblalio.android.viewpager.IconPagerAdapter

import java.util.ArrayList

class ImageUrlVPAdapter(private val mContext: Context): BasicPagerAdapter<String>(), IconPagerAdapter {
    private var iconArray: SparseIntArray? = null
    /**
     * Attached to each page's container in getView, so it must be set before pages are created or
     * reused to take effect.
     */
    var clickListener: View.OnClickListener? = null

    override fun getCount(): Int {
        return if (dataList != null && dataList!!.size > 0) dataList!!.size else 0
    }

    override fun getIconResId(index: Int): Int {
        return iconArray!!.get(index % iconArray!!.size())
    }

    override fun getIconCount(): Int {
        return if (dataList != null) dataList!!.size else 0
    }

    fun setValueList(valueList: ArrayList<String>?) {
        super.setValue(valueList)

        if (valueList == null) {
            dataList = ArrayList<String>()
        }

        val numElements = dataList!!.size

        this.iconArray = SparseIntArray(numElements)
        for (i in 0 until numElements) {
            iconArray!!.put(i, R.drawable.icon_indicator_dot)
        }
    }

    override fun getView(convertView: View?, position: Int, container: ViewPager): View {
        var view = convertView

        val viewHolder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_landing_vp, null)
            viewHolder = ViewHolder()
            viewHolder.imageView = view!!.findViewById<ImageView>(R.id.iv_landing_vp)
            viewHolder.rlContainer = view.findViewById<RelativeLayout>(R.id.rl_item_container)
            view!!.tag = viewHolder
            container.addView(view)
        } else {
            viewHolder = view.tag as ViewHolder
        }

        // The container is tagged with the page position so the shared clickListener can tell
        // which page was clicked from the view it receives.
        viewHolder.rlContainer?.setTag(position)
        viewHolder.rlContainer?.setOnClickListener(clickListener)

        Glide.with(mContext)
                .load(dataList!!.get(position))
                .into(viewHolder.imageView!!)

        return view
    }

    private class ViewHolder {
        var imageView: ImageView? = null
        var rlContainer: RelativeLayout? = null
    }
}
