/*
 * Keeps all of OffersListAdapter's data handling, binding and click wiring, and changes only the
 * layout that each row inflates.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject

class FavouriteOffersListAdapter(c: Context, data : ArrayList<ApiResponseObject.OfferItem>?, listener : View.OnClickListener?) : OffersListAdapter(c, data, listener) {
    /**
     * The only override, which gives favourite offers their own row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_favourite_offers_rv, null))
    }

}
