package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.mallNavi.MallFacilityDataObj

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Search results mix shops and mall facilities in one list of BaseObj, and each row is bound
 * according to the item's runtime type. Both kinds share one layout and one listener, which is
 * attached to the container and the pin. The tags differ by kind: the container holds the shop id
 * or the whole facility object, and the pin holds a UUID taken from the shop's place or from
 * facility_uuid. The listener must therefore check each tag's type. The class is open, so
 * subclasses may override binding.
 */
open class ShopSearchListAdapter(
        c: Context, data : ArrayList<ApiResponseObject.BaseObj>?,
        var listener: View.OnClickListener?
) : RecyclerView.Adapter<ShopSearchListAdapter.ViewHolder>() {
    /**
     * A null list becomes an empty one, so getItemCount returns 0.
     */
    var mData: ArrayList<ApiResponseObject.BaseObj> = data ?: arrayListOf()
    var mContext: WeakReference<Context> = WeakReference(c)
    fun setData(data: ArrayList<ApiResponseObject.BaseObj>?) {
        mData = data ?: arrayListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext.get()).inflate(R.layout.item_search_result, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val obj = mData[position]
        // The type check smart-casts obj inside each branch, and a BaseObj of any other type
        // matches neither branch.
        when (obj) {
            is ApiResponseObject.ShopListItem -> {
                holder.tvTitle.text =  obj.name
                // Shop rows never show the info icon, and hiding it clears any icon left on a
                // recycled facility row.
                holder.ivInfo.visibility = View.GONE
                // A null place gives the pin a null tag.
                holder.ivPin.tag = obj.place?.getMallNaviUUID()
                holder.ivPin.setOnClickListener(listener)
                holder.container.tag = obj.shopId
                holder.container.setOnClickListener(listener)
            }
            is MallFacilityDataObj -> {
                // The facility name is taken in the language currently set for the API.
                holder.tvTitle.text =  obj.getFacilitySearchName(AppConstants.getCurrAPILanguage())
                holder.ivInfo.visibility = View.GONE
                // Concierge facilities show their icon
                if ("1".equals(obj.isConcierge, true)) {
                    holder.ivInfo.visibility = View.VISIBLE
                    Glide.with(mContext.get()!!).load(obj.icon).into(holder.ivInfo)
                }
                // Unlike shop rows, the tag here is the whole facility object, so the listener can
                // act on it without a lookup.
                holder.container.tag = obj
                holder.container.setOnClickListener(listener)
                // A recycled shop row's pin would otherwise still carry that shop's place.
                holder.ivPin.tag = obj.facility_uuid
                holder.ivPin.setOnClickListener(listener)
            }
        }


    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tv_shop_name)
        var ivInfo: ImageView = itemView.findViewById(R.id.iv_search_result_info_icon)
        var ivPin: ImageView = itemView.findViewById(R.id.iv_search_result_item_pin)
        var ivDivideLine: ImageView = itemView.findViewById(R.id.iv_divide_line)
        var container: LinearLayout = itemView.findViewById(R.id.ll_item_container)
    }

}
