/*
 * Shows a popup that pages through ad images taken from a CrazyAdData passed in the intent.
 * onCreate connects the views, reads the data and builds the pager only when the ad list has
 * entries. Tapping a page opens that ad's action URL in InAppBrowserActivity, and the close button
 * finishes the popup.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.oblalio.android.R
import com.oblalio.android.adapter.viewpager.CrazyAdVPAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.viewpager.IconIndicator

class CrazyAdActivity : AppCompatActivity() {
    var ivClose: ImageView? = null
    var mIconIndicator: IconIndicator? = null
    var mViewPager: ViewPager? = null
    var rlContainer: RelativeLayout? = null

    var crazyAdData: ApiResponseObject.CrazyAdData? = null
    var dataList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_crazy_ad)

        connectViews()

        val extras = this.intent.extras
        // The intent must carry a CrazyAdData under "CrazyAdData"; the cast is to a non-null type,
        // so a missing extra throws here.
        crazyAdData = extras?.getSerializable("CrazyAdData") as ApiResponseObject.CrazyAdData

        // When the list is null or empty the pager is left without an adapter.
        if ((crazyAdData?.crazyAdList?.size ?: 0) > 0) {
            setupViewPager()
        }
    }

    fun connectViews() {
        rlContainer = findViewById(R.id.rl_popup)
        mViewPager = findViewById(R.id.vp_crazy_ad)
        mIconIndicator = findViewById(R.id.icon_indicator_crazy_ad)
        ivClose = findViewById(R.id.iv_ad_close)
        ivClose?.setOnClickListener {
            finish()
        }
    }

    fun setupViewPager() {
        mViewPager?.pageMargin = 10
        // Cleared first so that calling this again does not add the images twice.
        dataList.clear()

        // dataList keeps the same order as crazyAdList, so a page index also indexes the matching
        // ad.
        for (item in crazyAdData!!.crazyAdList) {
            dataList.add(item.imageUrl)
        }

        try {
            val vpAdapter = CrazyAdVPAdapter(this)
            vpAdapter.setValueList(dataList)
            vpAdapter.clickListener = View.OnClickListener {
                // The tag_int value is used as an index into crazyAdList. For example, tag 2 opens
                // crazyAdList[2].actionUrl, and a blank URL means the tap does nothing.
                if (it?.getTag(R.id.tag_int) != null) {
                    try {
                        val tag = it.getTag(R.id.tag_int) as Int
                        if (!TextUtils.isEmpty(crazyAdData!!.crazyAdList[tag].actionUrl)) {
                            val intent = Intent(this, InAppBrowserActivity::class.java)
                            intent.putExtra("bundle_web_url", crazyAdData!!.crazyAdList[tag].actionUrl)
                            startActivity(intent)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            mViewPager?.adapter = vpAdapter
            mIconIndicator?.setViewPager(mViewPager)
            mIconIndicator?.notifyDataSetChanged()
            // The indicator shows only for two or more images; a single image hides it.
            mIconIndicator?.visibility = if (dataList.size > 1) View.VISIBLE else View.GONE

        } catch (ex: Exception) {
        }
    }
}
