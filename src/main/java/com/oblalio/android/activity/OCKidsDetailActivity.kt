/*
 * Shows a single gift or event from the kids section full screen by passing the serialized detail
 * object it was started with to KidsDetailFragment. The fragment's more-detail button carries the
 * same object in its tag. A click on it builds a deep link from the object's schemaAos string,
 * starts it and logs an analytics event chosen by category. If the link cannot be built or
 * started, the user is sent to the store listing instead.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.ockids.KidsDetailFragment
import java.util.regex.Pattern

class OCKidsDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Together with the zero top margin set in onCreate, this lets the content start at the top,
     * under the masked title bar.
     */
    override fun isFullScreen(): Boolean = true

    override fun onClick(v: View?) {
        val id = v?.id
        // Only the more-detail button with a non-null tag is handled; that tag must be a gift
        // detail object, or the cast throws.
        if (id != null && id == R.id.btn_kids_event_detail_more && v?.tag != null) {
            val obj = v?.tag as ApiResponseObject.SinoIDGiftDetailObject
            showKidsClub(obj)
            // Navigation starts before logging; any category other than the event one is logged as
            // a gift detail click.
            if (obj.category.equals(ApiResponseObject.SinoIDGiftGroupObject.Group_Category_Event)) {
                // [Analytics] For FireBase Analytics
                FirebaseAnalyticsHelper.getInstance().logClickEvent(
                        FirebaseAnalyticsHelper.EVENT_OCKIDS_Activity_Detail_Page,
                        FirebaseAnalyticsHelper.BUTTON_More_Detail
                )
            }else {
                // [Analytics] For FireBase Analytics
                FirebaseAnalyticsHelper.getInstance().logClickEvent(
                        FirebaseAnalyticsHelper.EVENT_OCKIDS_Gift_Detail_Page,
                        FirebaseAnalyticsHelper.BUTTON_More_Detail
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the base layout's content container to sit inside a RelativeLayout.
        val params = llFrameContents?.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = 0
        llTitlebar?.setBackgroundResource(R.drawable.title_bar_bg_mask)
        title = ""
        // White icons are used to stay visible over the masked title bar background.
        ivMenu?.setImageResource(R.drawable.header_btn_menu_white)
        ivBack?.setImageResource(R.drawable.header_btn_back_white)
        ivSearch?.setImageResource(R.drawable.btn_search_white)
        setShowSearchButton(true)
        if (intent.extras != null) {
            // Uses the same key OCKidsActivity writes; without extras no fragment is started.
            val giftDetailObj = intent.extras!!.getSerializable("SinoIDGiftDetailObject") as ApiResponseObject.SinoIDGiftDetailObject

            if (giftDetailObj != null) {
                val bundle = Bundle()
                bundle.putSerializable("SinoIDGiftDetailObject", giftDetailObj)
                startDetailFragment(bundle)
            }

        }
    }

    private fun startDetailFragment(bundle: Bundle) {
        val fragment = KidsDetailFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }

    private fun showKidsClub(detailObj: ApiResponseObject.SinoIDGiftDetailObject) {
        try {
            // Turns "Intent://<path>#Intent;schema=<scheme>;..." into "<scheme>://<path>"
            val pattern = Pattern.compile("^Intent://(.*?)#Intent;schema=(.*?);.*")
            var deepLink: String? = null
            val m = pattern.matcher(detailObj.schemaAos)
            deepLink = detailObj.schemaAos
            if (m.find()) {
                try {
                    deepLink = m.group(2) + "://" + m.group(1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // A null schemaAos throws already at matcher, and an unresolvable URI throws at
            // startActivity; both end in the outer catch and fall back to the store.
            val goDeeplinkForOCKids = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink!!))
            goDeeplinkForOCKids.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(goDeeplinkForOCKids)
        } catch (e: Exception) {
            e.printStackTrace()
            downloadOCKidsAppNow()
        }

    }

    /**
     * Tries the market: scheme, which needs an app that can handle it, then the store's https
     * page; a failure of the second start is not caught.
     */
    private fun downloadOCKidsAppNow() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "oc.olympiankidsclub")))
        } catch (anfe: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=oc.olympiankidsclub")))
        }

    }

}
