/*
 * Lists favourite shops grouped by category. Each item carries a category id and title, and its
 * section is that id. While binding, a row shows the category subheader whenever its section
 * differs from the row above it. Rows in the same category therefore have to be next to each
 * other, or the header repeats. Taps on the favourite icon and on the row go to one listener: the
 * icon's tag is the position, and the row's tag is the shop id.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject

import java.lang.ref.WeakReference

class FavouriteShopListAdapter(c : Context, data : ArrayList<ApiResponseObject.ShopListItem>?, var listener : View.OnClickListener?) : RecyclerView.Adapter<FavouriteShopListAdapter.ViewHolder>(), SectionIndexer {
    var mData : ArrayList<ApiResponseObject.ShopListItem> = data ?: ArrayList<ApiResponseObject.ShopListItem>()
    var mContext = WeakReference<Context>(c)

    override fun getSections(): Array<Any> {
        TODO("not implemented")
    }

    /**
     * Bind compares this value with the one for the previous position. For example, ids [3, 3, 5]
     * put headers on positions 0 and 2.
     */
    override fun getSectionForPosition(position: Int): Int {
        return mData[position].cat_header_id
    }

    /**
     * Returns the section index unchanged, so section n maps to position n.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return sectionIndex
    }

    /**
     * Replaces the list only, so the caller still has to notify the adapter. A null list becomes
     * an empty one.
     */
    fun setData(data : ArrayList<ApiResponseObject.ShopListItem>?) {
        mData = (data ?: ArrayList<ApiResponseObject.ShopListItem>())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates against the parent without attaching, so the row takes its layout params from
        // the RecyclerView.
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_favourite_shop_rv, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]

        // The category header is shown only on the first item of each section
        if (position == 0) {
            holder.tvSubHeader.visibility = View.VISIBLE
            holder.tvSubHeader.text = item.cat_header_title
        } else if (position > 0 && getSectionForPosition(position) != getSectionForPosition(position - 1)) {
            holder.tvSubHeader.visibility = View.VISIBLE
            holder.tvSubHeader.text = item.cat_header_title
        } else {
            // A recycled holder may still show a header from an earlier bind, so it has to be
            // hidden here.
            holder.tvSubHeader.visibility = View.GONE
        }

        holder.tvTitle.text = item.name

        // Any value other than true, including null, shows the not-added icon.
        if (item.isFavorite == true) {
            holder.ivFavourite.setImageResource(R.drawable.offer_add_favourite_added)
        } else {
            holder.ivFavourite.setImageResource(R.drawable.offer_add_favourite)
        }
        // The position tag lets the listener find the item in mData.
        holder.ivFavourite.tag = position
        holder.ivFavourite.setOnClickListener(listener)

        holder.container.tag = item.shopId
        holder.container.setOnClickListener(listener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvSubHeader : TextView = itemView.findViewById(R.id.tv_favourite_item_subheader)
        var tvTitle : TextView = itemView.findViewById(R.id.tv_shop_name)
        var ivFavourite : ImageView = itemView.findViewById(R.id.iv_shop_item_favourite)
        var container : LinearLayout = itemView.findViewById(R.id.ll_favourite_shop_item_container)
    }

}
