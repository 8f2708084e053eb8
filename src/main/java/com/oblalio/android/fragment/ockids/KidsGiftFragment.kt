package com.oblalio.android.fragment.ockids

import android.os.Bundle
import com.oblalio.android.api.ApiResponseObject.SinoIDGiftGroupObject

/**
 * The gift redemption tab: the same gift list, screen and row clicks as the events tab, keeping
 * only the groups of the gift category.
 */
class KidsGiftFragment : KidsEventFragment() {

    override val categoryIDForFiltering: Int
        get() = SinoIDGiftGroupObject.Group_Category_Gift

    companion object {
        fun newInstance(bundle: Bundle?): KidsGiftFragment {
            val fragment = KidsGiftFragment()
            // Arguments are never null, even without a bundle.
            if (bundle != null) fragment.arguments = bundle else fragment.arguments = Bundle()
            return fragment
        }
    }
}
