/*
 * Shows one promotion's details full screen. It first restyles the base activity's title bar: a
 * mask background, an empty title and white menu, back and search icons. It then takes the
 * promotion ID from the "bundle_promo_ID" extra and hands it to a PromotionDetailFragment in
 * fl_content. With no extras or no ID, no fragment is added.
 */
package com.oblalio.android.activity

import android.os.Bundle
import android.widget.RelativeLayout

import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.promotion.PromotionDetailFragment

class PromotionDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (llFrameContents?.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
        // The content's top margin was just set to zero, which removes its offset from the title
        // bar, and the bar gets a mask drawable as its background.
        llTitlebar?.setBackgroundResource(R.drawable.title_bar_bg_mask)
        title = ""
        ivMenu?.setImageResource(R.drawable.header_btn_menu_white)
        ivBack?.setImageResource(R.drawable.header_btn_back_white)
        ivSearch?.setImageResource(R.drawable.btn_search_white)
        setShowSearchButton(true)

        var promoId: String? = null
        val bundle: Bundle? = intent.extras

        if (bundle != null)
            promoId = bundle.getString("bundle_promo_ID")

        promoId?.let{
            val promotionDetailFragmentBundle = Bundle()
            // The ID is copied into a new bundle under the same key, so the fragment receives only
            // that one value and not the rest of the intent's extras.
            promotionDetailFragmentBundle.putString("bundle_promo_ID", promoId)
            startPromotionDetailFragment(promotionDetailFragmentBundle)
        }
    }

    private fun startPromotionDetailFragment(b:Bundle) {
        val f = PromotionDetailFragment.newInstance(b)
        supportFragmentManager?.beginTransaction()?.replace(R.id.fl_content, f)?.commit()
    }

    override fun isFullScreen(): Boolean = true
}
