/*
 * Shows parking offers as rows made of an image and a name. Each row container carries the offer
 * id as its tag and the tracking name under R.id.tag_tracking_name, so the single click listener
 * supplied by the caller can tell which offer was tapped and how to label it.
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
import com.oblalio.android.api.ApiResponseObject.ParkingOfferItem

import java.lang.ref.WeakReference

class ParkingOfferAdapter(c: Context, data: ArrayList<ParkingOfferItem>?, var listener: View.OnClickListener?) : RecyclerView.Adapter<ParkingOfferAdapter.ViewHolder>() {

    var mContext: WeakReference<Context> = WeakReference(c)
    var mData: ArrayList<ParkingOfferItem> = data ?: ArrayList<ParkingOfferItem>()

    /**
     * Null becomes an empty list; nothing is notified, so the caller must refresh the adapter
     * after swapping data.
     */
    fun setData(data: ArrayList<ParkingOfferItem>?){
        mData = data ?: ArrayList<ParkingOfferItem>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext.get()).inflate(R.layout.item_parking_offer_rv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: ParkingOfferItem = mData[position]
        Glide.with(mContext.get()!!).load(item.imageUrl).into(holder.ivOfferImage)
        holder.tvName.text = item.name
        // Both tags are rewritten on every bind, because a recycled container would otherwise
        // report the previous offer's id and tracking name.
        holder.llItemContainer.tag = item.parkingOfferId
        holder.llItemContainer.setTag(R.id.tag_tracking_name, item.trackingName)
        holder.llItemContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivOfferImage: ImageView = itemView.findViewById(R.id.iv_parking_offer_item)
        var tvName: TextView = itemView.findViewById(R.id.tv_parking_offfer_name)
        var llItemContainer: LinearLayout = itemView.findViewById(R.id.ll_item_container)
    }
}
