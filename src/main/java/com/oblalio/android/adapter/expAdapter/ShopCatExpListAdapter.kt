/*
 * Groups come from dataSetCat by index, and children from the Hashtable entry of that category.
 * Shop lists are loaded lazily: expanding a group that has no children yet calls requestDataUpdate
 * with its position. The adapter does nothing more after that call. Shops appear only once the
 * caller has put a list into dataSetChild for that category and refreshed the adapter. Rows are
 * recycled and fully rebound each time, and the shared listener identifies a shop only through the
 * row's tag.
 */
package com.oblalio.android.adapter.expAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.ShopCategoryListItem
import com.oblalio.android.api.ApiResponseObject.ShopListItem
import java.util.ArrayList
import java.util.Hashtable

/**
 * Shop categories as groups and their shops as children. A group's shops are asked for through
 * requestDataUpdate when the group is expanded while it has none yet. A shop row carries its
 * mall navigation uuid as its tag.
 */
class ShopCatExpListAdapter(
        private val context: Context,
        private val dataSetCat: ArrayList<ShopCategoryListItem>,
        private val dataSetChild: Hashtable<ShopCategoryListItem, MutableList<ShopListItem>>,
        private val requestDataUpdate: ExpListRequestDataUpdate,
        private val listener: View.OnClickListener?
) : BaseExpandableListAdapter() {

    /**
     * The caller implements this to fetch one category's shops.
     */
    abstract class ExpListRequestDataUpdate {
        /**
         * pos is a group position, so dataSetCat[pos] is the key the fetched list must be stored
         * under.
         */
        abstract fun requestUpdateForGroupPos(pos: Int)
    }

    override fun getGroupCount(): Int = dataSetCat.size

    /**
     * A category not yet fetched has no map entry and counts as zero children. That zero is what
     * makes onGroupExpanded ask for it.
     */
    override fun getChildrenCount(groupPosition: Int): Int = dataSetChild[dataSetCat[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): ShopCategoryListItem = dataSetCat[groupPosition]

    /**
     * Reached only for positions below getChildrenCount, so the entry exists whenever a child is
     * drawn.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): ShopListItem =
            dataSetChild[dataSetCat[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        // The request fires on every expansion while the group is still empty. Collapsing and
        // reopening before the answer arrives asks again, and so does a category whose shop list
        // really is empty.
        if (getChildrenCount(groupPosition) == 0) {
            requestDataUpdate.requestUpdateForGroupPos(groupPosition)
        }
    }

    /**
     * The convertView is reused, so the name and icon below must overwrite what the previous group
     * left.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_exp_list_group, parent, false)
        val cat = getGroup(groupPosition)
        view.findViewById<TextView>(R.id.tv_exp_group_name).text = cat.name
        val icon = view.findViewById<ImageView>(R.id.iv_exp_group_icon)
        Glide.with(context).load(cat.iconUrl).into(icon)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_exp_list_child, parent, false)
        val shop = getChild(groupPosition, childPosition)
        view.findViewById<TextView>(R.id.tv_exp_child_name).text = shop.name
        // When a shop has no place, the tag becomes null, and the listener receives a row with no
        // uuid.
        view.tag = shop.place?.mallNaviUUID
        // The listener is set on every bind, together with the tag, so a reused row cannot keep an
        // earlier shop's tag.
        view.setOnClickListener(listener)
        return view
    }
}
