/*
 * Backs an expandable list in which the groups are read from dataSetCat by index. Each group's
 * children are found by looking that category object up in the Hashtable. Both category and place
 * names are taken in the current API language. Rows are recycled, so every bind resets the text,
 * icon, tag and listener of the row it is given. The one shared listener tells place rows apart
 * only by the tag.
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
import com.oblalio.android.AppConstants
import com.oblalio.android.R
import com.oblalio.android.mallNavi.MallFacilityDataObj
import java.util.ArrayList
import java.util.Hashtable

/**
 * Facility categories as groups (category name and icon) and their places as children. A place
 * row carries its facility uuid as its tag.
 */
class FacilityExpListAdapter(
        private val context: Context,
        private val dataSetCat: ArrayList<MallFacilityDataObj>,
        private val dataSetChild: Hashtable<MallFacilityDataObj, List<MallFacilityDataObj>>,
        private val listener: View.OnClickListener?
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = dataSetCat.size

    /**
     * A category with no entry in the map counts as having zero children, so its group expands
     * empty instead of failing.
     */
    override fun getChildrenCount(groupPosition: Int): Int = dataSetChild[dataSetCat[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): MallFacilityDataObj = dataSetCat[groupPosition]

    /**
     * The list asks only for positions below getChildrenCount, so the entry exists here; a
     * category missing from the map never reaches this line.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): MallFacilityDataObj =
            dataSetChild[dataSetCat[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * The id is the position within its group only, so children of different groups share ids.
     * This is allowed because hasStableIds is false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A recycled row still shows the previous group until the name and icon below overwrite
        // it.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_exp_list_group, parent, false)
        val cat = getGroup(groupPosition)
        view.findViewById<TextView>(R.id.tv_exp_group_name).text = cat.getFacilityCatName(AppConstants.getCurrAPILanguage())
        val icon = view.findViewById<ImageView>(R.id.iv_exp_group_icon)
        // Loading into a reused ImageView cancels Glide's earlier request for it, so a slow icon
        // of an old group cannot land on this row.
        Glide.with(context).load(cat.icon).into(icon)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_exp_list_child, parent, false)
        val facility = getChild(groupPosition, childPosition)
        view.findViewById<TextView>(R.id.tv_exp_child_name).text = facility.getFacilityName(AppConstants.getCurrAPILanguage())
        // The tag and listener are set on every bind, so a recycled row never keeps the uuid of
        // the facility it showed before.
        view.tag = facility.facility_uuid
        view.setOnClickListener(listener)
        return view
    }
}
