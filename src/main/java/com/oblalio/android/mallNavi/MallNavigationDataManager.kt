/*
 * Loads a project's buildings through the QTracker SDK and indexes their nodes by floor plan for
 * mall navigation, behind one shared instance. initQBSTracking authenticates, then requests every
 * building's detail; each detail that arrives is collected, and once the count covers all
 * remaining buildings, separateNodesByFloorPlanId groups the nodes into per-floor maps, sets
 * isDataReady and notifies the waiting listeners. Facility search data is built from the facility
 * nodes the first time a search runs. separateRouteByFloorPlan splits a computed route into
 * per-floor node segments using the same maps. Callers read this state directly from public
 * mutable fields after the ready callback.
 */
package com.oblalio.android.mallNavi

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import com.oblalio.android.ParkingHelper
import com.oblalio.android.Utility
import com.calvetra.sdk.qtracker.core.QConfig
import com.calvetra.sdk.qtracker.core.QTracker
import com.calvetra.sdk.qtracker.core.listener.AuthenticationListener
import com.calvetra.sdk.qtracker.core.model.location.QBuilding
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail
import com.calvetra.sdk.qtracker.core.model.location.QFloorPlan
import com.calvetra.sdk.qtracker.core.model.location.node.QEntityNode
import com.calvetra.sdk.qtracker.core.model.location.node.QNode
import com.calvetra.sdk.qtracker.core.model.location.path.QPath
import com.calvetra.sdk.qtracker.core.model.location.path.QPathType
import com.calvetra.sdk.qtracker.data.listener.QDataCallback

class MallNavigationDataManager {
    private val SHOW_MALL_NAVI_LOG = true
    /**
     * Set to true only by separateNodesByFloorPlanId; SearchFacilityTask returns no results while
     * it is false.
     */
    var isDataReady = false
    var mContext: Context? = null

    /**
     * Keyed by caller id, so a second listener added under the same id replaces the first.
     */
    private val mMallNavigationListeners = HashMap<String, MallNavigationDataReadyListener>()

    /**
     * A null listener is ignored. Registering after the data is already ready does not fire the
     * listener; it fires on the next notifyMallNavigationDataReady call.
     */
    fun addMallDataReadyListener(id: String, mListener: MallNavigationDataReadyListener?) {
        mListener?.let {
            mMallNavigationListeners[id] = it
        }
    }

    fun removeMallDataListener(key: String) {
        mMallNavigationListeners.remove(key)
    }

    fun notifyMallNavigationDataReady() {
        // each listener is notified once and then removed from the map
        for (key in ArrayList(mMallNavigationListeners.keys)) {
            Utility.Log("notifyGlobalStateChange:$key")
            val listener = mMallNavigationListeners.remove(key)
            listener?.onMallNavigationDataReady()
        }
    }

    var buildingDetailList = ArrayList<QBuildingDetail>()
    var buildingList = ArrayList<QBuilding>()
    /**
     * Keyed by the buildingId of each received detail.
     */
    var mapBuildingDetailList = HashMap<String, QBuildingDetail>()

    /**
     * Rebuilt by separateNodesByFloorPlanId: every node of every loaded building, grouped by
     * floorPlanId. separateRouteByFloorPlan searches this map.
     */
    var mapFloorAllNodeList = HashMap<String, ArrayList<QNode>>()

    /**
     * Enabled entity nodes whose POI info has a facilityid key, per floor plan.
     */
    var mapFloorFacilityNodeList = HashMap<String, ArrayList<QEntityNode>>()

    /**
     * All enabled entity nodes per floor plan, facility or not; findCarNode scans these.
     */
    var mapFloorAllEntityNodeList = HashMap<String, ArrayList<QEntityNode>>()

