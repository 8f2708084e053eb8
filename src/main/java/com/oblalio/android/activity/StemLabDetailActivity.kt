/*
 * Shows one STEM lab activity's details full-screen under a see-through title bar with white
 * icons. The activity ID comes from the bundle_stemlab_Activity_ID extra set by StemLabActivity.
 * It goes to StemLabDetailFragment, which is placed in fl_content.
 */
package com.oblalio.android.activity

import android.os.Bundle
import android.widget.RelativeLayout

import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.stemLab.StemLabDetailFragment

class StemLabDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        // Zero top margin lets the content run under the masked title bar. The cast assumes the
        // parent is a RelativeLayout.
        val layoutParam = llFrameContents?.layoutParams as RelativeLayout.LayoutParams
        layoutParam.topMargin = 0

        llTitlebar?.setBackgroundResource(R.drawable.title_bar_bg_mask)
        title = ""
        ivMenu?.setImageResource(R.drawable.header_btn_menu_white)
        ivBack?.setImageResource(R.drawable.header_btn_back_white)
        ivSearch?.setImageResource(R.drawable.btn_search_white)
        setShowSearchButton(true)

        // If there are no extras or no ID, no fragment is added and the content area stays empty.
        var activityId: String? = null
        val extras = intent.extras
        if (extras != null) {
            activityId = extras.getString("bundle_stemlab_Activity_ID")
        }
        if (activityId != null) {
            startStemLabDetail(activityId)
        }
    }

    private fun startStemLabDetail(actId: String) {
        val stemLabDetailFragment = StemLabDetailFragment.newInstance(actId)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, stemLabDetailFragment).commit()
    }

    /**
     * Tells BaseActivity to use full-screen mode, which matches the content running under the
     * title bar.
     */
    override fun isFullScreen(): Boolean = true
}
