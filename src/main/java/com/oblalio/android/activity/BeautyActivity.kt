/*
 * Shows two tabs in a sub-header, switching fl_content between a hot-pick fragment and an offers
 * fragment. Each switch logs a section event and flips the isSelected state of the two buttons.
 * The same onClick also handles promotion and shop item views by id and opens their detail screens
 * with the id taken from the view's tag.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.beauty.BeautyChoiceHotPickFragment
import com.oblalio.android.fragment.beauty.BeautyOffersFragment

class BeautyActivity : BaseActivity(), View.OnClickListener {
    private var btnBeautyChoice: Button? = null
    private var btnGifts: Button? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            // Logs the tracking name only when the view carries one. The view's plain tag must be
            // an Int promotion id, which is passed on as a string; for example, tag 42 becomes
            // "42".
            R.id.iv_happenings_top, R.id.ll_item_container -> {
                if (v.getTag(R.id.tag_tracking_name) != null) {
                    FirebaseAnalyticsHelper.getInstance().logClickEvent(
                        FirebaseAnalyticsHelper.EVENT_Promotion_View,
                        v.getTag(R.id.tag_tracking_name) as String
                    )
                }
                val mBundle = Bundle()
                mBundle.putString("bundle_promo_ID", (v.tag as Int).toString())

                val mIntent = Intent(this, PromotionDetailActivity::class.java)
                mIntent.putExtras(mBundle)
                startActivity(mIntent)
            }
            R.id.btn_tab_beauty_choice -> {
                // isSelected marks the active tab, so tapping it again does not rebuild its
                // fragment.
                if (!v.isSelected) {
                    showBeautyChoice()
                }
            }
            R.id.btn_tab_beauty_gift -> {
                if (!v.isSelected) {
                    showGift()
                }
            }
            // For shop items the plain tag must be the shop id as a String.
            R.id.cl_beauty_choice_item_container -> {
                val intent = Intent(this, ShopDetailActivity::class.java)
                intent.putExtra("bundle_shop_ID", v.tag as String)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(resources.getString(R.string.menu_beauty))

        // Inflating with a null parent lets addView give the sub-header the layout params of
        // flSubHeader.
        val view = LayoutInflater.from(this).inflate(R.layout.layout_activity_beauty_subheader, null)
        flSubHeader?.addView(view)

        flSubHeader?.visibility = View.VISIBLE

        btnBeautyChoice = view.findViewById(R.id.btn_tab_beauty_choice)
        btnGifts = view.findViewById(R.id.btn_tab_beauty_gift)

        // Called before the listeners are attached so the first tab and its fragment show when the
        // screen opens.
        showBeautyChoice()

        btnBeautyChoice?.setOnClickListener(this)
        btnGifts?.setOnClickListener(this)
    }

    fun showBeautyChoice() {
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Happenings)
        btnBeautyChoice?.isSelected = true
        btnGifts?.isSelected = false

        startBeautyChoiceFragment()
    }

    private fun showGift() {
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Shop_Offers)
        btnBeautyChoice?.isSelected = false
        btnGifts?.isSelected = true

        startSurpriseFragment()
    }

    private fun startBeautyChoiceFragment() {
        // Both tab fragments are created with null arguments; replace drops the other tab's
        // fragment each time.
        val mFragment = BeautyChoiceHotPickFragment.newInstance(null)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, mFragment)
            .commit()
    }

    private fun startSurpriseFragment() {
        val mFragment = BeautyOffersFragment.newInstance(null)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, mFragment)
            .commit()
    }
}
