/*
 * Shows a route split into floor-by-floor steps as pages in a ViewPager, each page telling the
 * user how to get from its step to the next one. The step list comes in through setValueList,
 * which stores it in the base adapter and builds an indicator icon for every page at the same
 * time. getView reads the current step and the one after it to pick the instruction text. The last
 * page points to the destination shop instead. setValueList must run before the indicator asks for
 * icons, because the icon map only exists after that call.
 */
package com.oblalio.android.adapter.viewpager

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.oblalio.android.R
import com.oblalio.android.mallNavi.RouteDescForFloor
import com.oblalio.android.viewpager.BasicPagerAdapter
import com.oblalio.android.viewpager.IconPagerAdapter

class MallNaviRouteDescAdapter(private val mContext: Context) : BasicPagerAdapter<RouteDescForFloor>(), IconPagerAdapter {
    /**
     * Maps each page index to an indicator drawable. It is rebuilt on every setValueList call so
     * its size always matches the list just set.
     */
    private var iconArray: SparseIntArray? = null
    private var res: IntArray? = null

    var listener: View.OnClickListener? = null

    override fun getCount(): Int {
        return if (dataList != null && dataList.size > 0) dataList.size else 0
    }

    /**
     * Passes the list to the base adapter first. A null list is then replaced with an empty one,
     * so dataList.size and getCount stay usable and no icons are built.
     */
    fun setValueList(valueList: ArrayList<RouteDescForFloor>?) {
        super.setValue(valueList)
        if (valueList == null) {
            dataList = ArrayList<RouteDescForFloor>()
        }
        val size = dataList.size

        iconArray = SparseIntArray(size)
        for (i in 0 until size) {
            // every page uses the plain indicator dot
            iconArray!!.put(i, R.drawable.icon_indicator_dot)
        }
    }

    fun setOnClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    @SuppressLint("InflateParams")
    override fun getView(convertView: View?, position: Int, container: ViewPager): View {
        var convertView = convertView
        val holder: ViewHolder

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_mall_navi_route_vp, null)

            holder = ViewHolder()
            holder.tvText = convertView.findViewById<View>(R.id.tv_route_desc) as TextView
            holder.tvLevel = convertView.findViewById<View>(R.id.tv_route_level) as TextView
            holder.tvBuilding = convertView.findViewById<View>(R.id.tv_route_building) as TextView

            convertView.tag = holder
            container.addView(convertView)
        } else {
            holder = convertView.tag as ViewHolder
        }

        val cur = getItem(position)

        // For three steps, pages 0 and 1 describe moving on to steps 1 and 2, and page 2 fails
        // this test and shows the shop instead. A change of building is checked first, so a move
        // into another building's car park still gets the footbridge text.
        if (position + 1 < getCount()) {
            if (cur.currentBuilding != getItem(position + 1).currentBuilding) {
                holder.tvText?.text = mContext.getString(R.string.mall_navi_to_building_by_footbridge,
                        getItem(position).currentFloorName, getItem(position + 1).currentBuilding)
            } else  //if building is the same
            {
                // The destination decides between car-park and floor wording, while the current
                // step's isLift decides between lift and escalator wording.
                if (getItem(position + 1).isCarpark) {
                    if (getItem(position).isLift) {
                        holder.tvText?.text = mContext.getString(R.string.mall_navi_lift_to_carpark,
                                getItem(position + 1).currentFloorName)
                    } else {
                        holder.tvText?.text = mContext.getString(R.string.mall_navi_esc_to_carpark,
                                getItem(position + 1).currentFloorName)
                    }
                } else { //not carpark
                    if (getItem(position).isLift) {
                        holder.tvText?.text = mContext.getString(R.string.mall_navi_lift_to_floor,
                                getItem(position + 1).currentFloorName)
                    } else {
                        holder.tvText?.text = mContext.getString(R.string.mall_navi_to_escalator,
                                getItem(position + 1).currentFloorName)
                    }
                }
            }
        } else { //當已經要來到最後的一個shop了
            holder.tvText?.text = mContext.getString(R.string.mall_navi_to_shop, cur.shopName)
        }

        holder.tvLevel?.text = cur.currentFloorName
        holder.tvBuilding?.text = cur.currentBuilding
        // A car-park step shows a second line under the building name instead of replacing it.
        if (cur.isCarpark)
            holder.tvBuilding?.text = cur.currentBuilding + "\n" + mContext.getString(R.string.car_park)

        return convertView
    }

    override fun getIconCount(): Int {
        return if (dataList != null) dataList.size else 0
    }

    override fun getIconResId(index: Int): Int {
        // The index wraps around the map size, so with three pages an index of 4 gives 4 % 3 = 1.
        return iconArray!!.get(index % iconArray!!.size())
    }

    private class ViewHolder {
        internal var tvText: TextView? = null
        internal var tvLevel: TextView? = null
        internal var tvBuilding: TextView? = null
    }
}
