/*
 * Shows movies as titled posters. Each row is inflated from one layout, gets its film's mini image
 * through Glide and its title, and has its container tagged with the item and given the shared
 * click listener. Data arrives through the constructor or setData, and either one turns null into
 * an empty list. The Context is held weakly.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.widget.FixRatioImageView
import java.lang.ref.WeakReference
import java.util.ArrayList

class MovieListAdapter(c: Context, data: ArrayList<ApiResponseObject.MovieListItem>?, var listener: View.OnClickListener?): RecyclerView.Adapter<MovieListAdapter.ViewHolder>() {
    var mData: ArrayList<ApiResponseObject.MovieListItem> = arrayListOf()
    var mContext: WeakReference<Context>

    init {
        setData(data)
        mContext = WeakReference(c)
    }

    fun setData(data: ArrayList<ApiResponseObject.MovieListItem>?) {
        // Keeps the caller's list by reference rather than a copy, and does not notify the
        // RecyclerView. A caller that swaps or edits the list after attaching must call a notify
        // method itself.
        mData = if (data == null) arrayListOf() else data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_movie_list_rv, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]

        Glide.with(mContext.get()!!).load(item.film_detail.image_mini).into(holder.ivImage)

        holder.tvTitle.text = item.film_detail.title

        holder.llContainer.tag = item
        holder.llContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imgRatio = 1.4056f

        var tvTitle: TextView = itemView.findViewById(R.id.tv_movie_item_title)
        var ivImage: FixRatioImageView = itemView.findViewById(R.id.iv_movie_item)
        var llContainer: LinearLayout = itemView.findViewById(R.id.ll_item_container)

        /**
         * Runs once per holder at creation, so a recycled holder keeps the ratio without setting
         * it again on each bind.
         */
        init {
            ivImage.setRatio(imgRatio)
        }
    }

}
