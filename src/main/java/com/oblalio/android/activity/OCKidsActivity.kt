/*
 * Hosts a three-tab screen where sub-header buttons swap fragments in the fl_content container,
 * and it handles clicks from views inside those fragments. A tab press updates which button is
 * selected, logs a section event and then replaces the fragment. A click on a view tagged with a
 * gift detail object opens OCKidsDetailActivity with that object serialized. The location and
 * download views lead to the map screen or to the external kids app. The companion launcher needs
 * only a Context: it tries the installed app first, then two web fallbacks.
 */
package com.oblalio.android.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.ockids.KidsEventFragment
import com.oblalio.android.fragment.ockids.KidsGiftFragment
import com.oblalio.android.fragment.ockids.WhatIsOCKidsFragment

class OCKidsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate from the inflated sub-header; the show methods keep exactly one of the three
     * selected at a time.
     */
    var btnIntro: Button? = null
    var btnEvents: Button? = null
    var btnRedemption: Button? = null

    /**
     * Dispatches on the tag first and the id second: a gift detail tag takes priority over any id
     * and returns early, so the id checks below see only views without such a tag.
     */
    override fun onClick(v: View?) {
        val tag = v?.tag

        // The category decides which analytics event the English name is logged under; any
        // category other than the event one is logged as gift redemption.
        if (tag is ApiResponseObject.SinoIDGiftDetailObject) {
            val kidsDetailIntent = Intent(this@OCKidsActivity, OCKidsDetailActivity::class.java)
            val bundle = Bundle()
            // The key must match the one OCKidsDetailActivity reads from its extras.
            bundle.putSerializable("SinoIDGiftDetailObject", tag)
            kidsDetailIntent.putExtras(bundle)
            startActivity(kidsDetailIntent)

            // [Analytics] For FireBase Analytics
            if (tag.category == ApiResponseObject.SinoIDGiftGroupObject.Group_Category_Event) {
                FirebaseAnalyticsHelper.getInstance().logClickEvent(
                        FirebaseAnalyticsHelper.EVENT_OCKIDS_Activities,
                        tag.nameEn
                )
            }else{
                FirebaseAnalyticsHelper.getInstance().logClickEvent(
                        FirebaseAnalyticsHelper.EVENT_OCKIDS_Gift_Redemption,
                        tag.nameEn
                )
            }
            return
        } else if (v?.id == R.id.tv_kids_location && v?.tag != null) {
            // [Analytics] For FireBase Analytics
            FirebaseAnalyticsHelper.getInstance().logClickEvent(
                    FirebaseAnalyticsHelper.EVENT_OCKIDS_Landing,
                    FirebaseAnalyticsHelper.BUTTON_Location
            )

            val gotoMap = Intent(this, MallNaviLandingMapActivity::class.java)
            // The tag on the location view must be a String, the value handed to the map screen; a
            // tag of another type would make this cast throw.
            gotoMap.putExtra("bundle_navi_from_promo", v?.tag as String)
            startActivity(gotoMap)
        }

        // This is a separate if, not an else, so a download view reaches this check unless its tag
        // is a gift detail object.
        if (v?.id == R.id.btn_kids_download) {
            // [Analytics] For FireBase Analytics
            FirebaseAnalyticsHelper.getInstance().logClickEvent(
                    FirebaseAnalyticsHelper.EVENT_OCKIDS_Landing,
                    FirebaseAnalyticsHelper.BUTTON_Download
            )

            downloadOCKidsAppNow(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent and then added to the base class's sub-header frame, which is
        // made visible here.
        val layoutKidsHeader = LayoutInflater.from(this@OCKidsActivity)
                .inflate(R.layout.layout_activity_ockids_subheader, null)
        flSubHeader?.addView(layoutKidsHeader)
        flSubHeader?.visibility = View.VISIBLE

        title = resources.getString(R.string.menu_kids)

        btnIntro = layoutKidsHeader.findViewById(R.id.btn_ockids_tab1)
        btnEvents = layoutKidsHeader.findViewById(R.id.btn_ockids_tab2)
        btnRedemption = layoutKidsHeader.findViewById(R.id.btn_ockids_tab3)

        handleIntent(intent)

        btnIntro?.isSelected = true
        // Clicks on the tab that is already selected are ignored, so the fragment on screen is not
        // replaced with a fresh copy.
        btnIntro?.setOnClickListener { view -> if (!view.isSelected) showIntro() }
        btnEvents?.setOnClickListener { view -> if (!view.isSelected) showEvents() }
        btnRedemption?.setOnClickListener { view -> if (!view.isSelected) showGift() }

        // Every onCreate starts on the intro tab, matching the selection set above.
        startWhatIsOCKids()
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        handleIntent(newIntent!!)
    }

    fun handleIntent(intent: Intent) {
        // Nothing is read from the intent at the moment.
    }

    /**
     * Each show method follows the same order: fix the selection state of all three buttons, log
     * the section, then replace the fragment.
     */
    private fun showIntro() {
        btnIntro?.isSelected = true
        btnEvents?.isSelected = false
        btnRedemption?.isSelected = false

        // [Analytics] For FireBase Analytics
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(
                FirebaseAnalyticsHelper.SECTION_OCKids_Info
        )

        startWhatIsOCKids()
    }

    private fun showEvents() {
        btnIntro?.isSelected = false
        btnEvents?.isSelected = true
        btnRedemption?.isSelected = false

        // [Analytics] For FireBase Analytics
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(
                FirebaseAnalyticsHelper.SECTION_OCKids_Activity
        )

        startEventFragment()
    }

    private fun showGift() {
        btnIntro?.isSelected = false
        btnEvents?.isSelected = false
        btnRedemption?.isSelected = true

        // [Analytics] For FireBase Analytics
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(
                FirebaseAnalyticsHelper.SECTION_OCKids_Gift
        )

        startGiftFragment()
    }

    /**
     * Each tab builds a new fragment with no arguments and replaces whatever fills fl_content,
     * without adding a back-stack entry.
     */
    private fun startWhatIsOCKids() {
        val fragment = WhatIsOCKidsFragment.newInstance(null)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }

    private fun startGiftFragment() {
        val fragment = KidsGiftFragment.newInstance(null)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }

    private fun startEventFragment() {
        val fragment = KidsEventFragment.newInstance(null)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }

    companion object {
        /**
         * Each fallback runs only if the previous startActivity threw: the installed app's launch
         * intent first, then a web link, then the store page. Any exception from the package
         * lookup or the first launch is treated as the app not being installed.
         */
        fun downloadOCKidsAppNow(context: Context) {
            var openOCKidsApp: Intent? = null
            // Check OC Kids app had been installed or not.
            try {
                openOCKidsApp = context.packageManager
                        .getLaunchIntentForPackage("oc.olympiankidsclub")
                context.startActivity(openOCKidsApp)
            } catch (e: Exception) {
                // Open the download link.
                val goDeeplinkForOCKids = Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/GNTd1y"))
                try {
                    context.startActivity(goDeeplinkForOCKids)
                } catch (e1: Exception) {
                    // Goto playstore with package name.
                    val goPlayStore = Intent(Intent.ACTION_VIEW, Uri .parse("https://play.google.com/store/apps/details?id=oc.olympiankidsclub"))
                    // A failure of this last start is not caught and propagates to the caller.
                    context.startActivity(goPlayStore)
                }

            }

        }
    }
}
