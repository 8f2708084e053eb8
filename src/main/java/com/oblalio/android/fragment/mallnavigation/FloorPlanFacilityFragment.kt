/*
 * Builds a list of buildings from MallNavigationDataManager, each showing its visible floors and,
 * under every floor, a row-wrapped strip of facility icons with one icon per distinct facility.
 * setupContent runs once the activity is created and walks buildings, then floors sorted by their
 * "order" info. For each floor it calls setupOC, which removes duplicate entity nodes, turns them
 * into MallFacilityDataObj through reflection, sorts them and lays out the icons. Each floor row
 * is tagged with the floor plan name and wired to the click listener taken from the host activity
 * in onAttach.
 */
package com.oblalio.android.fragment.mallnavigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.dp
import com.oblalio.android.mallNavi.MallFacilityDataObj
import com.oblalio.android.mallNavi.MallNavigationDataManager
import com.calvetra.sdk.qtracker.core.model.location.QFloorPlan
import com.calvetra.sdk.qtracker.core.model.location.node.QEntityNode

import java.lang.reflect.Field

class FloorPlanFacilityFragment : BaseFragment() {
    /**
     * Set in onAttach only when the host activity implements View.OnClickListener; otherwise it
     * stays null and is handed as is to every floor row.
     */
    var activityClickCallback: (View.OnClickListener)? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupContent()
    }

    fun setupContent() {
        // The container is emptied before the readiness check, so calling this again never
        // duplicates rows, and data that is not ready leaves it blank.
        var buildingContainer = view(R.id.ll_building_container) as LinearLayout?
        buildingContainer?.removeAllViews()
        if (!MallNavigationDataManager.getInstance().isDataReady) return
        val buildingList = MallNavigationDataManager.getInstance().buildingList
        val buildingDetailList = MallNavigationDataManager.getInstance().mapBuildingDetailList
        for (building in buildingList) {
                val buildingItemView: View =
                    LayoutInflater.from(context).inflate(R.layout.layout_building_facility_level, null)
                val ll_mall_faci = buildingItemView.findViewById<LinearLayout>(R.id.ll_mall_faci)
                val mall_name = buildingItemView.findViewById(R.id.tv_mall_facility_list_title) as TextView?
                mall_name?.text = Utility.getCorrectString(
                    building.getInfo().get("nameEn"),
                    building.getInfo().get("nameTc"),
                    building.getInfo().get("nameSc")
                )
                val floorPlanList: MutableList<QFloorPlan> = ArrayList<QFloorPlan>()
                // The !! throws if the building id has no entry in mapBuildingDetailList.
                var floorPlans: List<QFloorPlan> =
                    buildingDetailList.get(building.getId())?.getFloorPlanList()!!
                // Any floor whose info has an "isHidden" key is dropped, whatever the key's value
                // is.
                floorPlans = floorPlans.filter {
                    it.info["isHidden"] == null
                }
                floorPlanList.addAll(floorPlans)
                // A floor with a non-numeric "order" throws NumberFormatException here; a floor
                // with no "order" gets a null key, which sortBy places before every numbered
                // floor.
                floorPlanList.sortBy { it.info["order"]?.toInt() }
                // 開始 set floor levels

            for (floorPlan in floorPlanList) {
                val floorPlanId = floorPlan.id
                val qEntityList =
                    MallNavigationDataManager.getInstance()
                        .mapFloorFacilityNodeList.get(floorPlanId)
                val nameEn = floorPlan.info["nameEn"]
                val nameTc = floorPlan.info["nameTc"]
                val nameSc = floorPlan.info["nameSc"]
                // The floor plan name becomes the row's tag, so the click listener can tell which
                // floor was tapped.
                setupOC(qEntityList, Utility.getCorrectString(nameEn, nameTc, nameSc), ll_mall_faci, floorPlan.name)
            }
            // Buildings left with no visible floors are never added to the container.
            if (floorPlanList.size != 0) {
                (view(R.id.ll_building_container) as LinearLayout?)?.addView(buildingItemView)

            }
        }
    }

    fun setupOC(
        qEntityList: ArrayList<QEntityNode>?,
        floorName: String?,
        llMall: LinearLayout,
        tag: String
    ) {
        val floorPlanFacilities: View =
            LayoutInflater.from(context!!).inflate(R.layout.layout_floorplan_facility, null)
        // 添加 facility icon
        var ll_floor_facility_v_container =
            floorPlanFacilities.findViewById<LinearLayout>(R.id.ll_floor_facility_vcontainer)
        //同样的数据只放一个图标、需要先去重
        //genrate id map
        val facilityIdMap: MutableMap<String, QEntityNode> = HashMap<String, QEntityNode>()
        // A floor with no facility list still gets a row, showing only its name with no icons.
        if (qEntityList == null) {
            val tv_floorname: TextView = floorPlanFacilities.findViewById(R.id.tv_floorname)
            tv_floorname.setText(floorName)
            floorPlanFacilities.tag = tag
            floorPlanFacilities.setOnClickListener(activityClickCallback)
            llMall.addView(floorPlanFacilities)
            return
        } else {
            for (qentityNode in qEntityList) {
                // The first node seen for a facility id is kept and later nodes with that id are
                // skipped. Every node must carry the facility id, or the !! in the put throws.
                if (!facilityIdMap.containsKey(qentityNode.poi.info.get(MallNavigationDataManager.ENTITY_INFO_FACILITY_ID))) {
                    facilityIdMap.put(
                        qentityNode.poi.info.get(MallNavigationDataManager.ENTITY_INFO_FACILITY_ID)!!,
                        qentityNode
                    )
                }
            }
        }
        // Despite its name, this list holds one object per distinct facility id.
        val duplicateList: MutableList<MallFacilityDataObj> = ArrayList<MallFacilityDataObj>()
        for (key in facilityIdMap.keys) {
            val qEntityNode = facilityIdMap.get(key)
            val info: Map<String, String> = qEntityNode!!.poi.info
            duplicateList.add(convertQentityNodeToMallFacilityDataObj(info))
        }
        //排序
        duplicateList.sort()

        // how many 35dp icons fit into one row
        val sizePerLine = (Configure.SCREEN_WIDTH - 150.dp()) / 35.dp()
        // With a 1080 px screen at a density of 3, the per-row limit is (1080 − 450) / 105 = 6,
        // because each icon takes 30dp plus a 5dp margin.
        var tmp = LinearLayout(context!!)
        tmp.orientation = LinearLayout.HORIZONTAL
        for (facility in duplicateList) {
            val img = ImageView(context!!)
            val layoutParams = LinearLayout.LayoutParams(30.dp(), 30.dp())
            layoutParams.rightMargin = 5.dp()
            Glide.with(context!!).load(facility.icon).into(img)
            // With a limit of 6 and 14 icons, the else branch flushes two full rows of 6, and the
            // loop ends with 2 icons still pending. If the limit is 0 or less, this check always
            // fails, so an empty row is flushed first and then every icon is placed on its own
            // row.
            if (tmp.childCount < sizePerLine) {
                tmp.addView(img, layoutParams)
            } else {
                // current row is full, start a new one
                val layoutParams2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams2.topMargin = 5.dp()
                ll_floor_facility_v_container.addView(tmp, layoutParams2)
                tmp = LinearLayout(context!!)
                tmp.orientation = LinearLayout.HORIZONTAL
                tmp.addView(img, layoutParams)
            }
        }
        // Only the last, possibly partial row is added here. Its top margin is set only when an
        // earlier row exists, so a floor with a single row sits flush.
        if (tmp.childCount > 0) {
            //视图有子视图才展示出来
            val layoutParams2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (ll_floor_facility_v_container.childCount > 0) {
                layoutParams2.topMargin = 5.dp()
            }
            ll_floor_facility_v_container.addView(tmp, layoutParams2)
        }
        val tv_floorname: TextView = floorPlanFacilities.findViewById(R.id.tv_floorname)
        tv_floorname.setText(floorName)
        floorPlanFacilities.tag = tag
        floorPlanFacilities.setOnClickListener(activityClickCallback)
        llMall.addView(floorPlanFacilities)
    }

    /**
     * Each declared field is filled from the info entry with the same name. A field that cannot
     * take a String fails the first set. If that field is named "order" (in any case), the string
     * is parsed to Int instead. Other failing fields, or an absent or non-numeric order, keep
     * their default value.
     */
    fun convertQentityNodeToMallFacilityDataObj(info: Map<String, String>): MallFacilityDataObj {
        val mallFacilityDataObj = MallFacilityDataObj()
        val fields: Array<Field>
        fields = mallFacilityDataObj.javaClass.getDeclaredFields()
        var isOnlyCheckOrder: Boolean
        for (field in fields) {
            try {
                field.setAccessible(true)
                field.set(mallFacilityDataObj, info.get(field.getName()))
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    isOnlyCheckOrder = "order".equals(field.getName(), ignoreCase = true)
                    if (isOnlyCheckOrder) {
                        // the order field is numeric, so parse the string value
                        field.set(mallFacilityDataObj, info.get(field.getName())!!.toInt())
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
        return mallFacilityDataObj
    }

/**
 * The root layout must contain ll_building_container; without it setupContent renders nothing,
 * because the lookup is null-safe.
 */
override fun getLayoutID(): Int {
        return R.layout.fragment_mall_navi_facility_list
    }



/**
 * Nothing is bound here, since setupContent looks up the views it needs.
 */
override fun connectViews() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host activity that is not a listener makes the cast throw, and that exception is
        // swallowed here.
        try {
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * The bundle is stored as the fragment's arguments, but nothing in this class reads it.
         */
        fun newInstance(bundle: Bundle): FloorPlanFacilityFragment {
            val fragment = FloorPlanFacilityFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
