/*
 * Shows highlighted promotions as RecyclerView rows, each with an image loaded by Glide and the
 * promotion name. onBindViewHolder reads the item at the given position, fills the holder's views
 * and tags the row container with its promotionId. The one listener passed in is attached to every
 * row, and the tag lets it tell which promotion was tapped. A null list is replaced by an empty
 * one, giving a count of 0.
 */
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
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.LandingHighlightPromotion

import java.lang.ref.WeakReference
import java.util.ArrayList

class HappeningPromoListAdapter(c: Context,
                                data: ArrayList<LandingHighlightPromotion>?,
                                var listener: View.OnClickListener?) : RecyclerView.Adapter<HappeningPromoListAdapter.ViewHolder>(){
    var mData = if (null != data) data else ArrayList<LandingHighlightPromotion>()
    var mContext = WeakReference<Context>(c)

    /**
     * Replaces only the list reference; nothing here refreshes rows that are already bound.
     */
    fun setData(data: ArrayList<LandingHighlightPromotion>?) {
        mData = if (null != data) data else ArrayList<LandingHighlightPromotion>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HappeningPromoListAdapter.ViewHolder {
        val rootView = LayoutInflater.from(mContext.get()).inflate(R.layout.item_happening_promo_list, null)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: HappeningPromoListAdapter.ViewHolder, position: Int) {
        val data = mData.get(position)

        // The context is force-unwrapped, so binding after it has been collected throws.
        Glide.with(mContext.get()!!)
                .load(data.imageUrl)
                .into(holder.ivShop)

        holder.tvDesc.setText(data.name)

        // The tag and the listener are set on every bind because a recycled holder still carries
        // the previous item's tag.
        holder.llItemContainer.setTag(data.promotionId)
        holder.llItemContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivShop = itemView.findViewById(R.id.iv_item_image) as ImageView
        var tvDesc = itemView.findViewById(R.id.tv_item_text) as TextView
        var llItemContainer = itemView.findViewById(R.id.ll_item_container) as LinearLayout
    }
}
