/*
 * Shows gift detail items as an image with a name. Each row is inflated from one layout, gets its
 * thumbnail through Glide and its name, and has its container tagged with the item and given the
 * shared click listener. A null list becomes an empty one.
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
import com.oblalio.android.api.ApiResponseObject
import java.lang.ref.WeakReference
import java.util.ArrayList

class OCKidsEventListAdapter(c: Context, data: ArrayList<ApiResponseObject.SinoIDGiftDetailObject>?, var listener: View.OnClickListener?): RecyclerView.Adapter<OCKidsEventListAdapter.ViewHolder>() {

    var mData: ArrayList<ApiResponseObject.SinoIDGiftDetailObject> = arrayListOf()
    var mContext: WeakReference<Context>

    init {
        setData(data)
        mContext = WeakReference(c)
    }

    fun setData(data: ArrayList<ApiResponseObject.SinoIDGiftDetailObject>?) {
        mData = data ?: arrayListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates with no parent, so the XML root's layout attributes are not turned into layout
        // params. RecyclerView gives the view default params when it adds it.
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_ockids_event_rv, null))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val obj = mData[position]

        // Calling into() on the same view replaces any load still pending from the row's previous
        // item, so a recycled row does not show a stale thumbnail.
        Glide.with(mContext.get()!!).load(obj.thumbnail).into(holder.ivImage)
        holder.tvTitle.text = obj.name

        // The tag and listener are reset on every bind because holders are recycled across
        // positions.
        holder.llItemContainer.tag = obj
        holder.llItemContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var ivImage: ImageView = itemView.findViewById(R.id.iv_ockid_event_item)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_ockid_event_item_title)
        var llItemContainer: LinearLayout = itemView.findViewById(R.id.ll_item_container)
    }
}
