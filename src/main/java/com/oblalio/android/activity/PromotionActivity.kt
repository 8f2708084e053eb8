/*
 * Shows a promotions screen with two tabs, Happenings and Shop Offers, as buttons in a sub-header
 * that is inflated into the base activity's flSubHeader. The buttons share this activity's click
 * listener. Picking a tab logs a section event, sets the two buttons' selected states and replaces
 * the fragment in fl_content. The same onClick also handles promotion item views (ids
 * iv_happenings_top or ll_item_container): it reads their Int tag as a promotion ID and opens
 * PromotionDetailActivity with that ID as the "bundle_promo_ID" string extra.
 */
package com.oblalio.android.activity

import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.promotion.HappeningFragment
import com.oblalio.android.fragment.promotion.ShopOffersFragment

class PromotionActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate from the inflated sub-header and null until then, so the show methods
     * reach them through safe calls.
     */
    var btnHappening: Button? = null
    var btnOffers: Button? = null

    override fun onClick(v: View?) {
        val id = v?.id
        // For item views, the plain tag holds the promotion ID as an Int, and the
        // tag_tracking_name tag, when set, is the name logged for analytics.
        if (id == R.id.iv_happenings_top || (id == R.id.ll_item_container)) {
            if (v?.getTag(R.id.tag_tracking_name) != null) {
                FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_Promotion_View, v.getTag(R.id.tag_tracking_name) as String)
            }

            val bundle = Bundle()
            val tag = v?.tag as Int
            // Stored as a String because PromotionDetailActivity reads it with getString; for
            // example, tag 42 is passed on as "42".
            bundle.putString("bundle_promo_ID", tag.toString())

            val intent = Intent(this, PromotionDetailActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        } else if (id == R.id.btn_promo_tab_happenings) {
            // Tapping the tab that is already selected does nothing, so the fragment is not
            // replaced and the section event is not logged again.
            if (!v!!.isSelected) {
                showHappening()
            }
        } else if (id == R.id.btn_promo_tab_offers) {
            if (!v!!.isSelected) {
                showOffers()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(resources.getString(R.string.menu_promotion))
        val subHeader = LayoutInflater.from(this).inflate(R.layout.layout_activity_promotion_subheader, null)
        flSubHeader?.addView(subHeader)
        flSubHeader?.visibility = View.VISIBLE

        btnHappening = subHeader.findViewById(R.id.btn_promo_tab_happenings)
        btnOffers = subHeader.findViewById(R.id.btn_promo_tab_offers)
        // Happenings is the default tab, and this selection is logged on every create; a screen
        // recreated (e.g. on rotation) with Shop Offers restored keeps that tab.
        if (supportFragmentManager.findFragmentById(R.id.fl_content) is ShopOffersFragment) showOffers() else showHappening()

        btnHappening?.setOnClickListener(this)
        btnOffers?.setOnClickListener(this)
    }

    /**
     * Logs first, then updates the button states, then swaps the fragment; showOffers follows the
     * same order for the other tab.
     */
    fun showHappening() {
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Happenings)

        btnHappening?.isSelected = true
        btnOffers?.isSelected = false

        startHappeningFragment()
    }

    private fun showOffers() {
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Shop_Offers)

        btnHappening?.isSelected = false
        btnOffers?.isSelected = true

        startOffersFragment()
    }

    private fun startHappeningFragment() {
        // Each switch builds a new fragment and replaces whatever is in fl_content, so the
        // previous tab's fragment does not stay in the container.
        val f = HappeningFragment.newInstance(null)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
    }

    private fun startOffersFragment() {
        val f = ShopOffersFragment.newInstance(null)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
    }
}
