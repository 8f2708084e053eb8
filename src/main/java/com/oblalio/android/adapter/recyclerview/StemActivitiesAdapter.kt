/*
 * Fills RecyclerView rows with STEM lab activities. Each row shows an age range, a title, a time,
 * an image loaded with Glide, and up to two activity dates as short month names plus day numbers.
 * The list lives in mData, and setData only swaps it, so the caller must still notify the adapter
 * for rows to redraw. The context is held through a WeakReference and read each time a row is
 * inflated or bound. Clicks on any row go to the one shared listener, which can read the activity
 * id and tracking name from tags on the clicked container.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.LocaleHelper
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

class StemActivitiesAdapter(
    c: Context,
    data: ArrayList<ApiResponseObject.StemLabActivity>?,
    var listener: View.OnClickListener?) : RecyclerView.Adapter<StemActivitiesAdapter.ViewHolder>() {

    /**
     * A null list becomes an empty one, so getItemCount returns 0 instead of failing.
     */
    var mData: ArrayList<ApiResponseObject.StemLabActivity> = data ?: ArrayList()
    var mContext: WeakReference<Context> = WeakReference(c)

    fun setData(data: ArrayList<ApiResponseObject.StemLabActivity>?) {
        this.mData = data ?: ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext.get()).inflate(R.layout.item_stem_activity_rv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: ApiResponseObject.StemLabActivity = mData[position]
        holder.bindView(item)
        // Binding expects the context to still be reachable; the !! throws if it has been
        // collected.
        Glide.with(mContext.get()!!)
            .load(item.imageUrl)
            .into(holder.ivMain)
        // The plain tag holds the activity id and the keyed tag holds the tracking name, so the
        // single listener can tell which row was clicked from the view it receives.
        holder.container.tag = item.stemLabActivityId
        holder.container.setTag(R.id.tag_tracking_name, item.trackingName)
        holder.container.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvAge: TextView = itemView.findViewById(R.id.tv_age)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_stem_activity_title)
        var ivMain: ImageView = itemView.findViewById(R.id.iv_stem_activity)
        var container: RelativeLayout = itemView.findViewById(R.id.rl_item_container)
        var tvMonth1: TextView = itemView.findViewById(R.id.tv_stem_activity_month1)
        var tvDay1: TextView = itemView.findViewById(R.id.tv_stem_activity_day1)
        var tvMonth2: TextView = itemView.findViewById(R.id.tv_stem_activity_month2)
        var tvDay2: TextView = itemView.findViewById(R.id.tv_stem_activity_day2)
        var tvTime: TextView = itemView.findViewById(R.id.tv_stem_activity_time)

        fun bindView(item: ApiResponseObject.StemLabActivity) {
            // Lets the title shrink from 21 down to 14 in steps of 1, with unit 1 being dp, so
            // long names fit the row.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, 14, 21, 1, 1)
            // A positive maximum gives a range, so a min of 3 and a max of 8 show "3 - 8"; a
            // maximum of 0 shows "3+".
            if(item.ageMax.toInt() > 0) {
                tvAge.text = "${item.ageMin} - ${item.ageMax}"
            } else {
                tvAge.text = "${item.ageMin}+"
            }
            tvTitle.text = item.name
            tvTime.text = item.activityTime

            val now:Calendar = Calendar.getInstance()
            // Day 1 exists in every month, so setting the month below never rolls over into the
            // next one (on the 31st, a February date would otherwise show "Mar").
            now.set(Calendar.DAY_OF_MONTH, 1)

            // Rows are recycled, so all date views are hidden first; otherwise a row with one date
            // would keep the second date of the item it showed before.
            tvMonth1.visibility = View.GONE
            tvDay1.visibility = View.GONE
            tvMonth2.visibility = View.GONE
            tvDay2.visibility = View.GONE


            // dates arrive as "yyyy-MM-dd"
            try {
                // An empty date list or a part that is not a number throws here, is caught below,
                // and leaves date 1 hidden.
                val dateString: String = item.lastestActivityDate[0]
                val dateIntList: List<Int> = dateString.split("-").map{it.toInt()}
                // Calendar months are zero-based. Only the month field of the first of the
                // current month is changed, to get its localized short name.
                now.set(Calendar.MONTH, dateIntList[1]-1)
                // Month names are English only when the API language matches LANG_EN, ignoring
                // case; every other language gets Chinese short names.
                if(LocaleHelper.LANG_EN.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true)){
                    tvMonth1.text = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                } else {
                    tvMonth1.text = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE)
                }
                // The day goes through toInt, so a "05" part is shown as 5.
                tvDay1.text = dateIntList[2].toString()
                tvMonth1.visibility = View.VISIBLE
                tvDay1.visibility = View.VISIBLE
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // The second date reuses the same Calendar; only its month is overwritten, and the
                // day stays 1, so no rollover occurs.
                if(item.lastestActivityDate.size > 1) {
                    val dateString: String = item.lastestActivityDate[1]
                    val dateIntList: List<Int> = dateString.split("-").map{it.toInt()}
                    now.set(Calendar.MONTH, dateIntList[1]-1)
                    if(LocaleHelper.LANG_EN.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true)){
                        tvMonth2.text = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                    } else {
                        tvMonth2.text = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE)
                    }
                    tvDay2.text = dateIntList[2].toString()
                    tvMonth2.visibility = View.VISIBLE
                    tvDay2.visibility = View.VISIBLE
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

}
