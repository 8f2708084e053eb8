package com.oblalio.android.fragment.beauty

import android.view.View
import com.oblalio.android.R
import com.oblalio.android.fragment.promotion.ShopOffersFragment

/**
 * Click listener for the rows of OffersListAdapter. Each clicked view carries its list position
 * as its tag: the favourite icon toggles the offer's favourite, the share icon shares the offer,
 * and a row that has just expanded is scrolled to the top of the list.
 */
class ListAdapterListener(private val fragment: ShopOffersFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        val pos = v.tag as? Int ?: return
        when (v.id) {
            R.id.iv_offer_item_favourite -> fragment.doAddFavourite(pos)
            R.id.iv_offer_item_share -> fragment.doSharing(pos)
            R.id.ll_item_offer -> fragment.smoothScroller?.let {
                it.targetPosition = pos
                fragment.rvOffers?.layoutManager?.startSmoothScroll(it)
            }
        }
    }
}
