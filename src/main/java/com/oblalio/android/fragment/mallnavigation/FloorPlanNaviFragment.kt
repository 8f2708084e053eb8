/*
 * Shows a mall floor plan with a tappable pin for any point of interest, and turns a route between
 * two points into a floor-by-floor walk-through. Floor plans, entity nodes and buildings come from
 * the MallNavigationDataManager singleton. initFloorNames turns them into the parallel floor lists
 * that selected_floor indexes. Each floor's display image and its black-and-white mask are
 * downloaded through the SDK bitmap manager and padded by xTrans/yTrans, so nodes, pins, hit rects
 * and touches all share one padded coordinate space. A route goes startPathFindingWithUUID →
 * loadRoute → generatePathAndDescription → a ViewPager with one page per floor, and each page
 * change loads that floor through getImageForDrawingPath. At startup onActivityCreated waits for
 * the data, then doAfterMapDataReady picks the first screen from the fragment arguments, and
 * "shop_inited" marks an argument as used.
 */
package com.oblalio.android.fragment.mallnavigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.oblalio.android.AppConstants
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.dp
import com.oblalio.android.activity.MallNaviSearchActivity
import com.oblalio.android.adapter.viewpager.MallNaviRouteDescAdapter
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.mallNavi.AnimatedFloorplanImageView
import com.oblalio.android.mallNavi.BuildingObj
import com.oblalio.android.mallNavi.MallNaviLocationObj
import com.oblalio.android.mallNavi.MallNaviPathListObj
import com.oblalio.android.mallNavi.MallNavigationDataManager
import com.oblalio.android.mallNavi.RouteDescForFloor
import com.oblalio.android.viewpager.IconIndicator
import com.oblalio.android.widget.imageviewer.BitmapUtils
import com.oblalio.android.widget.imageviewer.Cubic
import com.calvetra.sdk.qtracker.core.QTracker
import com.calvetra.sdk.qtracker.core.model.location.QFloorPlan
import com.calvetra.sdk.qtracker.core.model.location.node.QEntityNode
import com.calvetra.sdk.qtracker.core.model.location.node.QNode
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute
import com.calvetra.sdk.qtracker.data.listener.QDataCallback

class FloorPlanNaviFragment : BaseFragment() {
    /**
     * Key under which mDataReadyListener is registered in onActivityCreated and removed again in
     * onDestroyView.
     */
    internal val TAG: String = "FloorPlanNaviFragment"
    internal var pb: ProgressBar? = null
    internal var animatedFloorPlanView: AnimatedFloorplanImageView? = null
    /**
     * Padded floor image with no pin on it. Every pin draw starts from a copy of it, and leaving
     * route mode restores it, so it is never drawn on directly.
     */
    internal var currentDisplayBitmapWithoutPinTrans: Bitmap? = null
    /**
     * Padded mask of the current floor, used only for hit-testing touches. It is null while a mask
     * is downloading or after a download failed.
     */
    internal var currentDisplayBitmapBlackWhite: Bitmap? = null
    var activityClickCallback: View.OnClickListener? = null
    var tvFloorButton: TextView? = null
    internal var clTopDirection: ConstraintLayout? = null
    internal var llTopSearchBar: LinearLayout? = null
    internal var tvShopFrom: TextView? = null
    internal var startObj: MallNaviLocationObj? = null
    internal var tvShopTo: TextView? = null
    internal var endObj: MallNaviLocationObj? = null
    var ivSwap: ImageView? = null
    var rlRouteDisplay: RelativeLayout? = null
    var vpRoute: ViewPager? = null
    var iconIndicator: IconIndicator? = null
    /**
     * Index into alRouteDesc of the route step on screen; -1 means none, so
     * getImageForDrawingPath(0) is never skipped after a new route.
     */
    internal var currentNavigationStep = -1
    internal var entityNodeFrom: QEntityNode? = null
    internal var entityNodeTo: QEntityNode? = null
    /**
     * Node whose pin was drawn last, set by pinLocationOnImage.
     */
    internal var entityNodePinnedOnMap: QEntityNode? = null
    /**
     * Route points of the current floor in padded image coordinates, rebuilt by every drawWayPath
     * call.
     */
    internal var alDrawPaths: ArrayList<Array<Float>>? = null
    /**
     * Index into both floorNames and displayFloorNames. The download callbacks compare against it
     * to drop images of a floor the user has already left.
     */
    internal var selected_floor: Int = 0
    var floorNames: ArrayList<String> = ArrayList<String>()
    var displayFloorNames: ArrayList<String?> = ArrayList()
    var alBuildings: ArrayList<BuildingObj> = ArrayList()
    /**
     * Set while a route request is in flight so repeated swap taps are ignored until the request
     * finishes.
     */
    var doSwapingPath: Boolean = false
    /**
     * A channel within 10 of 0 counts as black and within 10 of 255 as white when the mask is
     * read, e.g. (250, 248, 251) is white and (12, 0, 0) is not black.
     */
    val rgb_tolerance = 10
    /**
     * Lowest scale zoomTo brings the map to; a map already zoomed in further is left at its scale.
     */
    val zoom_scale = 1.5f
    /**
     * Padding added to the left and top of each floor image and mask. Node coordinates are stored
     * unpadded, so every draw, hit rect, distance and zoom adds it: if dp(100) is 300 px, a node
     * at (40, 30) sits at (340, 330) in the shown bitmap.
     */
    val xTrans = dp(100)
    val yTrans = dp(100)
    val CLICK_TOLERANCE = 20
    internal var downX: Float = 0f
    internal var downY: Float = 0f
    /**
     * Tappable rect of the pin label, keyed by poi.id, in padded image coordinates. It is cleared
     * before each new pin, each route request and each floor choice, so it holds at most the one
     * pin on screen.
     */
    internal var mapRectDirectionButton: MutableMap<String, Rect> = HashMap()
    /**
     * False means the next onResume shows the default floor. It is cleared before the search
     * activity opens, and a RESULT_OK in onActivityResult sets it back; a cancelled search
     * therefore falls back to the default floor.
     */
    var boolInitialized: Boolean = false

    /**
     * Info map of every POI pinned so far, keyed by poi.id.
     */
    internal var mapPinLocation: HashMap<String, Map<String, String>> = HashMap()
    internal var alRouteDesc: ArrayList<RouteDescForFloor> = ArrayList()
    internal var alMallNavigationPaths: ArrayList<MallNaviPathListObj> = ArrayList()

    /**
     * Handler() with no looper binds to the thread that builds the fragment; the scroll animation
     * and the posted route requests run on it.
     */
    internal var mHandler: Handler = Handler()

    /**
     * Runs when the data manager finishes loading after onActivityCreated has already found it not
     * ready.
     */
    internal var mDataReadyListener: MallNavigationDataManager.MallNavigationDataReadyListener = object : MallNavigationDataManager.MallNavigationDataReadyListener {
        override fun onMallNavigationDataReady() {
            // The floor names are built here too: when the map opened before the data was ready,
            // onActivityCreated left them empty.
            initFloorNames()
            doAfterMapDataReady()
        }
    }


