/*
 * Shows beauty hot-pick items as rows with a Glide-loaded image, a shop name and an item name, and
 * sends every click to one shared listener. The listener tells the two click targets apart by
 * their tags: the row container carries the item's shop id, and the share icon carries the row
 * position. setData only swaps the backing list, so the caller has to notify the adapter before
 * the rows redraw.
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

import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.widget.FixRatioImageView

import java.lang.ref.WeakReference

class BeautyHotPickAdapter(c : Context, data : ArrayList<ApiResponseObject.BeautyHotPickItem>?, var listener: View.OnClickListener?) : RecyclerView.Adapter<BeautyHotPickAdapter.ViewHolder>() {
    /**
     * A null list becomes an empty one, so getItemCount returns 0 rather than failing.
     */
    var mData = data ?: ArrayList<ApiResponseObject.BeautyHotPickItem>()
    /**
     * The context is held weakly, and the `!!` in onBindViewHolder throws if it has already been
     * collected.
     */
    var mContext = WeakReference<Context>(c)

    fun setData(data : ArrayList<ApiResponseObject.BeautyHotPickItem>?) {
        mData = data ?: ArrayList<ApiResponseObject.BeautyHotPickItem>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_beauty_choice, null))
    }

    override fun getItemCount(): Int {
        return mData.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        Glide.with(mContext.get()!!).load(item.imageUrl).into(holder.ivBeauty)
        holder.ivBeauty.setWRatio(0.75f)
        holder.tvShopName.text = item.shopName
        holder.tvName.text = item.name

        // The row container's tag is the shop id, which lets the shared listener tell a row tap
        // from a share tap.
        holder.clItemContainer.tag = item.shopId
        holder.clItemContainer.setOnClickListener(listener)

        // The share button carries the item position so the listener can find the item
        holder.ivShare.tag = position
        holder.ivShare.setOnClickListener(listener)

    }

    /**
     * Looks up the row's views once per inflated layout, so each bind only sets their values.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivBeauty : FixRatioImageView = itemView.findViewById(R.id.iv_beauty_choice)
        var ivShare : ImageView = itemView.findViewById(R.id.iv_beauty_choice_share)
        var tvShopName : TextView = itemView.findViewById(R.id.tv_beauy_choice_shop_name)
        var tvName : TextView = itemView.findViewById(R.id.tv_beauty_choice_item_name)
        var clItemContainer : ConstraintLayout = itemView.findViewById(R.id.cl_beauty_choice_item_container)

    }

}
