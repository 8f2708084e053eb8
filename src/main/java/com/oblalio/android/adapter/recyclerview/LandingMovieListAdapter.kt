/*
 * Shows movie posters in a RecyclerView. Each row is inflated from one layout, gets its film's
 * mini image through Glide, and has its container tagged with the item and given the shared click
 * listener. Data arrives through the constructor or setData, and either one turns null into an
 * empty list. The Context is held weakly and read back on every create and bind.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.widget.FitHeightImageView
import java.lang.ref.WeakReference
import java.util.ArrayList

class LandingMovieListAdapter(c: Context, data: ArrayList<ApiResponseObject.MovieListItem>?, var listener: View.OnClickListener?): RecyclerView.Adapter<LandingMovieListAdapter.ViewHolder>() {
    var mData: ArrayList<ApiResponseObject.MovieListItem> = arrayListOf()
    var mContext: WeakReference<Context>

    init {
        // This runs after mData's initializer, because Kotlin runs property initializers and init
        // blocks in declaration order. Assigning mContext afterwards works because setData never
        // reads it.
        setData(data)
        mContext = WeakReference(c)
    }

    fun setData(data: ArrayList<ApiResponseObject.MovieListItem>?) {
        mData = if (data == null) arrayListOf() else data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_landing_movie_list_rv, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]

        Glide.with(mContext.get()!!).load(item.film_detail.image_mini).into(holder.ivImage)

        holder.llContainer.tag = item
        holder.llContainer.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imgRatio = 1.4056f

        var ivImage: FitHeightImageView = itemView.findViewById(R.id.iv_movie_item)
        var llContainer: LinearLayout = itemView.findViewById(R.id.ll_landing_movie_item_container)
    }

}
