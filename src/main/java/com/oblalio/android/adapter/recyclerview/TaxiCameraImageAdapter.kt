/*
 * Lists taxi-stand camera frames, each delivered as Base64 image data that is decoded at bind time
 * and loaded by Glide into a custom target. That target crops the frame according to the
 * configured mall before putting it into the row's ImageView. Each ViewHolder keeps its latest
 * target, so a rebind clears the earlier load first. Only the call-taxi text gets the shared click
 * listener, and setData swaps the list without notifying the adapter.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.oblalio.android.Configure
import com.oblalio.android.MallConfigure
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import java.lang.ref.WeakReference

class TaxiCameraImageAdapter(
    c:Context,
    data: ArrayList<ApiResponseObject.TransportTaxiObj>?,
    var listener: View.OnClickListener?
) : RecyclerView.Adapter<TaxiCameraImageAdapter.ViewHolder>() {

    /**
     * A null list is stored as an empty one, so the adapter shows no rows.
     */
    var mData: ArrayList<ApiResponseObject.TransportTaxiObj> = data ?: ArrayList()
    var mContext: WeakReference<Context> = WeakReference(c)

    fun setData(data: ArrayList<ApiResponseObject.TransportTaxiObj>?) {
        this.mData = data ?: ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext.get()).inflate(R.layout.item_taxi_rv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val taxicam: ApiResponseObject.TransportTaxiObj = mData[position]
        // Base64.decode throws IllegalArgumentException on malformed data, and nothing here
        // catches it.
        val imageByteArray = Base64.decode(taxicam.imageData, Base64.DEFAULT)
        // The !! requires the context to still be reachable when a row binds.
        holder.bindView(mContext.get()!!, imageByteArray)
        holder.tvMall.text = taxicam.name
        holder.tvDesc.text = taxicam.description
        holder.tvCallTaxi.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvMall: TextView = itemView.findViewById(R.id.tv_taxi_loc)
        var tvDesc: TextView = itemView.findViewById(R.id.tv_taxi_desc)
        var ivImage: ImageView = itemView.findViewById(R.id.iv_taxi_cam)
        var tvCallTaxi: TextView = itemView.findViewById(R.id.tv_call_taxi)
        var container: ConstraintLayout = itemView.findViewById(R.id.cl_item_container)
        // The frame load last started for this row; a recycled row clears it before loading anew.
        var target: SimpleTarget<Drawable>? = null

        /**
         * Takes the already decoded bytes; the crop runs in onResourceReady on the frame Glide
         * delivers.
         */
        fun bindView(context: Context, imageByteArray: ByteArray) {
            // crops the camera frame to the relevant area depending on the mall
            val cropTarget = object : SimpleTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // The cast expects Glide to hand back a BitmapDrawable for the decoded bytes.
                    val bitmap = (resource as BitmapDrawable).bitmap
                    // OC crops from x 1200, y 400. The width is 1920 for frames wider than 3120,
                    // otherwise the width to the right of x 1200, and the height keeps the frame's
                    // aspect ratio: a 1920x1080 frame gives 720 wide and 720*1080/1920 = 405 high.
                    if (MallConfigure.mallName == Configure.Mall.OC && bitmap != null && bitmap.width > 1200 && bitmap.height > 400) {
                        val tempWidth =
                            if (bitmap.width > 3120) 1920 else bitmap.width - 1200
                        val newBitmapWidthByHeight =
                            tempWidth * bitmap.height / bitmap.width
                        val bitmap1 = Bitmap.createBitmap(
                            bitmap,
                            1200,
                            400,
                            tempWidth,
                            newBitmapWidthByHeight
                        )
                        ivImage.setImageBitmap(bitmap1)
                    } else if (MallConfigure.mallName == Configure.Mall.CW && bitmap != null) {
                        // CW keeps the right three quarters of the frame from the top, at the full
                        // aspect ratio: a 1920x1080 frame gives a 1440x810 crop starting at x 480.
                        val tempWidth = bitmap.width * 3 / 4
                        val tempHeight = bitmap.height * tempWidth / bitmap.width
                        val bitmap1 = Bitmap.createBitmap(
                            bitmap,
                            bitmap.width / 4,
                            0,
                            tempWidth,
                            tempHeight
                        )
                        ivImage.setImageBitmap(bitmap1)
                    } else if (MallConfigure.mallName == Configure.Mall.TMTP && bitmap != null && bitmap.width >= 1920 && bitmap.height >= 720) {
                        // TMTP takes a fixed 1440x720 region starting at x 480, from frames at
                        // least 1920 wide and 720 high.
                        val bitmap1 = Bitmap.createBitmap(
                            bitmap,
                            480,
                            0,
                            1440,
                            720)
                        ivImage.setImageBitmap(bitmap1)
                    } else {
                        // Other malls, and OC or TMTP frames too small to crop, show the whole frame.
                        ivImage.setImageBitmap(bitmap)
                    }
                }
            }
            // Cancels the load from the previous binding, so a late frame for the old item cannot
            // land in this recycled row, then stores the new target for the next rebind.
            Glide.with(context).clear(target)
            target = Glide.with(context)
                .load(imageByteArray)
                .into(cropTarget)
        }

    }

}
