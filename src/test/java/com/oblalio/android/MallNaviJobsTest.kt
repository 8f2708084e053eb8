/*
 * Robolectric tests of indoor mall navigation: loading venue data into per-floor indexes, the
 * floor map, pins, zoom, routes, the place search screen and the floor picker. The top-level
 * helpers are shared by these tests. waitForVenue starts the stub server, resets the API language
 * and waits for both buildings' details. openMap builds the map activity with intent extras. The
 * bitmap helpers tell floors apart by a known colour at a corridor point and detect a pin by a
 * white pixel in its bubble. tapMap maps image points through the view's matrix. Results of
 * screens started from the map are handed back through returnResult. Each test runs after
 * waitForVenue in setUp and is followed by TestMall.settle.
 */
package com.oblalio.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.calvetra.sdk.qtracker.core.QBasicToken
import com.calvetra.sdk.qtracker.core.model.location.QBuilding
import com.oblalio.android.activity.FloorPlanFacilityActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.MallNaviSearchActivity
import com.oblalio.android.fragment.mallnavigation.FloorPlanNaviFragment
import com.oblalio.android.mallNavi.AnimatedFloorplanImageView
import com.oblalio.android.mallNavi.MallNavigationDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/** Floor colours and place positions of the venue file (stubs/resources/qtracker-venue.json). */
internal const val GF = "#F3E6C8"
/**
 * Each colour fills its floor's image, so a single pixel is enough to tell which floor is shown.
 */
internal const val L1 = "#DCEFD8"
internal const val ANNEX_GF = "#E6DCF2"

/**
 * Every offset into the displayed bitmap goes through this, so the padding and pin offsets scale
 * with screen density.
 */
internal fun px(n: Int): Int = dp(n)

/** Waits for the indoor data load that AppApplication starts to finish. */
internal fun waitForVenue() {
    TestMall.start()
    // the API language is kept in a static; another test may have switched it
    AppConstants.updateCurrentApiLanguage(LocaleHelper.LANG_EN)
    // Two building details means both bld-main and bld-annex have loaded.
    TestMall.waitFor { MallNavigationDataManager.getInstance().buildingDetailList.size == 2 }
}

internal fun openMap(vararg extras: Pair<String, Any>): MallNaviLandingMapActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MallNaviLandingMapActivity::class.java)
    // Only Boolean and String extras are supported; any other value type fails the String cast
    // with a ClassCastException.
    for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String)
    return Robolectric.buildActivity(MallNaviLandingMapActivity::class.java, intent).setup().get()
}

/**
 * The fragment is found by its "floorplan" tag; the cast throws if it is not attached yet.
 */
internal fun MallNaviLandingMapActivity.fragment() = supportFragmentManager.findFragmentByTag("floorplan") as FloorPlanNaviFragment
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun Activity.mapView() = findViewById<AnimatedFloorplanImageView>(R.id.animated_imageview)
/**
 * Returns null while the drawable is not a BitmapDrawable, for example before a floor has been
 * drawn.
 */
internal fun Activity.mapBitmap(): Bitmap? = (mapView().drawable as? BitmapDrawable)?.bitmap

/** The displayed map pixel at a point of the floor image (the image sits padded by dp(100)). */
internal fun Activity.mapPixel(x: Int, y: Int) = mapBitmap()!!.getPixel(x + px(100), y + px(100))

/** Waits until the map shows the floor of that colour (read at a corridor point). */
internal fun Activity.waitForFloor(colour: String) =
        TestMall.waitFor { mapView().visibility == View.VISIBLE && mapBitmap()?.let { mapPixel(200, 150) == Color.parseColor(colour) } == true }

/** A pixel inside the pin bubble drawn for a place at (x, y); white only when the pin is there. */
internal fun Activity.pinPixel(x: Int, y: Int) = mapBitmap()!!.getPixel(x + px(100) - px(65) + px(30), y + px(100) - px(110) + px(7))