    /**
     * The same facility nodes as mapFloorFacilityNodeList, in one flat list; it is the input to
     * the facility search data.
     */
    var alAllFacilityNodeList = ArrayList<QEntityNode>()
    /**
     * Filled once by prepareMallFacilityListData: one data object per facility node, grouped by
     * facilityid.
     */
    var mapFacilityNodeByFacilityID = HashMap<String, ArrayList<MallFacilityDataObj>>()
    /**
     * One representative entry per facilityid, taken from the first node seen with it. While it is
     * non-empty it also marks the facility data as already built.
     */
    var mapFacilityCategory = HashMap<String, MallFacilityDataObj>()
    /**
     * Keyed by floor plan name, so plans that share a name across buildings overwrite each other
     * and the last one loaded wins.
     */
    var mapFloorPlans = HashMap<String, QFloorPlan>()


    /**
     * Resets the floor plans and collected details, then creates and initialises the tracker.
     * Authentication success starts the building load; failure only notifies listeners and leaves
     * isDataReady unchanged. mContext set here is used by the later data-manager calls.
     */
    fun initQBSTracking(context: Context) {
        mContext = context
        mapFloorPlans.clear()
        buildingDetailList.clear()
        QTracker.create(context, QConfig.Builder().appId("YOUR_QBS_APP_ID").secret("YOUR_QBS_SECRET").build())
                .authenticationListener(object : AuthenticationListener {
                    override fun onSuccess(token: String) {
                        Utility.Error("Mallnavigation", "QTracker init Success!!!")
                        getAllBuildingsInProject()
                    }

                    override fun onFail() {
                        Utility.Error("Mallnavigation", "QTracker init Error!!!")
                        notifyMallNavigationDataReady()
                    }
                })
                .init()
    }

    /**
     * An error from the building list request ends this load: the waiting listeners are told, and
     * isDataReady keeps its value, as no new building data arrived.
     */
    internal fun getAllBuildingsInProject() {

        QTracker.load().obtainDataManager(mContext).loadAllBuildings(object : QDataCallback<List<QBuilding>> {
            override fun onSuccess(qBuildings: List<QBuilding>) {
                Utility.Error("Mallnavigation", "Load All building Success!!!")
                if (qBuildings.isNotEmpty()) {
                    buildingList.clear()
                    mapBuildingDetailList.clear()
                    buildingList.addAll(qBuildings)
                    buildingList.sortBy { it.info!!["order"] }
                    for (building in qBuildings) {
                        if (SHOW_MALL_NAVI_LOG) {
                            Utility.Error("Mallnavigation", "building name = " + building.name)
                        }
                        // One detail request per building. Each reply adds to buildingDetailList,
                        // and the reply that brings the count up to buildingList's size completes
                        // the load.
                        getAllNodesInBuilding(building.id)
                    }
                }
            }

            override fun onError(i: Int) {
                notifyMallNavigationDataReady()
            }
        })
    }


    /**
     * Loads one building's floor plans and nodes. A building whose detail fails is left out of
     * buildingList, so the details that did arrive still complete the load.
     */
    internal fun getAllNodesInBuilding(buildingID: String) {

        QTracker.load().obtainDataManager(mContext).loadBuildingDetail(buildingID, object : QDataCallback<QBuildingDetail> {
            override fun onSuccess(qBuildingDetail: QBuildingDetail) {

                Utility.Error("Mallnavigation", "Load All node from building success with building id =$buildingID")
                mapBuildingDetailList[qBuildingDetail.buildingId] = qBuildingDetail
                initFloorPlanInfo(qBuildingDetail)

            }

            override fun onError(i: Int) {
                buildingList.removeAll { it.id == buildingID }
                if (buildingDetailList.size >= buildingList.size)
                    separateNodesByFloorPlanId()
            }
        })
    }

    internal fun initFloorPlanInfo(buildingDetail: QBuildingDetail) {

        synchronized(buildingDetail) {

            Utility.Error("Mallnavigation", "init floor plan=" + buildingDetail.buildingId)
            buildingDetailList.add(buildingDetail)
            val size = buildingDetail.floorPlanList.size
            for (i in 0 until size) {
                mapFloorPlans[buildingDetail.floorPlanList[i].name] = buildingDetail.floorPlanList[i]
            }

            // For example, with 3 buildings the grouping runs when the third detail arrives. A
            // failed detail request takes its building out of buildingList, so the count is then
            // 2.
            if (buildingDetailList.size >= buildingList.size)
                separateNodesByFloorPlanId()

        }
    }

