/*
 * Pages through a list of image URLs, loading each into a zoomable ImageViewTouch through Glide
 * and supplying one dot indicator icon per page. setValueList must be called first: it hands the
 * list to the base adapter, falls back to an empty list on null and builds the icon table that
 * getIconResId reads. getView creates or reuses a page view, keeping its child views in a
 * ViewHolder stored in the view tag. It then tags the image with its position and attaches the
 * shared clickListener before starting the load.
 */
package com.oblalio.android.adapter.viewpager

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.oblalio.android.R
import com.oblalio.android.viewpager.BasicPagerAdapter
import com.oblalio.android.viewpager.IconPagerAdapter
import com.oblalio.android.widget.imageviewer.ImageViewTouch

import java.util.ArrayList

class CrazyAdVPAdapter(private val mContext: Context): BasicPagerAdapter<String>(), IconPagerAdapter {
    private var iconArray: SparseIntArray? = null
    /**
     * Shared by every page, and attached only when getView binds a page, so it should be set
     * before pages are built.
     */
    var clickListener: View.OnClickListener? = null

    override fun getCount(): Int {
        return if (dataList != null && dataList!!.size > 0) dataList!!.size else 0
    }

    override fun getIconResId(index: Int): Int {
        // Wraps the index into the table, so with 3 entries index 4 maps to entry 1 and returns
        // the dot drawable.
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

        iconArray = SparseIntArray(numElements)
        for (i in 0 until numElements) {
            iconArray!!.put(i, R.drawable.icon_indicator_dot)
        }
    }

    override fun getView(convertView: View?, position: Int, container: ViewPager): View {
        var view = convertView

        val viewHolder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_crazy_ad, null)
            viewHolder = ViewHolder()
            viewHolder.imageView = view!!.findViewById<ImageViewTouch>(R.id.iv_crazy_ad)
            viewHolder.rlContainer = view.findViewById<RelativeLayout>(R.id.rl_item_container)
            view!!.tag = viewHolder
            container.addView(view)
        } else {
            viewHolder = view.tag as ViewHolder
        }

        // Stores the page index under R.id.tag_int so a click handler can tell which page was
        // touched.
        viewHolder.imageView?.setTag(R.id.tag_int, position)
        viewHolder.imageView?.setListener(clickListener)
        val simpleTarget = object: SimpleTarget<Drawable>() {
            var ivMain: ImageViewTouch? = null

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The loaded drawable must be a BitmapDrawable for this cast to succeed.
                ivMain?.setImageBitmapReset(((resource) as BitmapDrawable).bitmap, 0, true)
            }
        }
        simpleTarget.ivMain = viewHolder.imageView
        Glide.with(mContext)
                .load(dataList!!.get(position))
                .into(simpleTarget)

        return view
    }

    private class ViewHolder {
        var imageView: ImageViewTouch? = null
        var rlContainer: RelativeLayout? = null
    }
}
