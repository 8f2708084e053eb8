/*
 * Opens the detail of one parking offer. It restyles the base title bar with white icons and an
 * empty title, then passes the offer ID from the launching intent to the detail fragment.
 */
package com.oblalio.android.activity

import android.os.Bundle
import android.widget.RelativeLayout

import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.parking.ParkingOfferDetailFragment

class ParkingOfferDetailActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		(llFrameContents?.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
		llTitlebar?.setBackgroundResource(R.drawable.title_bar_bg_mask)
		title = ""
		ivMenu?.setImageResource(R.drawable.header_btn_menu_white)
		ivBack?.setImageResource(R.drawable.header_btn_back_white)
		ivSearch?.setImageResource(R.drawable.btn_search_white)
		setShowSearchButton(true)

		// The ID is copied into a new bundle under the same key; with no extras or no ID, no
		// fragment is shown.
		var promotionID: String? = null
		intent.extras?.let {
			promotionID = it.getString("bundle_parking_offer_ID")
		}
		promotionID?.let {
			val bundle = Bundle()
			bundle.putString("bundle_parking_offer_ID", it)
			startPromotionDetailFragment(bundle)
		}
	}

	private fun startPromotionDetailFragment(b : Bundle?) {
		val f = ParkingOfferDetailFragment.newInstance(b)
		supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
	}
}