    /**
     * Picks the first screen from the arguments. The keys are checked in order: navigate-to uuid,
     * promo uuid, facility category, and otherwise the default floor. The first two set
     * "shop_inited" so a later call, e.g. from the ready listener, falls through to the default
     * floor.
     */
    fun doAfterMapDataReady() {
        if (arguments != null && arguments!!.containsKey("bundle_navi_to_uuid") && !arguments!!.containsKey("shop_inited")) {
            val uuid: String?
            if (arguments!!.containsKey("bundle_navi_to_uuid_search")) { // FROM SEARCH PAGE
                boolInitialized = false
                uuid = arguments!!.getString("bundle_navi_to_uuid")
                doProceedToSearchWhenInit(uuid ?: "")
            } else {
                uuid = arguments!!.getString("bundle_navi_to_uuid")
                // Marks the argument as used before the pin is shown, so re-running this method
                // does not pin it again.
                arguments!!.putBoolean("shop_inited", true)
                pb?.visibility = View.VISIBLE
                val handler = android.os.Handler()
                // The pin is placed 400 ms later on this thread's looper, with the spinner visible
                // until touchDownAtEntityPos or the not-found toast hides it.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        showPinWithUUID(uuid ?: "")
                    }
                }, 400)
            }
        } else if (arguments != null && arguments!!.containsKey("bundle_navi_from_promo") && !arguments!!.containsKey("shop_inited")) {
            // The promo value is first compared with floor plan ids. If it names a floor, that
            // floor is shown; otherwise it is treated as a POI uuid and pinned.
            val uuid = arguments!!.getString("bundle_navi_from_promo")
            arguments!!.putBoolean("shop_inited", true)
            pb?.visibility = View.VISIBLE
            var found = false
            var floorpos = -1
            // A null plan throws on the !! and is caught here, which ends the scan with found
            // still false.
            try {
                val iFloorListSize = floorNames.size
                for (i in 0 until iFloorListSize) {
                    val planWithPos = getFloorPlanWithPos(i)
                    if (uuid.equals(planWithPos!!.id, ignoreCase = true)) {
                        floorpos = i
                        found = true
                        break
                    }
                }
            } catch (e: Exception) {
            }

            if (found) {
                showDefaultFloorPlan(floorpos)
            } else {
                val handler = android.os.Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        showPinWithUUID(uuid ?: "")
                    }
                }, 400)
            }
        } else if (arguments != null && arguments!!.containsKey("bundle_facility_cat_id") && !arguments!!.containsKey("shop_inited")) {
            // Facility category: the search activity opens filtered by that category. onResume
            // removes the key once the data is ready, so a recreated fragment does not open the
            // search again.
            boolInitialized = false
            val bundle = Bundle()
            val intent = Intent(context!!, MallNaviSearchActivity::class.java)
            bundle.putString(
                    "bundle_facility_cat_id",
                    arguments!!.getString("bundle_facility_cat_id")
            )
            intent.putExtras(bundle)
            startActivityForResult(intent, AppConstants.REQUEST_FOR_RESULT_MALL_NAVI_FROM_TO)
        } else {
            showDefaultFloorPlan(-1)
        }
    }


    fun doProceedToSearchWhenInit(uuid: String) {
        // Scans every floor's node list for the uuid, ignoring case. The break ends only the scan
        // of that floor's list; the outer loop goes on over the remaining floors.
        for (floorID in MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList.keys) {
            val floorLst = MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList[floorID]
            for (node in floorLst!!) {
                if (node.poi.uuid.equals(uuid, ignoreCase = true)) {
                    Utility.Log("showPinWithUUID floor:" + floorID + " , uuid=" + uuid)
                    startNaviFromAndToActivity(node)
                    break
                }
            }
        }
    }

    /**
     * A negative pos selects the first floor whose plan info has "default" equal to "1"; with
     * floors [B1, G, 1F] and G marked, selected_floor becomes 1. When no floor is marked,
     * selected_floor keeps its previous value, 0 on first use. Then the display image and the mask
     * are requested, and the floor label is updated.
     */
    fun showDefaultFloorPlan(pos: Int) {
        if (pos < 0) {
            try {
                val iFloorListSize = floorNames.size
                for (i in 0 until iFloorListSize) {
                    val plan = getFloorPlanWithPos(i)
                    // Kotlin's toString on a null value gives "null", so a plan without a
                    // "default" entry is simply skipped; only a null plan throws, and that ends
                    // the scan in the catch.
                    if (plan!!.info.get("default").toString().equals("1", ignoreCase = true)) {
                        selected_floor = i
                        break
                    }
                }
            } catch (e: Exception) {
            }
        } else {
            selected_floor = pos
        }
        if (getFloorPlanWithPos(selected_floor) != null) {
            val pl = getFloorPlanWithPos(selected_floor)
            getFloorPlan(pl!!.imageId, null)
        }

        handleFloorSelected(selected_floor)
        getCurrentDisplayImageBlackWhite(selected_floor)
    }


    internal fun handleGetFloorPlanSuccessAndPin(bitmap: Bitmap, nodeToTouch: QEntityNode?) {
        pb?.visibility = View.GONE

        // The new bitmap is wider and taller by the padding, and the plan is drawn at (xTrans,
        // yTrans), so only the left and top get a transparent band: a 1000×800 plan with 300 px
        // padding becomes 1300×1100.
        currentDisplayBitmapWithoutPinTrans = Bitmap.createBitmap(bitmap.width + xTrans, bitmap.height + yTrans, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(currentDisplayBitmapWithoutPinTrans!!)
        canvas.drawBitmap(bitmap, xTrans.toFloat(), yTrans.toFloat(), Paint())
        // The view gets a mutable copy, so later pins never touch the pin-free base kept in
        // currentDisplayBitmapWithoutPinTrans.
        val mutableBitmap = currentDisplayBitmapWithoutPinTrans!!.copy(currentDisplayBitmapWithoutPinTrans!!.config, true)
        // setImageBitmapReset is passed 0 and true here; touchDownAtEntityPos below replaces the
        // bitmap again when a node is to be pinned.
        animatedFloorPlanView!!.setImageBitmapReset(mutableBitmap, 0, true)
        if (nodeToTouch != null) {
            touchDownAtEntityPos(nodeToTouch)
        }
    }

    /**
     * Downloads one floor image asynchronously. The result is applied only if it is still the
     * image of selected_floor, so callers must update selected_floor before calling this.
     */
    private fun getFloorPlan(imageID: String, nodeToTuch: QEntityNode?) {
        try {
            pb?.visibility = View.VISIBLE
            val dataManager = QTracker.load().obtainDataManager(context)

            dataManager.bitmapManager.downloadAsBitmap(imageID, object : QDataCallback<Bitmap> {
                override fun onError(errorCode: Int) {
                    pb?.visibility = View.GONE
                }

                override fun onSuccess(response: Bitmap) {
                    // An image for a floor the user has already left is dropped.
                    if (imageID == getFloorPlanWithPos(selected_floor)?.imageId)
                        handleGetFloorPlanSuccessAndPin(response, nodeToTuch)
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Maps a touch in padded image coordinates to a POI on the current floor. It ranks the floor's
     * nodes by distance, reads the mask pixel under the touch, and on white walks a straight line
     * to each of the nearest ten until one is reached over white pixels. It returns null on black,
     * on any other colour, when no candidate passes, or when the floor has no eligible nodes.
     * Without a mask it returns the nearest node.
     */
    internal fun getNearestEntityNodeFromXY(xRaw: Int, yRaw: Int): QEntityNode? {
        var xRaw = xRaw
        var yRaw = yRaw
        // Negative touches clamp to 0, so a touch left of or above the image tests the edge pixel.
        xRaw = Math.max(xRaw, 0)
        yRaw = Math.max(yRaw, 0)
        val mlocations = MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList
        val mallPlan = MallNavigationDataManager.getInstance().mapFloorPlans
        // The plan is looked up by floor name, and its id selects the node list, because node
        // lists are keyed by floor plan id.
        val plan = mallPlan[floorNames[selected_floor]]
        var locationsAtFloor: MutableList<QEntityNode>? = plan?.id?.let { mlocations[it] }
        if (locationsAtFloor != null) {
            // Event Points are left out of the candidates (a filtered copy; the shared list stays whole).
            locationsAtFloor = locationsAtFloor.filter { it.poi.category.name != "Event Point" }.toMutableList()

            if (locationsAtFloor.size == 0) {
                return null
            }
            // Each Distance pairs an index into locationsAtFloor with the squared distance in
            // padded space. Node (40, 30), touch (350, 320) and padding 300 give (40−350+300)² +
            // (30−320+300)² = 100 + 100 = 200.
            val dist = ArrayList<MallNavigationDataManager.Distance>() // calculate the distance for ALL points
            if (locationsAtFloor.size > 0) {

                for (i in locationsAtFloor.indices) {
                    dist.add(
                            MallNavigationDataManager.Distance(
                                    i, ((locationsAtFloor[i].x - xRaw + xTrans) * (locationsAtFloor[i].x - xRaw + xTrans)
                                    + (locationsAtFloor[i].y - yRaw + yTrans) * (locationsAtFloor[i].y + yTrans - yRaw)).toDouble()
                            )
                    )
                }
            }
            if (dist.isNotEmpty()) {
                // Sorted with Distance's own ordering; dist[0] is then taken as the best
                // candidate.
                dist.sort()
            }
            val imgTouched = currentDisplayBitmapBlackWhite
            if (imgTouched == null) { //no bitmap - no colour - no need filter by colour
                Utility.Log("Floor Plan Fragment", "On Touch -> No Black White Image so return smallest distance")
                return locationsAtFloor[dist[0].location]
            }

            val p = imgTouched.getPixel(xRaw, yRaw)
            // Splits the ARGB int into 0..255 channels: shr binds tighter than nothing here, so
            // the mask is applied first and then shifted, e.g. 0xFFFA10C8 gives r=250, g=16,
            // b=200.
            val r = p and 0x00FF0000 shr 16
            val g = p and 0x0000FF00 shr 8
            val b = p and 0x000000FF shr 0
            /* wall pixel */
            if (r <= 0 + rgb_tolerance && g <= 0 + rgb_tolerance && b <= 0 + rgb_tolerance) {
                Utility.Log("FloorPlanFragment", "onTouch on a black pixel.")
            } else if (r > 255 - rgb_tolerance && g > 255 - rgb_tolerance && b > 255 - rgb_tolerance) {
                // walk from the touch to each of the nearest locations and accept the first one reachable over white pixels
                var validDistance = false
                var distCount = 0
                // At most ten candidates are tried, fewer if the floor has fewer nodes.
                loop@ while (!validDistance && distCount < 10 && distCount < dist.size) {
                    val mxLocation = locationsAtFloor[dist[distCount].location]
                    val offsetOnMapX = mxLocation.x.toInt() + xTrans
                    val offsetOnMapY = mxLocation.y.toInt() + yTrans
                    // The endpoints are ordered so x0 ≤ x1 and the walk always moves rightwards; y
                    // travels with its own x.
                    val x1 = if (xRaw > offsetOnMapX) xRaw else offsetOnMapX
                    val y1 = if (xRaw > offsetOnMapX) yRaw else offsetOnMapY
                    val x0 = if (xRaw > offsetOnMapX) offsetOnMapX else xRaw
                    val y0 = if (xRaw > offsetOnMapX) offsetOnMapY else yRaw
                    // Line through both points: touch (400, 500) and node (600, 540) give m =
                    // 40/200 = 0.2 and c = 540 − 0.2·600 = 420, so at x = 500 the walk reads the
                    // pixel at y = 520.
                    val m = (y1 - y0).toFloat() / (x1 - x0) // slope
                    val c = (y1 - m * x1).toInt() // y intercept
                    var wrongPos = false
                    var x = x0
                    // Each x from x0 up to x1−1 is tested once. When x0 equals x1 the body never
                    // runs, so that candidate is accepted without a pixel check.
                    loop2@ while (x < x1) {
                        var y = (x * m + c).toInt()
                        val xPixel: Int
                        if (x < 0) {
                            xPixel = 0
                        } else {
                            if (xRaw > imgTouched.width - 1) {
                                xRaw = imgTouched.width - 1
                            }
                            xPixel = x
                        }
                        // y is clamped into the bitmap so a steep line near an edge still reads a
                        // valid row.
                        if (y < 0) {
                            y = 0
                        } else if (y > imgTouched.height - 1) {
                            y = imgTouched.height - 1
                        }
                        val pP = imgTouched.getPixel(xPixel, y)
                        val rP = pP and 0x00FF0000 shr 16
                        val gP = pP and 0x0000FF00 shr 8
                        val bP = pP and 0x000000FF shr 0
                        // Every pixel on the line must be within the tolerance of pure white; the
                        // first other pixel rejects the candidate and the next nearest one is
                        // tried.
                        if (Math.abs(rP - 255) <= rgb_tolerance &&
                                Math.abs(gP - 255) <= rgb_tolerance &&
                                Math.abs(bP - 255) <= rgb_tolerance
                        ) {
                            // still white
                        } else {
                            // not white
                            wrongPos = true
                            break@loop2
                        }

                        x++
                    }

                    if (wrongPos) { // is wrong, continue distance check

                    } else {
                        validDistance = true // found a near enough point
                        break@loop
                    }
                    distCount++
                }

                if (validDistance) {
                    // distCount still points at the accepted candidate, because the labelled break
                    // skips the increment.
                    return locationsAtFloor[dist[distCount].location]
                }
            } else { // not white, not black
                Utility.Log("FloorPlanFragment", "onTouch on a non - white pixel")
                Utility.Log("FloorPlanFragment", "non-white (r,g,b)=(r=$r,g=$g,b=$b)")
            }
        }
        return null
    }


    /**
     * Event Points get no pin: the map only zooms to them. Every other node is pinned on a fresh
     * copy of the base image and then zoomed to. If drawing fails, the pin-free base goes back on
     * screen.
     */
    internal fun touchDownAtEntityPos(uuidNodeAtPos: QEntityNode) {
        pb?.visibility = View.GONE
        if (uuidNodeAtPos.poi.category.name == "Event Point") {
            zoomTo(uuidNodeAtPos.x, uuidNodeAtPos.y, true)
            return

        }
        try {
            var b =
                    currentDisplayBitmapWithoutPinTrans!!.copy(currentDisplayBitmapWithoutPinTrans!!.config, true)
            b = pinLocationOnImage(b, uuidNodeAtPos)
            animatedFloorPlanView!!.setImageBitmap(b)
            // Logs the raw node coordinates; string concatenation appends the padding as text
            // instead of adding it.
            Utility.Log("Touch rect zoom: x=" + uuidNodeAtPos.x + xTrans + " y=" + uuidNodeAtPos.y + yTrans)
            zoomTo(uuidNodeAtPos.x, uuidNodeAtPos.y, true)
        } catch (e: Exception) {
            e.printStackTrace()
            animatedFloorPlanView!!.setImageBitmapReset(
                    currentDisplayBitmapWithoutPinTrans!!,
                    0,
                    true
            )
        }

    }


    /**
     * Renders the pin layout offscreen and draws it onto a copy of bmp with its bottom centre on
     * the node. It also records the label's tap rect and the node's info. The text depends on the
     * POI: a uuid starting with "FA" uses the facility name keys, and the same keys with "1"
     * appended for the second line. Category "Shop" uses the shop name and shop number, and
     * anything else uses the generic name keys with the shop number.
     */
    private fun pinLocationOnImage(bmp: Bitmap, locationNode: QEntityNode): Bitmap {
        var shopname: String? = ""
        var unit: String? = ""
        mapRectDirectionButton.clear()
        entityNodePinnedOnMap = locationNode
        val paint = Paint()
        val pinBitmap: Bitmap = bmp.copy(bmp.config, true)
        val canvas = Canvas(pinBitmap)
        val navigationPin = LayoutInflater.from(context!!).inflate(R.layout.layout_navigation_pin, null)
        val metrics = resources.displayMetrics
        // The pin is 130×110 dp; at density 2 that is 260×220 px.
        val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 130f,
                metrics
        ).toInt()
        val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 110f,
                metrics
        ).toInt()
        val btnWidth = dp(10)
        val btnHeight = dp(24)
        val info = locationNode.poi.info
        try {
            if (locationNode.poi.uuid.startsWith("FA")) { // is facility
                shopname = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMEEN],
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMETC],
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMESC]
                )
                unit = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMEEN + "1"], info[MallNavigationDataManager.ENTITY_INFO_FASCNAMETC + "1"],
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMESC + "1"]
                )
            } else if (locationNode.poi.category.name == "Shop") {
                shopname = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_SHOPNAMEEN],
                        info[MallNavigationDataManager.ENTITY_INFO_SHOPNAMETC],
                        info[MallNavigationDataManager.ENTITY_INFO_SHOPNAMESC]
                )
                unit = info[MallNavigationDataManager.ENTITY_INFO_SHOPNO]
            } else {
                shopname = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_NAMEEN],
                        info[MallNavigationDataManager.ENTITY_INFO_NAMETC],
                        info[MallNavigationDataManager.ENTITY_INFO_NAMESC]
                )
                unit = info[MallNavigationDataManager.ENTITY_INFO_SHOPNO]
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            unit = ""
        }

        mapPinLocation[locationNode.poi.id] = info
        val tvShopNamePin = navigationPin.findViewById<TextView>(R.id.tv_pin_shopname)
        tvShopNamePin.text = shopname
        val tvUnitNamePin = navigationPin.findViewById<TextView>(R.id.tv_pin_location)
        tvUnitNamePin.text = unit
        navigationPin.layoutParams = LinearLayout.LayoutParams(width, height)
        // The inflated view has no parent, so it is measured and laid out by hand at exactly that
        // size before its drawing cache can be read.
        navigationPin.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        navigationPin.layout(0, 0, width, height)
        navigationPin.isDrawingCacheEnabled = true
        navigationPin.buildDrawingCache()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Copies the drawing cache, which is released when the cache is disabled on the next line.
        val buttonBitmap = Bitmap.createBitmap(navigationPin.drawingCache)
        navigationPin.isDrawingCacheEnabled = false

        // Left = x − w/2 + xTrans and top = y − h + yTrans: with a 260×220 pin, node (500, 400)
        // and 200 px padding, the pin spans (570, 380) to (830, 600), ending exactly at the node.
        canvas.drawBitmap(
                buttonBitmap,
                (locationNode.x - width / 2) + xTrans,
                locationNode.y - height + yTrans,
                paint
        )

        // assign the rect to button
        mapRectDirectionButton[locationNode.poi.id] =
                Rect(
                        (locationNode.x.toInt() + xTrans) - width / 2 + btnWidth,
                        locationNode.y.toInt() - height + yTrans + navigationPin.paddingTop,
                        (locationNode.x.toInt() + xTrans) + width / 2 - navigationPin.paddingRight,
                        locationNode.y.toInt() - btnHeight + yTrans
                )

        buttonBitmap.recycle()
        return pinBitmap
    }

    /**
     * Opens the search activity with this node preset as the destination and its display name,
     * picked with the same three-way rule as pinLocationOnImage. The chosen route comes back in
     * onActivityResult under REQUEST_FOR_RESULT_MALL_NAVI_FROM_TO.
     */
    internal fun startNaviFromAndToActivity(node: QEntityNode) {
        val i = Intent(context, MallNaviSearchActivity::class.java)
        val info = node.poi.info
        var shopname: String?
        try {
            if (node.poi.uuid.startsWith("FA")) {
                shopname = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMEEN],
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMETC],
                        info[MallNavigationDataManager.ENTITY_INFO_FASCNAMESC]
                )
            } else if (node.poi.category.name == "Shop") {
                shopname = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_SHOPNAMEEN],
                        info[MallNavigationDataManager.ENTITY_INFO_SHOPNAMETC],
                        info[MallNavigationDataManager.ENTITY_INFO_SHOPNAMESC]
                )
            } else {
                shopname = Utility.getCorrectString(
                        info[MallNavigationDataManager.ENTITY_INFO_NAMEEN],
                        info[MallNavigationDataManager.ENTITY_INFO_NAMETC],
                        info[MallNavigationDataManager.ENTITY_INFO_NAMESC]
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            shopname = ""
        }
        val b = Bundle()
        b.putString("bundle_navi_to_uuid", node.poi.uuid)
        b.putString("bundle_navi_to_shop_name", shopname)
        i.putExtras(b)
        startActivityForResult(i, AppConstants.REQUEST_FOR_RESULT_MALL_NAVI_FROM_TO)
    }

    /**
     * Scroll/Zoom to coordinates on the map with animation effect
     */
    internal fun zoomTo(xTo: Float, yTo: Float, needModify: Boolean) {
        // Takes unpadded node coordinates and adds the padding itself. The inverted image matrix
        // maps the view centre into image coordinates, and the scroll then moves by the gap
        // between that centre and the target over 200 ms. The centre is measured before the zoom
        // starts, so the gap is measured at the old scale. The zoom runs only when the current
        // scale is below zoom_scale.
        val zoomDuration = 200f
        val targetX = xTo + xTrans
        val targetY = yTo + yTrans
        Utility.Log("positions", "original xPos=" + xTo + "original yPos=" + yTo)
        animatedFloorPlanView!!.scale
        val m: Matrix? = Matrix()
        animatedFloorPlanView!!.imageMatrix.invert(m)
        val touchPoint = FloatArray(2)
        touchPoint[0] = animatedFloorPlanView!!.width.toFloat() / 2
        touchPoint[1] = animatedFloorPlanView!!.height.toFloat() / 2
        m!!.mapPoints(touchPoint)
        val grid = floatArrayOf(touchPoint[0], touchPoint[1]) // use center
        if (animatedFloorPlanView!!.scale < zoom_scale) {
            animatedFloorPlanView!!.zoomTo(zoom_scale, zoomDuration)
        }
        viewScrollBy(grid[0] - targetX, grid[1] - targetY, zoomDuration)
    }


    /**
     * A simple scroll animation, which is usually used with zoom
     */
    fun viewScrollBy(distanceX: Float, distanceY: Float, durationMs: Float) {
        // Each frame posts itself again until the duration has passed. Cubic.easeOut gives the
        // cumulative offset at that time, and only the change since the previous frame is
        // scrolled: if it returns 120 and then 200, the frames scroll 120 and then 80. Capping the
        // elapsed time at the duration makes the last frame land on the full distance. The loop
        // stops early once animatedFloorPlanView is null.
        val startTime = System.currentTimeMillis()
        mHandler.post(object : Runnable {
            private var old_x: Float = 0f
            private var old_y: Float = 0f

            override fun run() {
                if (animatedFloorPlanView == null) {
                    return
                }

                val now = System.currentTimeMillis()
                var currentMs = durationMs.coerceAtMost((now - startTime).toFloat())

                val x = Cubic.easeOut(currentMs, 0f, distanceX, durationMs)
                val y = Cubic.easeOut(currentMs, 0f, distanceY, durationMs)

                animatedFloorPlanView!!.scrollBy(x - old_x, y - old_y)

                old_x = x
                old_y = y

                if (currentMs < durationMs) {
                    mHandler.post(this)
                }
            }
        })
    }

    /**
     * Any lookup failure, such as an index outside floorNames, returns null instead of throwing.
     */
    fun getFloorPlanWithPos(pos: Int): QFloorPlan? {
        var plan: QFloorPlan? = null
        try {
            plan = MallNavigationDataManager.getInstance().mapFloorPlans[floorNames[pos]]
        } catch (e: java.lang.Exception) {
        }

        return plan
    }

    /**
     * Leaves route mode, then resolves uuid → node → floor plan id → plan → floor index, ignoring
     * case at each step. It selects that floor before requesting both images, so the download
     * check in getFloorPlan accepts the result and pins the node. When nothing matches, it shows a
     * toast and hides the spinner.
     */
    fun showPinWithUUID(uuid: String) {
        if (isShowingPath) {
            hidePath()
        }
        pb?.visibility = View.VISIBLE
        for (floorID in MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList.keys) {
            val floorLst = MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList[floorID]
            for (node in floorLst!!) {
                if (node.poi.uuid.equals(uuid, ignoreCase = true)) {
                    Utility.Log("showPinWithUUID floor:" + floorID + " , uuid=" + uuid)
                    for (plan in MallNavigationDataManager.getInstance().mapFloorPlans.values) {
                        if (plan.id.equals(floorID, ignoreCase = true)) {
                            for (i in 0 until floorNames.size) {
                                if (plan.name.equals(floorNames[i], ignoreCase = true)) {
                                    handleFloorSelected(i)
                                    getFloorPlan(plan.imageId, node)
                                    getCurrentDisplayImageBlackWhite(i)
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        Toast.makeText(context, "No result Found! - uuid=$uuid", Toast.LENGTH_SHORT).show()
        pb?.visibility = View.GONE
    }


    /**
     * Downloads the mask for floor pos and pads it exactly like the display image, so one padded
     * touch coordinate reads both. With two or more ids it takes the second, or the first if the
     * second is the display image: ids [m, d] and display d give m. With one id it takes that id,
     * and with none it takes the display image.
     */
    private fun getCurrentDisplayImageBlackWhite(pos: Int) {
        try {
            pb?.visibility = View.VISIBLE
            // The old black-and-white bitmap is dropped before the download starts. Touches made
            // while it loads take the no-image path in getNearestEntityNodeFromXY and return the
            // nearest POI without a wall check.
            currentDisplayBitmapBlackWhite?.recycle()
            currentDisplayBitmapBlackWhite = null
            val mallPlan = MallNavigationDataManager.getInstance().mapFloorPlans
            val planWithPos = mallPlan[floorNames[pos]]
            var imageIDbw: String? = planWithPos!!.imageId
            if (planWithPos.imageIds.size > 1) {
                imageIDbw = planWithPos.imageIds[1]
                if (imageIDbw.equals(planWithPos.imageId, ignoreCase = true)) {
                    imageIDbw = planWithPos.imageIds[0]
                }
            } else if (planWithPos.imageIds.size > 0) {
                imageIDbw = planWithPos.imageIds[0]
            }
            val dataManager = QTracker.load().obtainDataManager(context)
            dataManager.bitmapManager.downloadAsBitmap(imageIDbw, object : QDataCallback<Bitmap> {
                override fun onError(errorCode: Int) {
                    pb?.visibility = View.GONE
                }

                override fun onSuccess(response: Bitmap) {
                    pb?.visibility = View.GONE
                    // A mask for a floor the user has already left is dropped.
                    if (pos != selected_floor) return

                    currentDisplayBitmapBlackWhite = Bitmap.createBitmap(response.width + xTrans, response.height + yTrans, Bitmap.Config.ARGB_8888)
                    Canvas(currentDisplayBitmapBlackWhite!!).drawBitmap(response, xTrans.toFloat(), yTrans.toFloat(), Paint())
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Updates the floor index and its label. The floor button is shown only outside route mode,
     * where updateTopPathFindingLayoutOutForPath hides it. An index past displayFloorNames is
     * caught and only logged.
     */
    private fun handleFloorSelected(pos: Int) {
        try {
            selected_floor = pos
            tvFloorButton?.text = displayFloorNames[selected_floor]
            if (!isShowingPath) {
                tvFloorButton?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Route mode is not stored separately; it is whether the top from/to bar is visible.
     */
    val isShowingPath: Boolean
        get() = clTopDirection?.visibility == View.VISIBLE

    private fun hidePath() {
        updateTopPathFindingLayoutWhenHidePath()
    }

    /**
     * Returns to browsing: search bar and floor button shown, route bar and route pages hidden.
     * The map's bottom margin goes back to 0, and the start and end markers are forgotten.
     */
    internal fun updateTopPathFindingLayoutWhenHidePath() {
        clTopDirection?.visibility = View.GONE
        llTopSearchBar?.visibility = View.VISIBLE
        tvFloorButton?.visibility = View.VISIBLE
        rlRouteDisplay?.visibility = View.GONE

        // reset ZoomMap to fill all space
        val params = animatedFloorPlanView!!.layoutParams as (RelativeLayout.LayoutParams)
        params.bottomMargin = 0
        endObj = null
        startObj = null
    }

    /**
     * mapFloorPlans is keyed by plan name; this returns the key whose plan has the given id, or
     * null.
     */
    fun getFloorPlanNameFromID(floorplanID: String): String? {
        for (key in MallNavigationDataManager.getInstance().mapFloorPlans.keys) {
            val planWithPos = MallNavigationDataManager.getInstance().mapFloorPlans[key]!!
            if (floorplanID == planWithPos.id) {
                return key
            }
        }
        return null
    }

    /**
     * Returns 0 for an unknown id, which cannot be told apart from the first floor.
     */
    fun convertFloorplanIDToPos(floorplanID: String): Int {
        for (key in MallNavigationDataManager.getInstance().mapFloorPlans.keys) {
            val planWithPos = MallNavigationDataManager.getInstance().mapFloorPlans[key]!!
            if (floorplanID == planWithPos.id) {
                return convertFloorplanNameToPos(key)
            }
        }
        return 0
    }

    /**
     * Case-insensitive lookup in floorNames; an unknown name also gives 0.
     */
    fun convertFloorplanNameToPos(floorname: String): Int {
        for (i in floorNames.indices) {
            if (floorname.equals(floorNames[i], ignoreCase = true)) {
                return i
            }
        }
        return 0
    }

    /**
     * Returns the first node with the uuid on any floor, ignoring case, or null.
     */
    internal fun getNodeFromUUID(uuid: String): QEntityNode? {
        for (floorID in MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList.keys) {
            val floorLst = MallNavigationDataManager.getInstance().mapFloorAllEntityNodeList[floorID]
            for (node in floorLst!!) {
                if (node.poi.uuid.equals(uuid, ignoreCase = true)) {
                    Utility.Log("showPinWithUUID floor:" + floorID + " , uuid=" + uuid)
                    return node
                }
            }
        }
        return null
    }


    /**
     * Start PathFinding Task between two locations
     *
     * @param strUUIDfrom - the from UUID
     * @param strUUIDto   - the to UUID
     */
    internal fun startPathFindingWithUUID(strUUIDfrom: String?, strUUIDto: String?) {
        // With the fragment detached it returns at once, before clearing doSwapingPath or the
        // spinner.
        if (activity == null) { // fragment is not attached
            return
        }
        if (strUUIDfrom == null || strUUIDto == null || strUUIDfrom.length == 0 || strUUIDto.length == 0
                || strUUIDfrom.equals(strUUIDto, ignoreCase = true)
        ) {
            // No route to ask for: the spinner goes and the swap button works again.
            pb?.visibility = View.GONE
            doSwapingPath = false
            return
        }
        // The pin's tap rect is dropped because the route view replaces the pin.
        mapRectDirectionButton.clear()
        entityNodeFrom = getNodeFromUUID(strUUIDfrom)
        entityNodeTo = getNodeFromUUID(strUUIDto)
        if (entityNodeFrom == null || entityNodeTo == null) {
            pb?.visibility = View.GONE
            doSwapingPath = false
            return
        }
        // The SDK routes between node numbers, not uuids.
        val startXnodeID = entityNodeFrom!!.nodeNumber
        val endXnodeID = entityNodeTo!!.nodeNumber

        val dataManager = QTracker.load().obtainDataManager(context)
        // The SDK answers through these callbacks. onSuccess splits the route per floor, drops
        // segments with no nodes or with a single node, since they have nothing to draw, and
        // builds the step pages. onError returns to browsing and stops the view's route animation.
        dataManager.loadRoute(startXnodeID, endXnodeID, object : QDataCallback<QRoute> {
            override fun onSuccess(response: QRoute?) {
                pb?.visibility = View.GONE
                if (response != null && response.paths.size == 0) {
                    updateTopPathFindingLayoutWhenHidePath()
                }
                updateTopPathFindingLayoutOutForPath()
                val m = MallNavigationDataManager.getInstance()
                val al = m.separateRouteByFloorPlan(response!!.paths)
                for (i in al.size - 1 downTo 0) {
                    val paths = al[i].alNodes
                    if (paths == null || paths.size == 1) {
                        al.removeAt(i)
                    }
                }
                // Reset so that generatePathAndDescription's request for step 0 is not skipped as
                // already shown.
                currentNavigationStep = -1
                generatePathAndDescription(al)
                // Cleared on success, on error and on every early return so the swap button works
                // again.
                doSwapingPath = false //ended
            }

            override fun onError(errorCode: Int) {
                pb?.visibility = View.GONE
                updateTopPathFindingLayoutWhenHidePath()
                try {
                    animatedFloorPlanView?.setStartAnimation(false, null, null, null, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                doSwapingPath = false
            }
        })

    }

    /**
     * Switches to route mode. The 90 dp bottom margin keeps the map clear of the route-description
     * pager, and the from/to labels are filled from the current end nodes.
     */
    internal fun updateTopPathFindingLayoutOutForPath() {
        llTopSearchBar?.visibility = View.GONE
        clTopDirection?.visibility = View.VISIBLE
        tvFloorButton?.visibility = View.GONE
        rlRouteDisplay?.visibility = View.VISIBLE

        // leave room for the route description below the map
        val params = animatedFloorPlanView!!.layoutParams as RelativeLayout.LayoutParams
        params.bottomMargin = dp(90)

        tvShopFrom?.text = MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeFrom)
        tvShopTo?.text = MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeTo)
    }


    /**
     * Builds one RouteDescForFloor per floor segment, loads the first step's floor and binds the
     * pager. Each description gets the lift flag, floor id, building and floor display name,
     * carpark flag, image ids and destination name. An empty route returns to browsing.
     */
    private fun generatePathAndDescription(paths: ArrayList<MallNaviPathListObj>) {
        pb?.visibility = View.GONE
        alMallNavigationPaths = paths
        if (alMallNavigationPaths.size == 0) {
            Utility.Log("generatePath", "Path not found!")
            updateTopPathFindingLayoutWhenHidePath()
        } else {
            for (i in alMallNavigationPaths.size - 1 downTo 0) {
                val paths = alMallNavigationPaths[i].alNodes
                if (paths == null || paths.size == 1) {
                    alMallNavigationPaths.removeAt(i)
                }
            }
            if (alMallNavigationPaths.size == 0) {
                Utility.Error("Path ERROR! size=0")
                return
            }
            alRouteDesc = ArrayList()
            for (i in alMallNavigationPaths.indices) {
                val rd = RouteDescForFloor()
                rd.isLift = alMallNavigationPaths[i].byLift
                rd.floorplanID = alMallNavigationPaths[i].floorplan_id
                // The building is the one whose mapFloorplanIDs holds this floor id. The floor
                // name comes from displayFloorNames by that floor's index, except carpark floors
                // (info "isCarpark" = "1"), which take the plan's own localised name.
                for (bo in alBuildings) {
                    if (bo.mapFloorplanIDs.containsKey(rd.floorplanID)) {
                        rd.currentBuilding = bo.buildingName
                        rd.currentFloorName = displayFloorNames[convertFloorplanIDToPos(rd.floorplanID!!)]
                        for (key in MallNavigationDataManager.getInstance().mapFloorPlans.keys) {
                            val planWithPos = MallNavigationDataManager.getInstance().mapFloorPlans[key]!!
                            if (rd.floorplanID == planWithPos.id) {
                                rd.isCarpark = MallNavigationDataManager.getInstance().mapFloorPlans[key]?.info
                                        ?.get("isCarpark") == "1"
                                // set current Floor name
                                if (rd.isCarpark) {
                                    val plan = MallNavigationDataManager.getInstance().mapFloorPlans[key]!!
                                    rd.currentFloorName = Utility.getCorrectString(
                                            plan.info["nameEn"], plan.info["nameTc"], plan.info["nameSc"]
                                    )
                                }
                                break
                            }
                        }
                    }
                }
                try {
                    for (key in MallNavigationDataManager.getInstance().mapFloorPlans.keys) {
                        val planWithPos = MallNavigationDataManager.getInstance().mapFloorPlans[key]!!
                        if (planWithPos.id == alMallNavigationPaths[i].floorplan_id) {
                            val p = MallNavigationDataManager.getInstance().mapFloorPlans[key]!!
                            rd.floorImage = p.imageId
                            try {
                                // The mask id is the second image id, else the first, else the
                                // display image; unlike getCurrentDisplayImageBlackWhite it does
                                // not compare the second id with imageId.
                                if (p.imageIds != null && p.imageIds.size > 1) {
                                    rd.floorBlackWhiteImage = p.imageIds[1]
                                } else if (p.imageIds != null && p.imageIds.size > 0) {
                                    rd.floorBlackWhiteImage = p.imageIds[0]
                                } else {
                                    rd.floorBlackWhiteImage = p.imageId
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            break
                        }
                    }

                    if (entityNodeTo != null)
                        rd.shopName = MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeTo)
                    alRouteDesc.add(rd)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Step 0's floor is requested before the pager exists, so the first floor appears
            // without a page change.
            getImageForDrawingPath(0)
            setupViewPagerForRoutes(alRouteDesc)
            updateTopPathFindingLayoutOutForPath()
        }
    }


    /**
     * Load the floor image of the given route step to draw the path on
     */
    private fun getImageForDrawingPath(posFloorPlan: Int) {
        // A repeated request for the step already shown does nothing. Otherwise both old bitmaps
        // are recycled and cleared, and the map is hidden until GetImageForDrawingPathCallback,
        // given this fragment and the step, receives the floor image. The mask download starts
        // first. Any exception here is swallowed, leaving the spinner up.
        if (currentNavigationStep == posFloorPlan) {
            return
        }
        currentNavigationStep = posFloorPlan
        val floorplanID = alRouteDesc[currentNavigationStep].floorplanID
        selected_floor = convertFloorplanIDToPos(floorplanID!!)
        pb?.visibility = View.VISIBLE
        animatedFloorPlanView?.visibility = View.INVISIBLE
        try {
            currentDisplayBitmapWithoutPinTrans?.recycle()
            currentDisplayBitmapWithoutPinTrans = null
            currentDisplayBitmapBlackWhite?.recycle()
            currentDisplayBitmapBlackWhite = null
            getCurrentDisplayImageBlackWhite(selected_floor)
            val plan = MallNavigationDataManager.getInstance().mapFloorPlans[floorNames[selected_floor]]
            val dataManager = QTracker.load().obtainDataManager(context)
            dataManager.bitmapManager.downloadAsBitmap(
                    plan!!.imageId, GetImageForDrawingPathCallback(this, posFloorPlan)
            )
        } catch (e: Exception) {
        }

    }


    /**
     * Works on a copy of original and paints only the two end pins, each 15×15 and centred on its
     * node. Every node's padded position goes into alDrawPaths. Which pin images are used depends
     * on status, and startObj/endObj are set only when this floor holds the route's real start or
     * end. allpaths must not be empty.
     */
    internal fun drawWayPath(original: Bitmap, allpaths: ArrayList<QNode>, status: PATH_STATUS): Bitmap {
        val bm = original.copy(original.config, true)
        val canvas = Canvas(bm)
        val paint = Paint()
        val pinStart: Bitmap
        val pinEnd: Bitmap
        endObj = null
        startObj = null
        // START: real start pin here and a mid pin where the route leaves the floor; this floor's
        // last node becomes nothing more than a transfer point.
        if (status == PATH_STATUS.START) {
            pinStart = BitmapUtils.resizeBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.pt_start),
                    15, 15
            )
            pinEnd = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(resources, R.drawable.pt_mid), 15, 15)
            startObj = MallNaviLocationObj(
                    MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeFrom),
                    MallNavigationDataManager.getMallNavigationPinAddress(entityNodeFrom),
                    allpaths[0].x.toDouble(),
                    allpaths[0].y.toDouble()
            )
        } else if (status == PATH_STATUS.INTERMEDIATE) {
            pinStart = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(resources, R.drawable.pt_mid), 15, 15)
            pinEnd = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(resources, R.drawable.pt_mid), 15, 15)
        } else if (status == PATH_STATUS.END) {
            pinStart = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(resources, R.drawable.pt_mid), 15, 15)
            pinEnd = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(resources, R.drawable.pt_end), 15, 15)
            endObj = MallNaviLocationObj(
                    MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeTo),
                    MallNavigationDataManager.getMallNavigationPinAddress(entityNodeTo),
                    allpaths[allpaths.size - 1].x.toDouble(),
                    allpaths[allpaths.size - 1].y.toDouble()
            )
        } else { // PATH_STATUS.SINGLE
            pinStart = BitmapUtils.resizeBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.pt_start),
                    15, 15
            )
            pinEnd = BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(resources, R.drawable.pt_end), 15, 15)
            startObj = MallNaviLocationObj(
                    MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeFrom),
                    MallNavigationDataManager.getMallNavigationPinAddress(entityNodeFrom),
                    allpaths[0].x.toDouble(),
                    allpaths[0].y.toDouble()
            )

            endObj = MallNaviLocationObj(
                    MallNavigationDataManager.getDisplayNameForEntityNode(entityNodeTo),
                    MallNavigationDataManager.getMallNavigationPinAddress(entityNodeTo),
                    allpaths[allpaths.size - 1].x.toDouble(),
                    allpaths[allpaths.size - 1].y.toDouble()
            )
        }

        // Node (100, 50) with 300 px padding is stored as (400, 350), and the start pin's left
        // edge lands half a pin width left of that x.
        alDrawPaths = ArrayList()
        // Paste to, from pins
        alDrawPaths!!.add(arrayOf(allpaths[0].x.toFloat() + xTrans, allpaths[0].y.toFloat() + yTrans)) // x,y
        canvas.drawBitmap(
                pinStart,
                allpaths[0].x + xTrans - pinStart.width / 2,
                allpaths[0].y + yTrans - pinStart.height / 2, paint
        )
        for (i in 1 until allpaths.size) {
            alDrawPaths!!.add(arrayOf(allpaths[i].x.toFloat() + xTrans, allpaths[i].y.toFloat() + yTrans)) // x,y
        }
        canvas.drawBitmap(
                pinEnd,
                allpaths[allpaths.size - 1].x + xTrans - pinEnd.width / 2,
                allpaths[allpaths.size - 1].y + yTrans - pinEnd.height / 2, paint
        )
        return bm
    }

    /**
     * Role of a floor segment within the route: first floor, a middle floor, last floor, or a
     * route that stays on one floor.
     */
    enum class PATH_STATUS {
        START, INTERMEDIATE, END, SINGLE
    }

    /**
     * Binds one pager page per route step and wires the indicator and the back/next arrows. A page
     * change loads that step's floor and hides the back arrow on the first page and the next arrow
     * on the last: with 3 steps, page 2 hides next because 2 + 1 == 3.
     */
    fun setupViewPagerForRoutes(alRouteDesc: ArrayList<RouteDescForFloor>) {

        val alFloorNames = ArrayList<String>()

        for (k in alRouteDesc.indices) {
            alFloorNames.add(resources.getString(R.string.mall_navi_step) + " " + ((k + 1).toString()))
        }

        val adapter = MallNaviRouteDescAdapter(context!!)
        adapter.setValueList(alRouteDesc)
        vpRoute?.adapter = adapter

        // The page listener is registered through the indicator, which is attached to vpRoute
        // below.
        iconIndicator?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
            }

            override fun onPageSelected(currentStep: Int) {
                getImageForDrawingPath(currentStep)
                handleFloorSelected(selected_floor)
                val btnLeft = view(R.id.iv_vp_route_back) as ImageView?
                var btnRight = view(R.id.iv_vp_route_next) as ImageView?
                btnLeft?.visibility = View.VISIBLE
                btnRight?.visibility = View.VISIBLE
                if (currentStep == 0) {
                    btnLeft?.visibility = View.INVISIBLE
                }
                val nextPos = currentStep + 1
                if (vpRoute != null && vpRoute!!.adapter != null && nextPos == vpRoute!!.adapter!!.count) {
                    btnRight?.visibility = View.INVISIBLE
                }
            }
        })

        iconIndicator?.setViewPager(vpRoute)
        iconIndicator?.setCurrentItem(0)
        // The floor label starts on the first step's floor; that floor's image was requested by
        // generatePathAndDescription.
        handleFloorSelected(convertFloorplanIDToPos(alRouteDesc[0].floorplanID!!))
        iconIndicator?.notifyDataSetChanged()


        // Initial arrows: back hidden on the first page, next hidden too when the route has a
        // single step.
        val btnLeft = view(R.id.iv_vp_route_back) as ImageView?
        var btnRight = view(R.id.iv_vp_route_next) as ImageView?
        btnLeft?.visibility = View.INVISIBLE
        btnRight?.visibility = View.VISIBLE
        if (alRouteDesc.size == 1) {
            btnRight?.visibility = View.INVISIBLE
        }
        // The arrows only change the pager page; the floor image for the new page is loaded by
        // onPageSelected.
        btnLeft?.setOnClickListener { v ->
            val a = vpRoute?.currentItem!! - 1
            if (a >= 0) {
                vpRoute?.currentItem = a
                vpRoute?.adapter?.notifyDataSetChanged()
                btnRight?.visibility = View.VISIBLE
                if (a == 0) {
                    v.visibility = View.INVISIBLE
                }
            }
        }

        btnRight?.setOnClickListener { v ->
            val a = vpRoute!!.currentItem + 1
            if (a < vpRoute!!.adapter!!.count) {
                vpRoute?.currentItem = a
                vpRoute?.adapter?.notifyDataSetChanged()
                btnLeft?.visibility = View.VISIBLE
                if (a == vpRoute!!.adapter!!.count) {
                    v.visibility = View.INVISIBLE
                }
            }
        }
    }


    private fun initFloorSelectionFloatingButton() {
    }

    /**
     * Layout inflated by BaseFragment for this fragment.
     */
    override fun getLayoutID(): Int {
        return R.layout.fragment_mall_navigation_floorplan
    }

    /**
     * Looks up the views and wires their clicks. The search bar, floor button and from/to labels
     * all forward to the host activity's listener stored by onAttach; if the host is not a
     * listener, those clicks do nothing.
     */
    override fun connectViews() {
        pb = view(R.id.pb) as ProgressBar?

        ivSwap = view(R.id.iv_path_swap) as ImageView?
        // top bar + floorselection
        clTopDirection = view(R.id.cl_floorplan_top_from_to) as ConstraintLayout?
        llTopSearchBar = view(R.id.ll_floorplan_search_top) as LinearLayout?
        llTopSearchBar?.setOnClickListener(activityClickCallback)

        animatedFloorPlanView = view(R.id.animated_imageview) as AnimatedFloorplanImageView?

        tvFloorButton = view(R.id.tv_floor_level) as TextView?
        tvFloorButton?.visibility = View.INVISIBLE
        tvFloorButton?.setOnClickListener(activityClickCallback)


        animatedFloorPlanView?.setOnTouchListener(mOnTouchListener)

        tvShopFrom = view(R.id.tv_floorplan_from) as TextView?
        tvShopTo = view(R.id.tv_floorplan_to) as TextView?
        tvShopFrom?.setOnClickListener(activityClickCallback)
        tvShopTo?.setOnClickListener(activityClickCallback)
        // route desc (top from to is already taken)
        rlRouteDisplay = view(R.id.rl_floorplan_route_desc) as RelativeLayout?
        vpRoute = view(R.id.viewpager) as ViewPager?
        iconIndicator = view(R.id.icon_indicator) as IconIndicator?


        // bind events
        ivSwap?.setOnClickListener { doSwapToAndFrom() }
    }

    /**
     * Touches on the map are handled by FloorPlanTouchListener, which gets this fragment.
     */
    internal var mOnTouchListener: View.OnTouchListener = FloorPlanTouchListener(this)

    /**
     * Builds the floor lists and starts in browse mode. If the data is ready it picks the first
     * screen now; otherwise it shows the spinner and waits for mDataReadyListener, which
     * onDestroyView unregisters.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initFloorNames()
        boolInitialized = true
        updateTopPathFindingLayoutWhenHidePath()
        initFloorSelectionFloatingButton()
        if (MallNavigationDataManager.getInstance().isDataReady) { // goto UUID

            doAfterMapDataReady()
        } else {
            pb?.visibility = View.VISIBLE
            MallNavigationDataManager.getInstance().addMallDataReadyListener(TAG, mDataReadyListener)
        }
    }


    /**
     * floorNames and displayFloorNames are parallel lists: the same index is the same floor, and
     * selected_floor indexes both. Buildings are appended in list order, and each building's
     * floors are sorted by FloorPlanOrderComparator. All three lists stay empty until the data is
     * ready.
     */
    fun initFloorNames() {
        // displayFloorNames is replaced by a new list while floorNames and alBuildings are cleared
        // in place.
        displayFloorNames = ArrayList()
        floorNames.clear()
        alBuildings.clear()
        if (MallNavigationDataManager.getInstance().isDataReady) {
            for (building in MallNavigationDataManager.getInstance().buildingList) {
                val c = BuildingObj()
                c.buildingName = Utility.getCorrectString(
                        building.info.get("nameEn"),
                        building.info.get("nameTc"),
                        building.info.get("nameSc")
                )

                c.mapFloorplanIDs.clear()
                val sortingPlans = ArrayList<QFloorPlan>()
                val detail =
                        MallNavigationDataManager.getInstance().mapBuildingDetailList[building.id]
                        // A building with no entry in mapBuildingDetailList throws here.
                        sortingPlans.addAll(detail?.floorPlanList!!)
                sortingPlans.sortWith(FloorPlanOrderComparator<QFloorPlan>())
                for (value in sortingPlans) {
                    displayFloorNames.add(
                            Utility.getCorrectString(
                                    value.info["nameEn"],
                                    value.info["nameTc"],
                                    value.info["nameSc"]
                            )
                    )
                    floorNames.add(value.name)
                    // mapFloorplanIDs maps plan id to display name; generatePathAndDescription
                    // uses its keys to find a floor's building.
                    c.mapFloorplanIDs[value.id] = Utility.getCorrectString(
                            value.info["nameEn"],
                            value.info["nameTc"],
                            value.info["nameSc"]
                    )
                }

                alBuildings.add(c)
            }
        }
    }


    /**
     * Reverses the current route by asking for a route from the old destination to the old start.
     * The request runs 10 ms later on this thread's looper, and doSwapingPath blocks further swaps
     * until startPathFindingWithUUID clears it.
     */
    fun doSwapToAndFrom() {
        if (doSwapingPath) {
            return
        }
        doSwapingPath = true
        pb?.visibility = View.VISIBLE
        val handler = android.os.Handler()
        handler.postDelayed({
            val newStartNode = entityNodeTo?.poi?.uuid
            val newEndNode = entityNodeFrom?.poi?.uuid
            startPathFindingWithUUID(
                    newStartNode,
                    newEndNode
            )
        }, 10)
    }

    /**
     * Handles four RESULT_OK results. From/to: a route when both uuids are present, otherwise a
     * pin on the destination. Floor choice: show that floor. New start: route to the existing
     * destination. New destination: route from the existing start. In the last two the picked
     * place comes back as "bundle_navi_to_uuid", and the from/to labels stay empty until the new
     * route fills them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AppConstants.REQUEST_FOR_RESULT_MALL_NAVI_FROM_TO && resultCode == Activity.RESULT_OK) { //201: Go To Pin UUID - return from map navigation search view
            boolInitialized = true

            var uuidTo = data?.getStringExtra("bundle_navi_to_uuid")
            Utility.Error("Navigation", "onActivityResult UUID=" + uuidTo)
            val uuidStart = data?.getStringExtra("bundle_navi_from_uuid")
            if (!TextUtils.isEmpty(uuidStart) && !TextUtils.isEmpty(uuidTo)) {
                // if start navigation pathFind
                pb?.visibility = View.VISIBLE
                // Posted to the main thread: route finding touches views, and the SDK answers
                // asynchronously on the main thread.
                mHandler.post { startPathFindingWithUUID(uuidStart, uuidTo) }
                return
            }
            //show shop-pin
            if (uuidTo != null) {
                pb?.visibility = View.VISIBLE
                showPinWithUUID(uuidTo)
            }
        } else if (requestCode == AppConstants.REQUEST_FOR_RESULT_MALL_NAVI_FLOOR_PLAN_NAME && resultCode == Activity.RESULT_OK) { //211: floor selection result
            boolInitialized = true
            // Choosing a floor drops the pin's tap rect; no node is pinned on the newly shown
            // floor.
            mapRectDirectionButton.clear()
            val floorName = data?.extras?.getString("bundle_navi_floor_name", "")
            for (i in 0 until floorNames.size) {
                if (floorName.equals(floorNames[i], ignoreCase = true)) {
                    handleFloorSelected(i)
                    val planWithPos = getFloorPlanWithPos(i)
                    getFloorPlan(planWithPos!!.imageId, null)
                    getCurrentDisplayImageBlackWhite(i)
                    break
                }
            }
        } else if (requestCode == AppConstants.REQUEST_FOR_RESULT_EDIT_MALL_NAVI_FROM
                && resultCode == Activity.RESULT_OK) { //202: new start location
            val uuidFrom: String? = data?.getStringExtra("bundle_navi_to_uuid")
            if (!TextUtils.isEmpty(uuidFrom)) {
                pb?.visibility = View.VISIBLE
                tvShopFrom?.text = ""
                tvShopTo?.text = ""
                mHandler.post {
                    startPathFindingWithUUID(
                            uuidFrom,
                            entityNodeTo?.poi?.uuid
                    )
                }
            }
        } else if (requestCode == AppConstants.REQUEST_FOR_RESULT_EDIT_MALL_NAVI_TO
                && resultCode == Activity.RESULT_OK) { //203: new destination
            val uuidTo: String? = data?.getStringExtra("bundle_navi_to_uuid")
            if (!TextUtils.isEmpty(uuidTo)) {
                tvShopFrom?.text = ""
                tvShopTo?.text = ""
                pb?.visibility = View.VISIBLE
                mHandler.post {
                    startPathFindingWithUUID(
                            entityNodeFrom?.poi?.uuid,
                            uuidTo
                    )
                }
            }
        }

    }

    /**
     * In route mode, back puts the pin-free floor image on screen and returns to browsing, and
     * true tells the host the press was used. Outside route mode false lets the host handle it.
     */
    fun handleOnBackPressed(): Boolean {
        if (isShowingPath) { // hide path?
            animatedFloorPlanView!!.setImageBitmapReset(
                    currentDisplayBitmapWithoutPinTrans!!,
                    0,
                    false
            )
            hidePath()
            return true
        } else
            return false
    }

    override fun onResume() {
        super.onResume()
        // Removed after its first use, so a recreated fragment does not open the facility search
        // again. While the data is not ready it has not been used yet, so it stays.
        if (arguments != null && arguments!!.containsKey("bundle_facility_cat_id") && MallNavigationDataManager.getInstance().isDataReady) {
            arguments!!.remove(
                    "bundle_facility_cat_id"
            ) //Remove from the arguments once it's used
        }

        // Shows the default floor when initialisation was left pending, e.g. after a search was
        // cancelled.
        if (!boolInitialized) {
            boolInitialized = true
            showDefaultFloorPlan(-1)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

        MallNavigationDataManager.getInstance().removeMallDataListener(TAG)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws when the host activity is not a View.OnClickListener; that is caught
            // and the callback stays null.
            activityClickCallback = context as View.OnClickListener
        } catch (e: java.lang.Exception) {
        }

    }

    companion object {

        /**
         * A null bundle becomes an empty one, so arguments is never null for fragments made here.
         */
        fun newInstance(bundle: Bundle?): FloorPlanNaviFragment {
            val fragment = FloorPlanNaviFragment()
            fragment.setArguments(bundle ?: Bundle())
            return fragment
        }
    }
}
