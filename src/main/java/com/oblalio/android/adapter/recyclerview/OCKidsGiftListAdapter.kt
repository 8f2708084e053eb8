/*
 * Binds a list of gift groups to RecyclerView rows, each showing a thumbnail, name, available
 * quantity and point cost. onBindViewHolder fills those top-level fields, then hands the group to
 * ViewHolder.bindView. bindView decides how the row reacts to taps from the size of the group's
 * giftDetail list. A group with several details becomes an expandable row listing one inflated
 * sub-item per detail, while a group with one detail forwards taps straight to the listener.
 * Expanded state lives in a static map keyed by adapter position, owned by OffersListAdapter and
 * cleared when this adapter is constructed.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.LocaleHelper
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject

import java.lang.ref.WeakReference

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * The Context is held weakly. One click listener serves whole rows and sub-items, which it tells
 * apart by the clicked view's tag: an Int position, or a gift detail object.
 */
class OCKidsGiftListAdapter(c: Context, data: ArrayList<ApiResponseObject.SinoIDGiftGroupObject>?, listener: View.OnClickListener?) :
    RecyclerView.Adapter<OCKidsGiftListAdapter.ViewHolder>() {
    var mData = ArrayList<ApiResponseObject.SinoIDGiftGroupObject>()
    var mContext: WeakReference<Context>
    var listener: View.OnClickListener? = null

    init {
        this.listener = listener
        // expanded rows are tracked in the map shared with OffersListAdapter
        OffersListAdapter.ViewHolder.mapExpandedList.clear()
        // A null list becomes empty, so getItemCount returns 0 instead of failing.
        mData = data ?: ArrayList()
        mContext = WeakReference(c)
    }

    /**
     * Only swaps the list: nothing is notified and expansion entries are kept, so the caller must
     * refresh the adapter afterwards.
     */
    fun setData(data: ArrayList<ApiResponseObject.SinoIDGiftGroupObject>?) {
        mData = data ?: ArrayList()
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var ivImage: ImageView = itemView.findViewById(R.id.iv_gift_item_image)
        var ivArrow: ImageView = itemView.findViewById(R.id.iv_item_arrow)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_gift_item_title)
        var tvQty: TextView = itemView.findViewById(R.id.tv_gift_item_qty)
        var tvPoints: TextView = itemView.findViewById(R.id.tv_gift_item_pts)
        var clItemContainer: ConstraintLayout = itemView.findViewById(R.id.cl_item_container)
        var expandableLayout: ExpandableLayout = itemView.findViewById(R.id.el_kids_gift_item)
        var llSubItemContainer: LinearLayout = itemView.findViewById(R.id.ll_ockids_gift_subitem_list)

        fun bindView(item:ApiResponseObject.SinoIDGiftGroupObject, listener: View.OnClickListener?, c: WeakReference<Context>, pos:Int) {
            // Holders are recycled, so sub-items from the previously bound group are cleared
            // first; otherwise they would pile up. Its click listener goes too, so a group with no
            // details takes no tap.
            llSubItemContainer.removeAllViews()
            clItemContainer.setOnClickListener(null)
            ivArrow.visibility = View.VISIBLE
            ivArrow.rotation = 0f


            // Restores the stored state without animation, since this holder may last have shown
            // another position. The arrow rests at 0 degrees when expanded and 180 when collapsed.
            if(OffersListAdapter.ViewHolder.mapExpandedList.get(pos) != null){
                expandableLayout.expand(false)
            }else{
                expandableLayout.collapse(false)
            }
            if(!expandableLayout.isExpanded){
                ivArrow.rotation = 180f
            }


             // With more than one detail, tapping toggles the panel. The position goes into the
             // tags because the click handler reads it back from the clicked view to update the
             // map.
             if(item.giftDetail != null && item.giftDetail.size > 1){
                 expandableLayout.tag = pos
                 clItemContainer.tag = pos
                clItemContainer.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(p0: View?) {

                        if(expandableLayout.isExpanded){
                            expandableLayout.collapse()
                            ivArrow.rotation= 180f
                            OffersListAdapter.ViewHolder.mapExpandedList.remove(p0?.tag as Int)
                        }else{
                            ivArrow.rotation = 0f
                            expandableLayout.expand()
                            OffersListAdapter.ViewHolder.mapExpandedList.put(p0?.tag as Int,true)
                        }
                        // The outer listener is told after the toggle, receiving the container
                        // whose tag is the Int position.
                        listener?.onClick(clItemContainer)

                    }

                })


                 for (subitem:ApiResponseObject.SinoIDGiftDetailObject in item.giftDetail){
                     val subItemView = LayoutInflater.from(c.get())
                         .inflate(R.layout.item_ockids_gift_subitem, null)

                     subItemView.findViewById<TextView>(R.id.tv_subitem_title)?.text =subitem.getName()

                     // Example: quantity 5 gives the available label, a space and 5. Quantity 0
                     // gives the label and the out-of-stock text, with a line break between them
                     // only when the API language is English.
                     subItemView.findViewById<TextView>(R.id.tv_subitem_qty)?.text =
                         "${c.get()?.getString(R.string.available_qty) + " "}${if(subitem.quantity == 0)"${if(AppConstants.getCurrAPILanguage() == LocaleHelper.LANG_EN) "\n" else "" }${ c.get()?.getString(R.string.out_of_stock)}" else subitem.quantity}"

                     subItemView.findViewById<TextView>(R.id.tv_gift_item_pts)?.text = subitem.point.toString()
                     // Each sub-item carries its detail in the tag so the shared listener can tell
                     // which gift was picked.
                     subItemView.findViewById<RelativeLayout>(R.id.rl_subitem_container)?.tag = subitem
                     subItemView.findViewById<RelativeLayout>(R.id.rl_subitem_container)?.setOnClickListener(listener)
                     llSubItemContainer.addView(subItemView)
                 }
             }else if(item.giftDetail != null && item.giftDetail.size > 0){
                 clItemContainer.setOnClickListener(listener)
                 clItemContainer.tag = item.giftDetail[0]
                 ivArrow.visibility = View.GONE
            }

        }
        companion object{
            var mapExpandedList = HashMap<Int,Boolean>()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(mContext.get())
                .inflate(R.layout.item_ockids_gift_rv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = mData.get(position)
        // Requires the Context still be reachable; the !! throws once it has been collected.
        Glide.with(mContext.get()!!).load(item.thumbnail).into(holder.ivImage)
        holder.tvTitle.text = item.getName()
        holder.tvQty.text =  "${mContext.get()?.getString(R.string.available_qty) + " "}${if(item.total_quantity == 0)"${if(LocaleHelper.LANG_EN == AppConstants.getCurrAPILanguage()) "\n" else "" }${ mContext.get()?.getString(R.string.out_of_stock)}" else item.total_quantity}"
        // A minimum-point group shows a trailing plus, so 200 becomes 200+.
        holder.tvPoints.text = if(item.isMiniumPoint) "${item.point.toString()}+" else item.point.toString()
        // Runs last; it resets the arrow, click handler and sub-item list, which depend on the
        // group's details.
        holder.bindView(item, listener, mContext, position)
    }

    override fun getItemCount(): Int {
        // Counts groups only; sub-items are views inside a row, not separate adapter items.
        return mData.size
    }

}
