/*
 * Shows one row per hot shop, with an image loaded by Glide and the shop name. The adapter keeps
 * the caller's list and a weakly held context. onBindViewHolder fills each recycled holder and
 * tags its container, and the single listener given to the constructor is attached to every row. A
 * null list is stored as an empty one, so no rows are shown.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.LandingWhatsHotShop

import java.lang.ref.WeakReference
import java.util.ArrayList

class LandingHotShopAdapter(c: Context,
                            data: ArrayList<LandingWhatsHotShop>?,
                            var listener: View.OnClickListener?) : RecyclerView.Adapter<LandingHotShopAdapter.ViewHolder>(){
    var mData = if (null != data) data else ArrayList<LandingWhatsHotShop>()
    var mContext = WeakReference<Context>(c)

    fun setData(data: ArrayList<LandingWhatsHotShop>?) {
        mData = if (null != data) data else ArrayList<LandingWhatsHotShop>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandingHotShopAdapter.ViewHolder {
        // Inflating with a null parent means the layout parameters on the row's root in the XML
        // are not applied.
        val rootView = LayoutInflater.from(mContext.get()).inflate(R.layout.item_landing_rv_hotshop, null)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: LandingHotShopAdapter.ViewHolder, position: Int) {
        val shop = mData.get(position)

        Glide
                .with(mContext.get()!!)
                .load(shop.imageUrl)
                .into(holder.ivShop)

        holder.tvName.setText(shop.name)

        // The id is converted with toString, so the tag a click handler reads back is a String.
        holder.rlItemContainer.setTag(shop.shopId.toString())
        holder.rlItemContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivShop = itemView.findViewById(R.id.iv_landing_hotshop) as ImageView
        var tvName = itemView.findViewById(R.id.tv_landing_hotshop_name) as TextView
        var rlItemContainer = itemView.findViewById(R.id.rl_item_container) as RelativeLayout
    }
}
