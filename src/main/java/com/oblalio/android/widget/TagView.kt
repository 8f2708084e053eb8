/*
 * Shows a list of tags as clickable text chips that wrap into rows inside a vertical layout.
 * Either the list constructor or setDataList rebuilds all children through setupContent.
 * setupContent measures each inflated chip and either appends it to the current horizontal row or
 * closes that row and starts a new one. Each chip keeps its shopTagId as its view tag and gets the
 * listener held in clickListener.
 */
package com.oblalio.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout
import android.widget.TextView
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.TagObj
import com.oblalio.android.dp

class TagView : LinearLayout {

    /**
     * The listener is set on each chip only while the chip is built, so assigning this field
     * directly reaches only chips made by a later setDataList call.
     */
    var clickListener: OnClickListener? = null

    constructor(context: Context) : super(context) {
        this.orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, tagObjList: ArrayList<TagObj>, clickListener: OnClickListener) : super(context) {
        this.clickListener = clickListener
        this.orientation = LinearLayout.VERTICAL
        setupContent(tagObjList)
    }

    fun setDataList(tagObjList: ArrayList<TagObj>?, clickListener: OnClickListener?) {
        this.clickListener = clickListener
        setupContent(tagObjList)
    }

    // Lays the tags out in rows, starting a new row when the next tag would not fit
    private fun setupContent(tagObjList: ArrayList<TagObj>?) {
        // Clearing first makes each call replace the earlier chips, and a null or empty list
        // leaves the view empty.
        this.removeAllViews()

        if (tagObjList == null || tagObjList.isEmpty())
            return

        var llRow = LinearLayout(context)
        // The bottom padding is the vertical gap between rows.
        llRow.setPadding(0, 0, 0, dp(10))

        var view: TextView = TextView(context)

        // maxWidth is measuredWidth minus the horizontal padding; a view not yet measured (built
        // with its tags, before any layout pass) takes the screen width that caps each tag below.
        val headWidth = if (measuredWidth > 0) measuredWidth else Configure.SCREEN_WIDTH
        val paddingLeft = this.paddingLeft
        val paddingRight = this.paddingRight
        var curWidth = 0
        val maxWidth = headWidth - paddingLeft - paddingRight

        for (obj in tagObjList) {
            view = LayoutInflater.from(context).inflate(R.layout.item_tag_item, null) as TextView
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, dp(10), 0)
            view.layoutParams = params
            view.text = obj.name
            // The click listener can read the tag back from the clicked view to tell which tag was
            // tapped.
            view.tag = obj.shopTagId

            // The chip is measured before it is attached, with the screen width as an upper bound,
            // so one chip is never counted as wider than the screen.
            view.measure(View.MeasureSpec.makeMeasureSpec(Configure.SCREEN_WIDTH, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val height = view.measuredHeight
            val width = view.measuredWidth
            view.setOnClickListener(clickListener)

            // A chip fits when its width plus the dp(10) right margin stays strictly below
            // maxWidth. For example, with maxWidth 1000, curWidth 700, a 250 chip and a 30 margin,
            // the total is 980, so the chip fits. A following 100 chip would give 1110, so the row
            // is closed and curWidth restarts at 130.
            if (curWidth + width + dp(10) < maxWidth) {
                curWidth += width + dp(10)
                llRow.addView(view)
            } else {
                addView(llRow)
                llRow = LinearLayout(context)
                llRow.setPadding(0, 0, 0, dp(10))
                curWidth = width + dp(10)
                llRow.addView(view)
            }
        }

        // Rows are added only when one overflows, so the last row is added here.
        addView(llRow)
    }
}
