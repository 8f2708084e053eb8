/*
 * Reuses the ShopOffersFragment flow for beauty offers. getUrl and getType point it at the beauty
 * offers API and the BeautyOffersResponse class. setupContent then fills resultList and shows the
 * offers as a single-column vertical list with hasSubHeader turned off.
 */
package com.oblalio.android.fragment.beauty

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.adapter.recyclerview.OffersListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.fragment.promotion.ShopOffersFragment
import java.lang.reflect.Type

class BeautyOffersFragment : ShopOffersFragment() {

    override fun setupContent(baseResult: ApiResponseObject.BaseResponseObj) {
        // This cast matches the class returned by getType; any other response type would throw
        // ClassCastException.
        val currResponse = baseResult as ApiResponseObject.BeautyOffersResponse

        // Clearing before copying means repeated loads replace the previous offers rather than
        // appending to them.
        resultList.clear()

        for (i in currResponse.data.offerList) {
            resultList.add(i)
        }


        val adapt = OffersListAdapter(context!!, resultList, ListAdapterListener(this))
        adapt.hasSubHeader = false

        rvOffers?.apply {
            layoutManager = LinearLayoutManager(this@BeautyOffersFragment.context!!)
            adapter = adapt
        }

        adapt.notifyDataSetChanged()
    }



    override fun getUrl(): String {
        // The URL is built from the current API language and the device UDID, so context must be
        // attached.
        return Configure.getBeautyOffersListApi(
            AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(
                context!!
            )
        )
    }

    override fun getType(): Type {
        return ApiResponseObject.BeautyOffersResponse::class.java
    }

    companion object {
        /**
         * A null bundle becomes an empty Bundle, so the arguments are always set.
         */
        fun newInstance(bundle: Bundle?): BeautyOffersFragment {
            val fragment = BeautyOffersFragment()
            if (bundle != null) {
                fragment.setArguments(bundle)
            } else {
                fragment.setArguments(Bundle())
            }
            return fragment
        }
    }


}
