/*
 * Reuses the shop search row for mall results. After the base binding it hides the pin, info and
 * divider views and retags the row container with a mall-navigation UUID.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.View
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.mallNavi.MallFacilityDataObj
import java.util.ArrayList

class MallSearchListAdapter(c: Context, data: ArrayList<ApiResponseObject.BaseObj>?, listener: View.OnClickListener?): ShopSearchListAdapter(c, data, listener) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        holder.ivPin?.visibility = View.GONE
        holder.ivInfo?.visibility = View.GONE
        holder.ivDivideLine?.visibility = View.GONE

        val obj = mData!![position]
        // Shop items supply their place's mallNaviUUID, which may be null. Facilities supply
        // facility_uuid. Any other type keeps whatever tag the base binding set.
        if (obj is ApiResponseObject.ShopListItem) {
            holder.container.tag = obj.place?.mallNaviUUID
        } else if (obj is MallFacilityDataObj) {
            holder.container.tag = obj.facility_uuid
        }


    }
}
