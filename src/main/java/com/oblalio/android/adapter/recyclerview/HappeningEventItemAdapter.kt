/*
 * Shows promotion events as RecyclerView rows, each with a title, date, time, venue and an
 * optional organizer. The adapter holds the list and a weak reference to the context.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the item at that position, the
 * current API language and the context to ViewHolder.bindView, which fills the views. A null list
 * from the constructor or from setData is replaced by an empty one, so getItemCount returns 0
 * instead of failing.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.AppConstants
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.PromotionEventItem

import java.lang.ref.WeakReference
import java.util.ArrayList

class HappeningEventItemAdapter(c: Context,
                                data: ArrayList<PromotionEventItem>?,
                                var listener: View.OnClickListener?) : RecyclerView.Adapter<HappeningEventItemAdapter.ViewHolder>(){
    /**
     * The caller's list is kept itself, not a copy, so changes the caller makes to that list are
     * seen by the adapter.
     */
    var mData = if (null != data) data else ArrayList<PromotionEventItem>()
    /**
     * The reference is weak so the adapter does not keep the context alive; binding later
     * force-unwraps it with !!, which throws if the context has been collected.
     */
    var mContext = WeakReference<Context>(c)

    /**
     * Only the list reference is swapped here; no notify call is made.
     */
    fun setData(data: ArrayList<PromotionEventItem>?) {
        mData = if (null != data) data else ArrayList<PromotionEventItem>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HappeningEventItemAdapter.ViewHolder {
        val rootView = LayoutInflater.from(mContext.get()).inflate(R.layout.item_happening_roadshow, null)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: HappeningEventItemAdapter.ViewHolder, position: Int) {
        val data = mData.get(position)
        holder.bindView(data, AppConstants.getCurrAPILanguage(), mContext.get()!!)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var llItemContainer = itemView.findViewById(R.id.ll_item_container) as LinearLayout

        var tvTitle = itemView.findViewById(R.id.tv_roadshow_item_title) as TextView
        var tvDate = itemView.findViewById(R.id.tv_roadshow_item_date) as TextView
        var tvTime = itemView.findViewById(R.id.tv_roadshow_item_time) as TextView
        var tvVenue = itemView.findViewById(R.id.tv_roadshow_item_venue) as TextView
        var tvOrganizer = itemView.findViewById(R.id.tv_roadshow_item_organizer) as TextView
        var tvOrganizerLabel = itemView.findViewById(R.id.tv_roadshow_item_organizer_label) as TextView

        fun bindView (item: PromotionEventItem, lang: String?, c : Context) {
            tvTitle.setText(item.name)

            tvDate.setText(item.eventDate)
            tvTime.setText(item.eventTime)
            tvVenue.setText(item.place.getPlace(lang, c))

            // Both organizer views are hidden first because a recycled holder may still show them
            // from an earlier item. They are shown again only when organizer has text, so a null
            // or empty organizer leaves both hidden.
            tvOrganizer.visibility = View.GONE
            tvOrganizerLabel.visibility = View.GONE

            if (!TextUtils.isEmpty(item.organizer)) {
                tvOrganizerLabel.visibility = View.VISIBLE
                tvOrganizer.visibility = View.VISIBLE
                tvOrganizer.setText(item.organizer)
            }
        }
    }
}