/** Taps the map at a point of the padded floor image. */
internal fun Activity.tapMap(bx: Float, by: Float) {
    val view = mapView()
    val p = floatArrayOf(bx, by)
    // mapPoints turns the image point into view coordinates with the current matrix, so the tap
    // lands on the same image point whatever the zoom or pan.
    view.imageMatrix.mapPoints(p)
    val t = SystemClock.uptimeMillis()
    // A down and an up 50 ms apart at one point form a tap, not a drag.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0))
}

/** Hands the started activity's result back to the map, as the framework does when it finishes. */
internal fun returnResult(map: Activity, started: ShadowActivity.IntentForResult, child: Activity) {
    val s = shadowOf(child)
    // The child must already have called finish, or its result would be delivered while it is
    // still open.
    assertTrue(child.isFinishing)
    // Passing the original start intent lets the shadow match the result to that request's code,
    // such as 201 or 211.
    shadowOf(map).receiveResult(started.intent, s.resultCode, s.resultIntent)
}

/**
 * Collects only shown TextViews with the id, depth-first, so collapsed or hidden rows are left out
 * and the order follows the view tree.
 */
internal fun texts(root: View, id: Int): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        if (v.id == id && v is TextView && v.isShown) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

internal fun rowWithText(root: View, id: Int, text: String): View {
    fun find(v: View): View? {
        // Returns the first match in depth-first order; when nothing matches, the error lists the
        // texts that are shown.
        if (v.id == id && v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }
    return find(root) ?: throw AssertionError("no row '$text' in ${texts(root, id)}")
}

/** Clicks the search result row that shows this title. */
internal fun clickResult(rv: View, title: String) {
    var v: View = rowWithText(rv, R.id.tv_shop_name, title)
    // The click goes to the enclosing ll_item_container, not the title. If the walk passes the
    // root without finding one, the parent cast throws.
    while (v.id != R.id.ll_item_container) v = v.parent as View
    v.performClick()
}

/** Clicks a row of an ExpandableListView as a user does (a group expands or collapses). */
internal fun clickListRow(list: ExpandableListView, nameId: Int, text: String) {
    val row = rowWithText(list, nameId, text)
    var item: View = row
    // getPositionForView needs a direct child of the list, so the walk climbs from the text view
    // up to one.
    while (item.parent !== list) item = item.parent as View
    val pos = list.getPositionForView(item)
    // performItemClick goes through the list's own handling, so a group expands or collapses as it
    // would on a real tap.
    list.performItemClick(item, pos, list.getItemIdAtPosition(pos))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MallNaviJobsTest {

    @Before
    fun setUp() = waitForVenue()

    @After
    fun tearDown() = TestMall.settle()

    @Test
    fun D0_dataLoadFillsPerFloorIndexes() {
        val mdm = MallNavigationDataManager.getInstance()
        var notified = false
        val listener = object : MallNavigationDataManager.MallNavigationDataReadyListener {
            override fun onMallNavigationDataReady() { notified = true }
        }
        // The listener is added before initQBSTracking starts, so the ready notification cannot be
        // missed.
        mdm.addMallDataReadyListener("test", listener)
        mdm.initQBSTracking(RuntimeEnvironment.getApplication())
        TestMall.waitFor { notified }

        assertEquals(listOf("bld-main", "bld-annex"), mdm.buildingList.map { it.id })
        assertEquals(setOf("MB_B1", "MB_G", "MB_L1", "AX_B2", "AX_G"), mdm.mapFloorPlans.keys)
        assertEquals(setOf("shop-S001", "shop-S002", "shop-S003", "FA_MB_G_TOILET", "FA_MB_G_INFO", "EP_MB_G_ATRIUM"),
                mdm.mapFloorAllEntityNodeList["fp-mb-g"]!!.map { it.poi.uuid }.toSet())
        // G/F holds 11 nodes but only 6 entity nodes, so the all-node list holds more than the
        // shops, facilities and entry point.
        assertEquals(11, mdm.mapFloorAllNodeList["fp-mb-g"]!!.size)
        assertEquals(listOf("FA_MB_L1_BABY", "FA_MB_L1_TOILET"), mdm.mapFloorFacilityNodeList["fp-mb-l1"]!!.map { it.poi.uuid }.sorted())
        // B1 has no facilities and gets no entry at all, not an empty list.
        assertEquals(null, mdm.mapFloorFacilityNodeList["fp-mb-b1"])
        // Seven facilities in total: 2 on G/F, 2 on L1 and 3 on Annex G/F, matching the floor
        // picker's icon counts.
        assertEquals(7, mdm.alAllFacilityNodeList.size)

        // a building whose detail cannot be had is left out, and the others still end the load
        notified = false
        mdm.buildingDetailList.clear()
        mdm.buildingList.add(QBuilding("bld-closed", "Closed", mapOf("order" to "3")))
        mdm.addMallDataReadyListener("test", listener)
        // A copy is iterated because the load removes bld-closed from buildingList, which has no
        // detail, while the loop runs.
        for (b in ArrayList(mdm.buildingList)) mdm.getAllNodesInBuilding(b.id)
        TestMall.waitFor { notified }
        assertEquals(listOf("bld-main", "bld-annex"), mdm.buildingList.map { it.id })

        // a failed building list request (no stored token) ends the wait too
        notified = false
        mdm.addMallDataReadyListener("test", listener)
        // Removing the stored token makes the building list request fail, and the listener must
        // still be notified.
        QBasicToken(RuntimeEnvironment.getApplication()).removeToken()
        mdm.getAllBuildingsInProject()
        TestMall.waitFor { notified }
    }

    @Test
    fun D1_mapOpensOnDefaultFloorWithZoom() {
        val map = openMap()
        map.waitForFloor(GF)
        assertEquals("G/F", map.text(R.id.tv_floor_level))
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.tv_floor_level).visibility)
        // The bitmap is the floor image widened by px(100) of padding.
        assertEquals(400 + px(100), map.mapBitmap()!!.width)

        // a double tap zooms in
        val view = map.mapView()
        val before = view.scale
        val t = SystemClock.uptimeMillis()
        // Two down and up pairs, 60 ms apart at one point, form a double tap.
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).withIndex())
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60L, action, 100f, 100f, 0))
        // Idling 500 ms lets the zoom run before the scale is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue("scale ${view.scale} after $before", view.scale > before)
    }

    @Test
    fun D2_tapPinsNearestPlaceAndPinOpensDirections() {
        val map = openMap()
        map.waitForFloor(GF)
        val f = map.fragment()
        TestMall.waitFor { f.currentDisplayBitmapBlackWhite != null }
        // Sampled before the tap; it is not white, which proves the white seen afterwards comes
        // from the pin.
        val floorColour = map.pinPixel(310, 118)

        // A tap near (300, 135) of the floor image pins the nearest place, shop-S002, whose bubble
        // covers (310, 118).
        map.tapMap(300f + px(100), 135f + px(100))
        TestMall.waitFor { map.pinPixel(310, 118) == Color.WHITE }
        assertNotEquals(Color.WHITE, floorColour)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // single() requires exactly one direction button after the pin settles.
        val rect = f.mapRectDirectionButton.values.single()
        map.tapMap(rect.exactCenterX(), rect.exactCenterY())
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(MallNaviSearchActivity::class.java.name, started.intent.component!!.className)
        assertEquals("shop-S002", started.intent.getStringExtra("bundle_navi_to_uuid"))
        assertEquals("Blue Pebble Shoes", started.intent.getStringExtra("bundle_navi_to_shop_name"))
    }

    @Test
    fun D3_placeUuidIsPinnedOnItsFloor() {
        // shop-S004 is on L1, so the map opens there instead of the default G/F.
        val map = openMap("bundle_navi_to_uuid" to "shop-S004")
        map.waitForFloor(L1)
        TestMall.waitFor { map.pinPixel(90, 118) == Color.WHITE }
        assertEquals("L1", map.text(R.id.tv_floor_level))
    }

    @Test
    fun D4_promotionLocationShowsFloorOrPlace() {
        // A floor id only switches the floor; a place id, below, also pins the place.
        val byFloor = openMap("bundle_navi_from_promo" to "fp-ax-g")
        byFloor.waitForFloor(ANNEX_GF)
        assertEquals("Annex G/F", byFloor.text(R.id.tv_floor_level))

        val byPlace = openMap("bundle_navi_from_promo" to "shop-S009")
        byPlace.waitForFloor(ANNEX_GF)
        TestMall.waitFor { byPlace.pinPixel(310, 118) == Color.WHITE }
    }

    @Test
    fun D5_mapOpensStraightIntoWayFinding() {
        // With the search flag set, the map starts the search screen at once, with the
        // destination's name looked up from its id.
        val map = openMap("bundle_navi_to_uuid" to "exit-CTW1", "bundle_navi_to_uuid_search" to true)
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(MallNaviSearchActivity::class.java.name, started.intent.component!!.className)
        assertEquals("exit-CTW1", started.intent.getStringExtra("bundle_navi_to_uuid"))
        assertEquals("Car Park Exit B1", started.intent.getStringExtra("bundle_navi_to_shop_name"))

        val search = Robolectric.buildActivity(MallNaviSearchActivity::class.java, started.intent).setup().get()
        assertEquals("Car Park Exit B1", search.text(R.id.tv_mall_navi_search_to))
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.cl_mall_navi_top_from_to).visibility)
    }

    @Test
    fun D6_routeStepsPerFloorSwapAndBack() {
        val map = openMap("bundle_navi_to_uuid" to "shop-S001", "bundle_navi_to_uuid_search" to true)
        val started = shadowOf(map).nextStartedActivityForResult
        val search = Robolectric.buildActivity(MallNaviSearchActivity::class.java, started.intent).setup().get()
        // Picking a start point in the search screen returns a route to the map.
        search.findViewById<EditText>(R.id.et_mall_navi_search_from).setText("Noodle")
        val rv = search.findViewById<RecyclerView>(R.id.recyclerview_search)
        TestMall.waitFor { texts(rv, R.id.tv_shop_name) == listOf("Harbour Noodle Bar") }
        clickResult(rv, "Harbour Noodle Bar")
        returnResult(map, started, search)

        val pager = map.findViewById<ViewPager>(R.id.viewpager)
        // Two pages means one page for each floor of the route.
        TestMall.waitFor { pager.adapter?.count == 2 && map.findViewById<View>(R.id.rl_floorplan_route_desc).isShown }
        // The route starts on L1, so page 0 shows L1.
        map.waitForFloor(L1)
        assertEquals("Harbour Noodle Bar", map.text(R.id.tv_floorplan_from))
        assertEquals("Maple Tea House", map.text(R.id.tv_floorplan_to))
        assertEquals(setOf("Take the lift to G/F", "Walk to Maple Tea House"), texts(pager, R.id.tv_route_desc).toSet())

        // The next arrow moves to page 1, the G/F leg.
        map.findViewById<View>(R.id.iv_vp_route_next).performClick()
        map.waitForFloor(GF)
        assertEquals(1, pager.currentItem)

        // Swapping exchanges the two ends, returns to page 0 and rebuilds the steps, so the route
        // now starts on G/F and takes the lift to L1.
        map.findViewById<View>(R.id.iv_path_swap).performClick()
        TestMall.waitFor { map.text(R.id.tv_floorplan_from) == "Maple Tea House" && pager.currentItem == 0 }
        assertEquals("Harbour Noodle Bar", map.text(R.id.tv_floorplan_to))
        TestMall.waitFor { texts(pager, R.id.tv_route_desc).toSet() == setOf("Take the lift to L1", "Walk to Harbour Noodle Bar") }
        map.waitForFloor(GF)

        // Back leaves route mode and shows the search bar again; it does not close the map.
        map.onBackPressed()
        assertEquals(View.GONE, map.findViewById<View>(R.id.cl_floorplan_top_from_to).visibility)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.ll_floorplan_search_top).visibility)
        assertTrue(!map.isFinishing)
    }

    @Test
    fun D7_textSearchFindsShopsAndFacilitiesAndPinsTheChoice() {
        val map = openMap()
        map.waitForFloor(GF)
        map.findViewById<View>(R.id.ll_floorplan_search_top).performClick()
        val started = shadowOf(map).nextStartedActivityForResult
        // Text search is started with request code 201, while the floor picker below uses 211.
        assertEquals(201, started.requestCode)
        val search = Robolectric.buildActivity(MallNaviSearchActivity::class.java, started.intent).setup().get()
        val et = search.findViewById<EditText>(R.id.et_search)
        val rv = search.findViewById<RecyclerView>(R.id.recyclerview_search)

        et.setText("toilet")
        TestMall.waitFor { texts(rv, R.id.tv_shop_name).size == 3 }
        // "toilet" matches one facility on each of three floors, and each title is its category
        // followed by the place name in brackets.
        assertEquals(setOf("Toilet (G/F Toilet)", "Toilet (L1 Toilet)", "Toilet (Annex G/F Toilet)"), texts(rv, R.id.tv_shop_name).toSet())

        et.setText("sun")
        TestMall.waitFor { texts(rv, R.id.tv_shop_name) == listOf("Sunrise Bakery") }
        clickResult(rv, "Sunrise Bakery")
        assertEquals("shop-S007", shadowOf(search).resultIntent.getStringExtra("bundle_navi_to_uuid"))
        returnResult(map, started, search)

        map.waitForFloor(L1)
        // shop-S007 is on L1, and its bubble pixel is at (310, 182).
        TestMall.waitFor { map.pinPixel(310, 182) == Color.WHITE }
    }

    @Test
    fun D8_categoryTabsListShopsDiningAndFacilities() {
        // With no extras, the shop tab is selected first.
        val search = Robolectric.buildActivity(MallNaviSearchActivity::class.java).setup().get()
        assertTrue(search.findViewById<View>(R.id.btn_search_tab_shop).isSelected)
        val content = search.findViewById<View>(R.id.fl_sub_fragment_container)
        // The list is looked up again on each call because the container's content can be
        // replaced.
        fun list() = (content as ViewGroup).findViewById<ExpandableListView>(R.id.expandable_listview)
        TestMall.waitFor { list() != null && texts(list(), R.id.tv_exp_group_name).size == 3 }
        assertEquals(listOf("Fashion & Sports", "Books & Toys", "Lifestyle"), texts(list(), R.id.tv_exp_group_name))
        clickListRow(list(), R.id.tv_exp_group_name, "Books & Toys")
        TestMall.waitFor { texts(list(), R.id.tv_exp_child_name).contains("Paper Lantern Books") }
        // The click goes to the row, the parent of the child name, which sets the result to that
        // place.
        rowWithText(list(), R.id.tv_exp_child_name, "Paper Lantern Books").let { (it.parent as View).performClick() }
        assertEquals("shop-S003", shadowOf(search).resultIntent.getStringExtra("bundle_navi_to_uuid"))

        // A new search screen starts on the shop tab again, so each tab switch below begins from
        // there.
        val second = Robolectric.buildActivity(MallNaviSearchActivity::class.java).setup().get()
        val list2 = { second.findViewById<ExpandableListView>(R.id.expandable_listview) }
        second.findViewById<View>(R.id.btn_search_tab_dine).performClick()
        TestMall.waitFor { texts(list2(), R.id.tv_exp_group_name) == listOf("Cafe & Bakery", "Restaurants") }

        second.findViewById<View>(R.id.btn_search_tab_facility).performClick()
        TestMall.waitFor { texts(list2(), R.id.tv_exp_group_name) == listOf("Toilet", "Customer Service", "Baby Care Room", "Taxi Stand") }
        clickListRow(list2(), R.id.tv_exp_group_name, "Toilet")
        // The children follow floor order.
        TestMall.waitFor { texts(list2(), R.id.tv_exp_child_name) == listOf("G/F Toilet", "L1 Toilet", "Annex G/F Toilet") }
    }

    @Test
    fun D9_facilityCategoryEntryOpensItsGroup() {
        val map = openMap("bundle_facility_cat_id" to "F_BABY")
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals("F_BABY", started.intent.getStringExtra("bundle_facility_cat_id"))

        val search = Robolectric.buildActivity(MallNaviSearchActivity::class.java, started.intent).setup().get()
        assertTrue(search.findViewById<View>(R.id.btn_search_tab_facility).isSelected)
        val list = { search.findViewById<ExpandableListView>(R.id.expandable_listview) }
        TestMall.waitFor { texts(list(), R.id.tv_exp_child_name) == listOf("L1 Baby Care Room") }
        (rowWithText(list(), R.id.tv_exp_child_name, "L1 Baby Care Room").parent as View).performClick()
        returnResult(map, started, search)

        map.waitForFloor(L1)
        TestMall.waitFor { map.pinPixel(215, 270) == Color.WHITE }
        assertEquals("L1", map.text(R.id.tv_floor_level))

        // given while the data still loads, the category opens its search once the data is there
        MallNavigationDataManager.getInstance().isDataReady = false
        val early = openMap("bundle_facility_cat_id" to "F_BABY")
        MallNavigationDataManager.getInstance().initQBSTracking(RuntimeEnvironment.getApplication())
        TestMall.waitFor { shadowOf(early).peekNextStartedActivityForResult()?.intent?.getStringExtra("bundle_facility_cat_id") == "F_BABY" }
    }

    @Test
    fun D10_floorPickerListsFloorsWithFacilityIcons() {
        val map = openMap()
        map.waitForFloor(GF)
        map.findViewById<View>(R.id.tv_floor_level).performClick()
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(FloorPlanFacilityActivity::class.java.name, started.intent.component!!.className)
        assertEquals(211, started.requestCode)

        val picker = Robolectric.buildActivity(FloorPlanFacilityActivity::class.java, started.intent).setup().get()
        val root = picker.findViewById<View>(R.id.ll_building_container)
        assertEquals(listOf("Main Block", "Annex"), texts(root, R.id.tv_mall_facility_list_title))
        assertEquals(listOf("Car Park B1", "G/F", "L1", "Car Park B2", "Annex G/F"), texts(root, R.id.tv_floorname))
        fun icons(floor: String): Int {
            val row = rowWithText(root, R.id.tv_floorname, floor).parent as View
            val rows = row.findViewById<LinearLayout>(R.id.ll_floor_facility_vcontainer)
            // Icons sit in horizontal rows inside the vertical container, so the icon count is the
            // sum of the rows' child counts.
            return (0 until rows.childCount).sumOf { (rows.getChildAt(it) as ViewGroup).childCount }
        }
        // The counts 0, 2, 2, 0 and 3 give the 7 facilities counted in D0; car park floors show
        // none.
        assertEquals(listOf(0, 2, 2, 0, 3), listOf("Car Park B1", "G/F", "L1", "Car Park B2", "Annex G/F").map { icons(it) })
        assertTrue((rowWithText(root, R.id.tv_floorname, "L1").parent as View).findViewById<LinearLayout>(R.id.ll_floor_facility_vcontainer)
                .let { (it.getChildAt(0) as ViewGroup).getChildAt(0) is ImageView })

        (rowWithText(root, R.id.tv_floorname, "L1").parent as View).performClick()
        // Tapping the L1 row returns it as the result, and the map switches to L1.
        returnResult(map, started, picker)
        map.waitForFloor(L1)
        assertEquals("L1", map.text(R.id.tv_floor_level))
    }
}
