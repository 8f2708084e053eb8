/*
 * Shows shops as rows with a name and a favourite icon whose drawable follows isFavorite. One
 * listener serves both the row container and the favourite icon, and the two are told apart by the
 * view clicked. The container carries the shop id as its plain tag and a tracking name under a
 * keyed tag. The icon carries the adapter position, which lets the listener look up the item in
 * mData.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject

import java.lang.ref.WeakReference
import java.util.ArrayList

class ShopListAdapter(
        c: Context, data : ArrayList<ApiResponseObject.ShopListItem>?,
         var listener: View.OnClickListener?
) : RecyclerView.Adapter<ShopListAdapter.ViewHolder>() {
    var mData: ArrayList<ApiResponseObject.ShopListItem> = data ?: arrayListOf()
    var mContext: WeakReference<Context> = WeakReference(c)
    fun setData(data: ArrayList<ApiResponseObject.ShopListItem>?) {
        // Only the list is replaced, and the caller has to notify the adapter.
        mData = data ?: arrayListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext.get()).inflate(R.layout.item_shop_rv, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val obj = mData[position]
        holder.tvTitle.text =  obj.name
        // Both drawables are set explicitly because a recycled holder keeps the previous row's
        // image.
        holder.ivFavourite.setImageResource(if (obj.isFavorite) R.drawable.offer_add_favourite_added  else R.drawable.offer_add_favourite )
        // The tag is the position at bind time, so it indexes mData correctly only while the list
        // is unchanged since that bind.
        holder.ivFavourite.tag = position
        holder.container.tag = obj.shopId
        holder.container.setTag(R.id.tag_tracking_name, obj.trackingName)
        holder.container.setOnClickListener(listener)
        holder.ivFavourite.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tv_shop_name)
        var ivFavourite: ImageView = itemView.findViewById(R.id.iv_shop_item_favourite)
        var container: ConstraintLayout = itemView.findViewById(R.id.cl_item_container)
    }

}