    internal fun separateNodesByFloorPlanId() {
        Utility.Error("Mallnavigation", "separate Node by floorplan ID")

        // Fresh collections are assigned rather than cleared, so maps and lists handed out before
        // a regrouping keep their old contents.
        mapFloorAllNodeList = HashMap()
        mapFloorFacilityNodeList = HashMap()
        mapFloorAllEntityNodeList = HashMap()
        alAllFacilityNodeList = ArrayList()

        // Nodes of all loaded buildings, flattened into one list in buildingDetailList order.
        val alNodes: MutableList<QNode> = ArrayList()

        var size = buildingDetailList.size
        for (i in 0 until size) {
            alNodes.addAll(buildingDetailList[i].nodeList)
        }

        size = alNodes.size
        for (i in 0 until size) {
            val floorplan_id = alNodes[i].floorPlanId
            // The first node seen for a floor plan creates that floor's list; later nodes append
            // to it.
            if (mapFloorAllNodeList[floorplan_id] == null) {

                val nodes = ArrayList<QNode>()
                nodes.add(alNodes[i])
                mapFloorAllNodeList[floorplan_id] = nodes
            } else {
                mapFloorAllNodeList[floorplan_id]?.add(alNodes[i])
            }

            // node type 2 is an entity node
            if (alNodes[i].nodeType == 2) {
                if (alNodes[i].isEnabled) {
                    // A type-2 node that is not a QEntityNode fails the cast. The exception is
                    // caught and the node's type, id and floor plan are logged, leaving it out of
                    // the entity map.
                    try {
                        if (mapFloorAllEntityNodeList[floorplan_id] == null) {
                            val entitynodes = ArrayList<QEntityNode>()
                            entitynodes.add(alNodes[i] as QEntityNode)
                            mapFloorAllEntityNodeList[floorplan_id] = entitynodes
                        } else {
                            mapFloorAllEntityNodeList[floorplan_id]?.add(alNodes[i] as QEntityNode)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Utility.Error("MallNavigation", "NodeType:=" + alNodes[i].nodeType)
                        Utility.Error("MallNavigation", "PID=" + alNodes[i].id)
                        Utility.Error("MallNavigation", "FloorPlanID = " + alNodes[i].floorPlanId)
                    }

                    // A separate try, so a failed cast or a null info map skips only the facility
                    // step for this node.
                    try {
                        val info = (alNodes[i] as QEntityNode).poi.info
                        if (SHOW_MALL_NAVI_LOG) {
                            Utility.Info("MallNavigation", "EntityInfo = " + info.toString())
                        }
                        //getting facility node only
                        if (info!!.containsKey(ENTITY_INFO_FACILITY_ID)) {
                            if (mapFloorFacilityNodeList[floorplan_id] == null) {
                                val enodes = ArrayList<QEntityNode>()
                                enodes.add(alNodes[i] as QEntityNode)
                                mapFloorFacilityNodeList[floorplan_id] = enodes
                            } else {
                                mapFloorFacilityNodeList[floorplan_id]?.add(alNodes[i] as QEntityNode)
                            }
                            // Also collected flat across all floors for the facility search data.
                            alAllFacilityNodeList.add(alNodes[i] as QEntityNode)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }

        // Set before notifying so that listeners checking isDataReady inside their callback see
        // true.
        isDataReady = true
        this.notifyMallNavigationDataReady()
    }


    /**
     * Builds the facility search data from alAllFacilityNodeList; it is called before every
     * search.
     */
    fun convertFacilityNodeToMallFacilityData() {
        prepareMallFacilityListData(alAllFacilityNodeList)

    }

    private fun prepareMallFacilityListData(alNode: ArrayList<QEntityNode>) {

        // A non-empty category map means the data is already built, so the call returns at once.
        // If no facility was found, both maps stay empty and the loop runs again on the next call.
        if (mapFacilityCategory.size > 0) {
            return
        } else {
            mapFacilityCategory = HashMap()
            mapFacilityNodeByFacilityID = HashMap()
        }

        val iNodeSize = alNode.size
        for (i in 0 until iNodeSize) {
            val facilityInfo = alNode[i].poi.info
            if (facilityInfo != null) {
                // Nodes whose info lacks a facilityid, or has it empty, are skipped.
                if (!TextUtils.isEmpty(facilityInfo[ENTITY_INFO_FACILITY_ID])) {
                    if (!mapFacilityCategory.containsKey(facilityInfo[ENTITY_INFO_FACILITY_ID])) {
                        val data = MallFacilityDataObj()
                        // Each declared field of MallFacilityDataObj is set from the info entry
                        // with the same name, so a field with no entry gets null.
                        val fields = data::class.java.declaredFields
                        for (field in fields) {
                            try {
                                field.isAccessible = true
                                field.set(data, facilityInfo[field.name])
                            } catch (e: Exception) {
                                e.printStackTrace()
                                try {
                                    // When the set fails for a field named order (any case), the
                                    // text is parsed as an Int and set again. A failure on any
                                    // other field, or a non-numeric order, leaves that field at
                                    // its default.
                                    if ("order".equals(field.name, ignoreCase = true))
                                        field.set(data, Integer.parseInt(facilityInfo[field.name]!!))
                                } catch (e1: Exception) {
                                    e1.printStackTrace()
                                }

                            }

                        }
                        // facility_uuid comes from the POI, not from the info map. facilityid then
                        // serves as the category key.
                        data.facility_uuid = alNode[i].poi.uuid
                        mapFacilityCategory[data.facilityid!!] = data
                    }
                    // add each facility node into list

                    val proData = MallFacilityDataObj()
                    val fields = proData::class.java.declaredFields
                    for (field in fields) {
                        try {
                            field.isAccessible = true
                            field.set(proData, facilityInfo[field.name])
                        } catch (e: Exception) {
                            try {
                                if ("order".equals(field.name, ignoreCase = true))
                                    field.set(proData, Integer.parseInt(facilityInfo[field.name]!!))
                            } catch (e1: Exception) {
                            }

                        }

                    }
                    proData.facility_uuid = alNode[i].poi.uuid
                    if (mapFacilityNodeByFacilityID.containsKey(proData.facilityid)) {
                        mapFacilityNodeByFacilityID[proData.facilityid]?.add(proData)
                    } else {
                        val alList = ArrayList<MallFacilityDataObj>()
                        alList.add(proData)
                        mapFacilityNodeByFacilityID[proData.facilityid!!] = alList
                    }

                }
            }
        }

    }

    /**
     * Runs a facility text search off the main thread against the shared instance. Set searchStr,
     * and optionally the progress bar and listener, before calling execute.
     */
    class SearchFacilityTask : AsyncTask<Void, Void, ArrayList<MallFacilityDataObj>>() {

        var searchStr: String? = null
        var pb: ProgressBar? = null
        var listener: OnSearchFacilityComplete? = null

        interface OnSearchFacilityComplete {
            fun onFinish(facilityResultList: ArrayList<MallFacilityDataObj>?)
        }

        fun setProgressBar(progress: ProgressBar?) {
            pb = progress
        }

        override fun doInBackground(vararg voids: Void): ArrayList<MallFacilityDataObj> {

            // Builds the search data on the background thread if it is not built yet, so the first
            // search also pays for the reflection work.
            MallNavigationDataManager.instance.convertFacilityNodeToMallFacilityData()
            val facilityResultList = ArrayList<MallFacilityDataObj>()

            // Data that is not ready, no facility data, or a null or empty search string each give
            // an empty list, never null.
            if (MallNavigationDataManager.instance.isDataReady && MallNavigationDataManager.instance.mapFacilityNodeByFacilityID.size != 0 && !TextUtils.isEmpty(searchStr)) {

                var tempData: MallFacilityDataObj?
                for (categoryKey in MallNavigationDataManager.instance.mapFacilityNodeByFacilityID.keys) {
                    for (facilityDataObj in MallNavigationDataManager.instance.mapFacilityNodeByFacilityID[categoryKey]!!) {
                        // Objects for which containsSearchString returns non-null are collected.
                        // Results are grouped by facilityid in HashMap key order.
                        tempData = facilityDataObj.containsSearchString(searchStr)
                        if (tempData != null) {
                            facilityResultList.add(tempData)
                        }
                    }
                }
            }

            return facilityResultList
        }

        /**
         * AsyncTask runs onPreExecute and onPostExecute on the main thread, so the progress bar
         * can be shown and hidden here.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (pb != null) {
                pb!!.visibility = View.VISIBLE
            }
        }


        override fun onPostExecute(result: ArrayList<MallFacilityDataObj>?) {

            if (pb != null) {
                pb!!.visibility = View.GONE
            }
            if (listener != null) {
                listener!!.onFinish(result)
            }
        }
    }

    interface MallNavigationDataReadyListener {
        fun onMallNavigationDataReady()
    }

    /**
     * Orders by distance ascending, so a sorted list puts the nearest first while location is
     * carried along. For example, distances 5.0 and 2.5 sort as 2.5, 5.0.
     */
    class Distance(var location: Int, internal var distance: Double) : Comparable<Distance> {

        override fun compareTo(distanceObject: Distance): Int {
            return if (distance < distanceObject.distance) {
                -1
            } else if (distance > distanceObject.distance) {
                1
            } else
                0
        }
    }

    /**
     * Turns a path list into consecutive per-floor segments of nodes taken from
     * mapFloorAllNodeList. Null or empty input gives an empty list.
     */
    fun separateRouteByFloorPlan(pathInfoList: List<QPath>?): ArrayList<MallNaviPathListObj> {
        if (pathInfoList != null && pathInfoList.size != 0) {
            if (SHOW_MALL_NAVI_LOG) {
                Utility.Info("separateRouteByFloorPlan", "list size " + pathInfoList.size)
            }
            val list = ArrayList<QPath>()
            list.addAll(pathInfoList)
            // A sentinel whose source is the final destination, so the last node is visited by the
            // loop like each path's source.
            var path = QPath("")
            path.sourceNode = pathInfoList[pathInfoList.size - 1].destinationNode
            list.add(path)

            // The entry at index 0 repeats the route's first source node, which the first path
            // already carries, so the loop starts at index 1.
            path = QPath("")
            path.sourceNode = pathInfoList[0].sourceNode
            list.add(0, path)

            val mallNaviPathListObjArrayList = ArrayList<MallNaviPathListObj>()

            var currentFloorPlanID: String? = null
            var isNodeAdded: Boolean

            if (mapFloorAllNodeList != null) {
                var k: Int
                val path_size = list.size
                // Each step looks for the source node on the current floor first, then across all
                // floors. Example: paths A→B on floor F1 and a lift path B→C, then the sentinel
                // for C on F2. i=1 finds A by the all-floor search and starts segment F1 [A]. i=2
                // finds B on F1, appends it and marks F1 byLift, since the path leaving B is a
                // lift. i=3 misses C on F1, finds it on F2 and starts segment F2 [C].
                for (i in 1 until path_size) {
                    k = 0
                    isNodeAdded = false
                    val isByLift = list[i].type == QPathType.LIFT
                    if (currentFloorPlanID != null) {
                        val nodesInCurrentFloor = mapFloorAllNodeList[currentFloorPlanID]
                        k = 0
                        while (k < nodesInCurrentFloor!!.size) {
                            // Nodes are matched by nodeNumber; a source found on no floor is left
                            // out of the result.
                            if (nodesInCurrentFloor[k].nodeNumber == list[i].sourceNode!!.nodeNumber) {
                                mallNaviPathListObjArrayList[mallNaviPathListObjArrayList.size - 1].alNodes?.add(nodesInCurrentFloor[k])
                                if (isByLift)
                                    mallNaviPathListObjArrayList[mallNaviPathListObjArrayList.size - 1].byLift = isByLift
                                isNodeAdded = true
                                break
                            }
                            k++
                        }
                    }
                    if (currentFloorPlanID == null || !isNodeAdded) { //traveling to next floor
                        // Floors are tried in HashMap iteration order, so a nodeNumber present on
                        // two floors is taken from whichever comes first.
                        for (floorKey in mapFloorAllNodeList.keys) {
                            val nodesInFloor = mapFloorAllNodeList[floorKey]
                            for (k in nodesInFloor!!.indices) {
                                if (nodesInFloor[k].nodeNumber == list[i].sourceNode!!.nodeNumber) {
                                    if (mallNaviPathListObjArrayList.size > 0) {
                                        if (floorKey == mallNaviPathListObjArrayList[mallNaviPathListObjArrayList.size - 1].floorplan_id) {
                                            mallNaviPathListObjArrayList[mallNaviPathListObjArrayList.size - 1].alNodes?.add(nodesInFloor[k])
                                        } else {
                                            val qNodeList = ArrayList<QNode>()
                                            qNodeList.add(nodesInFloor[k])
                                            val mallNaviPathListObj = MallNaviPathListObj()
                                            mallNaviPathListObj.floorplan_id = floorKey
                                            mallNaviPathListObj.alNodes = qNodeList
                                            if (isByLift) {
                                                mallNaviPathListObj.byLift = isByLift
                                            }
                                            mallNaviPathListObjArrayList.add(mallNaviPathListObj)
                                        }
                                    } else if (mallNaviPathListObjArrayList.size == 0) {
                                        val qNodeList = ArrayList<QNode>()
                                        qNodeList.add(nodesInFloor[k])
                                        val mallNaviPathListObj = MallNaviPathListObj()
                                        mallNaviPathListObj.floorplan_id = floorKey
                                        mallNaviPathListObj.alNodes = qNodeList

                                        if (isByLift) {
                                            mallNaviPathListObj.byLift = isByLift
                                        }

                                        mallNaviPathListObjArrayList.add(mallNaviPathListObj)
                                    }
                                    //this floor is the floor will be shown in pager
                                    currentFloorPlanID = floorKey
                                    isNodeAdded = true
                                    break
                                }

                            }
                            if (isNodeAdded) break
                        }
                    }
                }
            }
            return mallNaviPathListObjArrayList
        } else {
            Utility.Error("separateRouteByFloorPlan", "list size = 0")
            return ArrayList()
        }
    }


    /**
     * Returns an enabled entity node whose POI uuid starts with "CPS_" and ends with
     * ParkingHelper.carSpaceSuffix, both ignoring case. For example, suffix "B12" matches uuid
     * "cps_x_b12": the common prefix has length 4 and the common suffix length 3. Floors are
     * scanned in map order, so with several matches any one may come back; returns null if none
     * match.
     */
    fun findCarNode(): QEntityNode? {
        val suffix = ParkingHelper.carSpaceSuffix ?: ""
        for (pfid in mapFloorAllEntityNodeList.keys) {
            val eNodes = instance.mapFloorAllEntityNodeList[pfid]!!
            val size = eNodes.size
            for (i in 0 until size) {
                val node = eNodes[i]
                val uuid = node.poi.uuid
                if (uuid.commonPrefixWith("CPS_", ignoreCase = true).length == 4
                        && uuid.commonSuffixWith(suffix, ignoreCase = true).length == suffix.length) {
                    return node
                }
            }
        }
        return null
    }

    /**
     * Holds the single instance; the companion's lazy property reads it on first access.
     */
    private object Holder {
        val INSTANCE = MallNavigationDataManager()
    }

    companion object {
        /**
         * Renames the JVM getter of instance so it does not clash with the explicit getInstance()
         * function.
         */
        @get:JvmName("lazyInstance")
        val instance by lazy { Holder.INSTANCE }
        fun getInstance() = instance

        /**
         * Keys into a POI's info map. facilityid is also the name of the MallFacilityDataObj field
         * filled from it by reflection.
         */
        val ENTITY_INFO_FACILITY_ID = "facilityid"
        val ENTITY_INFO_SHOPNO = "shopNo"
        val ENTITY_INFO_SHOPFLOOR = "shop_floor"
        val ENTITY_INFO_SHOPNAMEEN = "shopNameEn"
        val ENTITY_INFO_SHOPNAMETC = "shopNameTc"
        val ENTITY_INFO_SHOPNAMESC = "shopNameSc"

        val ENTITY_INFO_FASCNAMEEN = "faciNameEn"
        val ENTITY_INFO_FASCNAMETC = "faciNameTc"
        val ENTITY_INFO_FASCNAMESC = "faciNameSc"

        // facility names used for the map pin address
        val ENTITY_INFO_FASCNAMEENMAP = "faciNameEnMap"
        val ENTITY_INFO_FASCNAMETCMAP = "faciNameTcMap"
        val ENTITY_INFO_FASCNAMESCMAP = "faciNameScMap"


        val ENTITY_INFO_NAMEEN = "nameEn"
        val ENTITY_INFO_NAMETC = "nameTc"
        val ENTITY_INFO_NAMESC = "nameSc"
        val ENTITY_INFO_FACILITY_ICON = "icon"

        /**
         * Picks the name keys by node kind: a uuid starting with "FA" uses the facility names, a
         * POI category named "Shop" uses the shop names, and anything else the generic names. The
         * three language variants are passed to Utility.getCorrectString. A null node gives an
         * empty string.
         */
        fun getDisplayNameForEntityNode(entityNode: QEntityNode?): String? {

            if (entityNode == null) {
                return ""
            }

            val entityNodeInfo = entityNode.poi.info

            var correctString: String?

            if (entityNode.poi.uuid.startsWith("FA")) {
                correctString = Utility.getCorrectString(entityNodeInfo[ENTITY_INFO_FASCNAMEEN], entityNodeInfo[ENTITY_INFO_FASCNAMETC], entityNodeInfo[ENTITY_INFO_FASCNAMESC])
            } else if (entityNode.poi.category.name == "Shop") {
                correctString = Utility.getCorrectString(entityNodeInfo[ENTITY_INFO_SHOPNAMEEN], entityNodeInfo[ENTITY_INFO_SHOPNAMETC], entityNodeInfo[ENTITY_INFO_SHOPNAMESC])
            } else {
                correctString = Utility.getCorrectString(entityNodeInfo[ENTITY_INFO_NAMEEN], entityNodeInfo[ENTITY_INFO_NAMETC], entityNodeInfo[ENTITY_INFO_NAMESC])
            }
            return correctString
        }


        /**
         * Makes the same three-way choice as getDisplayNameForEntityNode, but with the map-pin
         * facility keys. A shop instead gets its floor and number joined by a space, so floor "L2"
         * and number "201" give "L2 201".
         */
        fun getMallNavigationPinAddress(entityNode: QEntityNode?): String? {

            if (entityNode == null) {
                return ""
            }

            val nodeEntityInfo = entityNode.poi.info


            var correctString: String?

            if (entityNode.poi.uuid.startsWith("FA")) {
                correctString = Utility.getCorrectString(nodeEntityInfo[ENTITY_INFO_FASCNAMEENMAP], nodeEntityInfo[ENTITY_INFO_FASCNAMETCMAP], nodeEntityInfo[ENTITY_INFO_FASCNAMESCMAP])
            } else if (entityNode.poi.category.name == "Shop") {
                correctString = nodeEntityInfo[ENTITY_INFO_SHOPFLOOR] + " " + nodeEntityInfo[ENTITY_INFO_SHOPNO]
            } else {
                correctString = Utility.getCorrectString(nodeEntityInfo[ENTITY_INFO_NAMEEN], nodeEntityInfo[ENTITY_INFO_NAMETC], nodeEntityInfo[ENTITY_INFO_NAMESC])
            }
            return correctString
        }

    }
}
