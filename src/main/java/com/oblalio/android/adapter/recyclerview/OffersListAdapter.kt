/*
 * Binds a list of offer items into expandable card rows, and shows a category subheader wherever
 * an item's cat_header_id differs from the item before it. The adapter holds the list and a weakly
 * referenced context. onBindViewHolder loads the image and passes the texts, favourite icon and
 * expand state to ViewHolder.bindView. It then decides whether the subheader shows and tags the
 * share and favourite icons with the position for the shared click listener. Expanded rows are
 * tracked by position in a companion-object map that every holder uses, so expand state survives
 * view recycling; the map is cleared when the adapter is built or its data is replaced.
 */
package com.oblalio.android.adapter.recyclerview

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.oblalio.android.dp
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.OfferItem

import java.lang.ref.WeakReference

import net.cachapa.expandablelayout.ExpandableLayout

open class OffersListAdapter(c: Context,data: ArrayList<OfferItem>?,var listener: View.OnClickListener?) : RecyclerView.Adapter<OffersListAdapter.ViewHolder>(), SectionIndexer {

    /**
     * When false, every subheader is hidden whatever the category changes.
     */
    var hasSubHeader = true

    var mData: ArrayList<OfferItem>

    var mContext:WeakReference<Context>

    init {
        // Expand flags are keyed by position, so flags from any earlier list are dropped because
        // those positions would now point at different items.
        ViewHolder.mapExpandedList.clear()
        mData = data ?: ArrayList<OfferItem>()
        mContext = WeakReference(c)
    }

    override fun getSections(): Array<Any> {
        TODO("not implemented")
    }

    /**
     * Returns the item's category id rather than an index into getSections; onBindViewHolder
     * compares neighbouring values to find where a new category begins.
     */
    override fun getSectionForPosition(position: Int): Int {
        return mData[position].cat_header_id
    }

    /**
     * Null becomes an empty list; this does not notify RecyclerView, so the caller must refresh
     * the adapter after replacing data.
     */
    fun setData(data: ArrayList<OfferItem>?){
        mData = data ?: ArrayList<OfferItem>()
        ViewHolder.mapExpandedList.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext.get()).inflate(R.layout.item_offers_rv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        Glide.with(mContext.get()!!).load(item.imageUrl).into(holder.ivOfferImage)
        holder.bindView(item,mContext.get()!!,position,listener)

        if(hasSubHeader){
            // Height and bottom padding are reset on every bind because a recycled holder may
            // still carry first-row padding or a GONE state from another position.
            holder.tvSubHeader.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.tvSubHeader.setPadding(15.dp(), 0, 0, 10.dp())
            // With category ids [3,3,5], headers show at positions 0 and 2 and are hidden at 1;
            // only position 0 loses its bottom padding.
            if(position == 0){
                holder.tvSubHeader.visibility = View.VISIBLE
                holder.tvSubHeader.text = item.cat_header_title
                holder.tvSubHeader.setPadding(15.dp(), 0, 0, 0)
            }else if(position >= 1 && getSectionForPosition(position) != getSectionForPosition(position-1)){
                holder.tvSubHeader.visibility = View.VISIBLE
                holder.tvSubHeader.text = item.cat_header_title
            }else{
                holder.tvSubHeader.text = null
                holder.tvSubHeader.visibility = View.GONE
            }
        }else{
            holder.tvSubHeader.visibility = View.GONE
        }

        // The position tags let the shared listener tell which item's share or favourite icon was
        // tapped.
        holder.ivShare.tag = position
        holder.ivFavourite.tag = position

        holder.ivShare.setOnClickListener(listener)
        holder.ivFavourite.setOnClickListener(listener)


    }




    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Section index is returned unchanged as the adapter position.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return sectionIndex
    }

    /**
     * Finds all row views once per inflated layout; bindView fills them from one OfferItem and
     * wires the expand toggle.
     */
    class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView) {

        var tvSubHeader: TextView = itemView.findViewById(R.id.tv_offer_item_subheader)
        var ivOfferImage: ImageView = itemView.findViewById(R.id.iv_offer_item_image)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_offer_item_title)
        var tvDesc: TextView = itemView.findViewById(R.id.tv_offer_item_desc)
        var tvDate: TextView = itemView.findViewById(R.id.tv_offer_item_date)
        var ivShare: ImageView = itemView.findViewById(R.id.iv_offer_item_share)
        var ivFavourite: ImageView = itemView.findViewById(R.id.iv_offer_item_favourite)
        var tvTnCLabel: TextView = itemView.findViewById(R.id.tv_offer_item_tnc_label)
        var tvTnC: TextView = itemView.findViewById(R.id.tv_offer_item_tnc)
        var llItemContainer: LinearLayout = itemView.findViewById(R.id.ll_item_container)
        var llItemOffer: LinearLayout = itemView.findViewById(R.id.ll_item_offer)
        var extContainer: ExpandableLayout = itemView.findViewById(R.id.el_offer_item)



        /**
         * Draws the item's texts and favourite icon, then restores the expand state from
         * mapExpandedList without animation, so a recycled row matches what the user last chose
         * for that position.
         */
        fun bindView(item: OfferItem, context: Context, pos:Int, clickListener: View.OnClickListener?){

            if(tvSubHeader.visibility == View.VISIBLE){
            }

            tvTitle.text = item.name
            tvDesc.text = item.description
            tvDate.text = context.getString(R.string.valid_till, item.validTillDisplay)
            tvTnC.text = item.termsNConditions
            // The label is underlined by wrapping the string in a u tag and parsing it as HTML.
            tvTnCLabel.text = Html.fromHtml("<u>${context.getString(R.string.terms_and_conditions)}</u>")

            if(item.isFavorite){
                ivFavourite.setImageResource(R.drawable.offer_add_favourite_added)
            }else{
                ivFavourite.setImageResource(R.drawable.offer_add_favourite)
            }

            // Restore the expanded state remembered for this position without animating
            if (mapExpandedList[pos] != null) {
                extContainer.expand(false)
            } else {
                extContainer.collapse(false)
            }

            // The tag is rewritten on each bind, so the click handler reads the position currently
            // bound to this holder.
            llItemOffer.tag = pos
            llItemOffer.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    // Collapsing removes the position's entry. Expanding records it and forwards
                    // the click to clickListener with llItemOffer as the view, so the outer
                    // listener hears only expansions.
                    if (extContainer.isExpanded()) {
                        extContainer.collapse()
                        mapExpandedList.remove(view.tag as Int)
                    } else {
                        extContainer.expand()
                        mapExpandedList.put(view.tag as Int, true)
                        clickListener?.onClick(llItemOffer)
                    }
                }
            })

        }


        companion object {
            /**
             * Keyed by adapter position; the presence of a key means expanded, and the Boolean
             * value is not read.
             */
            var mapExpandedList: HashMap<Int, Boolean> = HashMap()
        }

    }
}
