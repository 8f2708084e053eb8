/*
 * Pages through a list of image URLs, loading each into a plain ImageView with Glide and supplying
 * one dot indicator icon per page. setValueList must run before the icon methods because it builds
 * the icon table they read, and it replaces a null list with an empty one. getView inflates a page
 * only when no view is handed back for reuse. It adds that new page to the pager once and keeps
 * its ImageView in a ViewHolder tag for later calls.
 */
package com.oblalio.android.adapter.viewpager

import android.content.Context
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.viewpager.BasicPagerAdapter
import com.oblalio.android.viewpager.IconPagerAdapter

import java.util.ArrayList

class CrossBorderBuslVPAdapter(private val mContext: Context) : BasicPagerAdapter<String>(), IconPagerAdapter {
    private var iconArray: SparseIntArray? = null

    override fun getCount(): Int {
        // A null list and an empty list both give a count of zero.
        return if (dataList != null && dataList!!.size > 0) dataList!!.size else 0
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
            view = LayoutInflater.from(mContext).inflate(R.layout.item_crossborder_image, null)
            viewHolder = ViewHolder()
            viewHolder.imageView = view!!.findViewById<ImageView>(R.id.iv_image)
            view!!.tag = viewHolder
            container.addView(view)
        } else {
            viewHolder = view.tag as ViewHolder
        }

        Glide.with(mContext)
                .load(dataList!!.get(position))
                .into(viewHolder.imageView!!)

        return view
    }

    override fun getIconResId(index: Int): Int {
        // With 5 entries, index 7 wraps to 7 % 5 = 2.
        return iconArray!!.get(index % iconArray!!.size())
    }

    override fun getIconCount(): Int {
        return if (dataList != null) dataList!!.size else 0
    }

    private class ViewHolder {
        var imageView: ImageView? = null
    }
}
