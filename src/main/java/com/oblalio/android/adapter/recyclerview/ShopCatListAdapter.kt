/*
 * Shows shop categories as RecyclerView rows, each with a Glide-loaded icon and a name. The
 * context is held through a weak reference and is used both to inflate rows and to start image
 * loads. Every row container gets the same click listener and carries the category id and name as
 * tags, so that one listener can tell rows apart. setData only swaps the list, so the caller must
 * notify the adapter to redraw.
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

import java.lang.ref.WeakReference
import java.util.ArrayList

class ShopCatListAdapter(
        c: Context, data : ArrayList<ApiResponseObject.ShopCategoryListItem>?,
        var listener: View.OnClickListener?
) : RecyclerView.Adapter<ShopCatListAdapter.ViewHolder>() {
    /**
     * A null list becomes an empty one, so getItemCount returns 0 rather than failing.
     */
    var mData: ArrayList<ApiResponseObject.ShopCategoryListItem> = data ?: arrayListOf()
    var mContext: WeakReference<Context> = WeakReference(c)
    fun setData(data: ArrayList<ApiResponseObject.ShopCategoryListItem>?) {
        mData = data ?: arrayListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(mContext.get()).inflate(R.layout.item_shop_cats_rv, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val obj = mData[position]
        // The context must still be reachable when a row binds, since the !! throws if it has been
        // collected.
        Glide.with(mContext.get()!!).load(obj.iconUrl).into(holder.ivIcon)
        holder.tvTitle.text =  obj.name
        // The click listener reads the category id and title back from these tags
        holder.clContainer.tag = obj.shopCategoryId
        holder.clContainer.setTag(R.id.shop_cat_title, obj.name)
        // A null listener leaves the row container without a click handler.
        holder.clContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tv_shop_cat_name)
        var ivIcon: ImageView = itemView.findViewById(R.id.iv_shop_cat_icon)
        var clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_shop_cat_container)
    }

}
