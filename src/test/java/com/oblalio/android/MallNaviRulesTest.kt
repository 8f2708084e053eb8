/*
 * Robolectric tests of indoor navigation: splitting a route into floor groups, the step pages
 * built from a route, route requests that fail, picking a place from a tap, floor ordering, and a
 * map opened before its data is ready. Each test first waits for the venue and settles the test
 * mall afterwards. Routes come back asynchronously from the tracker's data manager, so split polls
 * until the callback has stored one and then hands its paths to the navigation data manager.
 * On-screen checks open the landing map, wait for the ground floor, then feed requests into the
 * fragment the way a search result would.
 */
package com.oblalio.android

import android.app.Activity
import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.calvetra.sdk.qtracker.core.QTracker
import com.calvetra.sdk.qtracker.core.model.location.QFloorPlan
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute
import com.calvetra.sdk.qtracker.data.listener.QDataCallback
import com.oblalio.android.fragment.mallnavigation.FloorPlanOrderComparator
import com.oblalio.android.mallNavi.MallNaviPathListObj
import com.oblalio.android.mallNavi.MallNavigationDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MallNaviRulesTest {
    /**
     * A getter, not a stored value: every use asks getInstance again, so the test always reads
     * whatever instance is current at that moment.
     */
    private val mdm get() = MallNavigationDataManager.getInstance()

    @Before
    fun setUp() = waitForVenue()

    @After
    fun tearDown() = TestMall.settle()

    /**
     * Searches every floor's entity nodes at once; first throws when no node has the uuid, so a
     * mistyped uuid fails at lookup rather than later in the route.
     */
    private fun node(uuid: String) = mdm.mapFloorAllEntityNodeList.values.flatten().first { it.poi.uuid == uuid }

    /**
     * Returns the route between two places as the per-floor groups that separateRouteByFloorPlan
     * makes from it.
     */
    private fun split(from: String, to: String): List<MallNaviPathListObj> {
        // Written by the callback; onError leaves it null, so a failed request never satisfies the
        // wait below.
        var route: QRoute? = null
        QTracker.load().obtainDataManager(RuntimeEnvironment.getApplication())
                .loadRoute(node(from).nodeNumber, node(to).nodeNumber, object : QDataCallback<QRoute> {
                    override fun onSuccess(response: QRoute) { route = response }
                    override fun onError(errorCode: Int) {}
                })
        TestMall.waitFor { route != null }
        // The !! relies on the wait having seen a route.
        return mdm.separateRouteByFloorPlan(route!!.paths)
    }

    /** Asks the open map for a route, as the search screen's answer does (request 201). */
    private fun route(map: Activity, from: String, to: String) {
        // Both uuids are passed through untouched, so an unknown or repeated uuid reaches the
        // fragment's own handling, as the failure test needs.
        val data = Intent().putExtra("bundle_navi_to_uuid", to).putExtra("bundle_navi_from_uuid", from)
        (map as com.oblalio.android.activity.MallNaviLandingMapActivity).fragment().onActivityResult(201, Activity.RESULT_OK, data)
    }

    @Test
    fun routeIsSplitIntoConsecutiveFloorsWithTheLiftFloorMarked() {
        // From the main block's ground floor, up by lift to L1, then across to the annex ground
        // floor.
        val across = split("shop-S001", "shop-S010")
        assertEquals(listOf("fp-mb-g", "fp-mb-l1", "fp-ax-g"), across.map { it.floorplan_id })
        // Only the first group is marked: the flag sits on the group that is left by lift, not on
        // the floor the lift reaches.
        assertEquals(listOf(true, false, false), across.map { it.byLift })
        assertTrue(across.all { g -> g.alNodes!!.all { it.floorPlanId == g.floorplan_id } })
        // The last node of the last group must be the destination itself.
        assertEquals(node("shop-S010").nodeNumber, across.last().alNodes!!.last().nodeNumber)
        // distinct equals the list only when no node is repeated where two groups meet.
        across.flatMap { it.alNodes!! }.let { assertEquals(it.distinct(), it) }

        val sameFloor = split("shop-S001", "shop-S002")
        assertEquals(listOf("fp-mb-g"), sameFloor.map { it.floorplan_id })
        assertEquals(listOf(false), sameFloor.map { it.byLift })
        // A null path list gives an empty result rather than an exception.
        assertEquals(0, mdm.separateRouteByFloorPlan(null).size)
    }

    @Test
    fun stepPagesNameLiftsCarParksFootbridgesAndTheDestination() {
        val map = openMap()
        map.waitForFloor(GF)
        val pager = map.findViewById<ViewPager>(R.id.viewpager)

        route(map, "shop-S001", "shop-S010")
        // Three pages, one per floor group of the route tested above.
        TestMall.waitFor { pager.adapter?.count == 3 }
        TestMall.waitFor {
            // Compared as a set, so page order and repeated texts do not affect the check.
            texts(pager, R.id.tv_route_desc).toSet() ==
                    setOf("Take the lift to L1", "Take the footbridge on L1 to Annex")
        }
        assertTrue(texts(pager, R.id.tv_route_building).containsAll(listOf("Main Block")))

        route(map, "shop-S001", "CPS_CTW1_B1_002")
        // To a car park space the route has two pages, and the lift step names the car park floor.
        TestMall.waitFor { pager.adapter?.count == 2 && texts(pager, R.id.tv_route_desc).contains("Take the lift to car park Car Park B1") }
        assertTrue(texts(pager, R.id.tv_route_desc).contains("Walk to B1-002"))
        // The building label joins building and car park with a newline.
        assertTrue(texts(pager, R.id.tv_route_building).contains("Main Block\nCar Park"))
    }

    @Test
    fun routeRequestsThatCannotBeMadeLeaveTheMapUsable() {
        val map = openMap()
        map.waitForFloor(GF)
        val f = map.fragment()
        val pb = map.findViewById<View>(R.id.pb)
        // the same place at both ends, then an unknown place: no spinner left, no route shown
        route(map, "shop-S001", "shop-S001")
        // Visible straight after the request, before any main-thread work has run.
        assertEquals(View.VISIBLE, pb.visibility)
        // idleFor moves the test clock on by 100 ms and runs the main-thread tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.GONE, pb.visibility)
        route(map, "shop-UNKNOWN", "shop-S001")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.GONE, pb.visibility)
        // The from/to header stays hidden because no route was ever shown.
        assertEquals(View.GONE, map.findViewById<View>(R.id.cl_floorplan_top_from_to).visibility)

        // a swap with no start to ask from leaves the swap button working
        map.findViewById<View>(R.id.iv_path_swap).performClick()
        // The flag is set as soon as the button is clicked and must be cleared again once the
        // looper runs.
        assertTrue(f.doSwapingPath)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(!f.doSwapingPath)
    }

    @Test
    fun tapChoosesTheNearestPlaceReachableOverWhiteInTheWallsMask() {
        val map = openMap()
        map.waitForFloor(GF)
        val f = map.fragment()
        // Tap lookup reads the black-and-white wall bitmap, so it must exist before any call.
        TestMall.waitFor { f.currentDisplayBitmapBlackWhite != null }
        // Every tap point below adds this same offset to both coordinates.
        val p = px(100)
        // inside a wall block: nothing
        assertNull(f.getNearestEntityNodeFromXY(90 + p, 60 + p))
        // in the corridor beside a shop: that shop
        assertEquals("shop-S002", f.getNearestEntityNodeFromXY(300 + p, 135 + p)!!.poi.uuid)
        // beside the Event Point: Event Points are never chosen
        assertEquals("shop-S002", f.getNearestEntityNodeFromXY(305 + p, 186 + p)!!.poi.uuid)
        // the nearest shop lies behind a wall corner: the toilet down the open corridor is chosen
        assertEquals("FA_MB_G_TOILET", f.getNearestEntityNodeFromXY(175 + p, 192 + p)!!.poi.uuid)
    }

    @Test
    fun floorsAreOrderedByBuildingThenNumericOrder() {
        val map = openMap()
        map.waitForFloor(GF)
        val f = map.fragment()
        // Main block floors come first, then the annex ones; within each building they run in
        // numeric order.
        assertEquals(listOf("MB_B1", "MB_G", "MB_L1", "AX_B2", "AX_G"), f.floorNames)
        // Display names follow the same order as floorNames, one per floor.
        assertEquals(listOf("Car Park B1", "G/F", "L1", "Car Park B2", "Annex G/F"), f.displayFloorNames)

        // Only the "order" entry in info matters to the comparator.
        fun plan(order: String) = QFloorPlan("p$order", "P$order", "", emptyList(), mapOf("order" to order))
        val plans = arrayListOf(plan("10"), plan("2"), plan("0"))
        // The order is compared as a number: "10" goes after "2", where a string comparison would
        // put it first.
        plans.sortWith(FloorPlanOrderComparator<QFloorPlan>())
        assertEquals(listOf("0", "2", "10"), plans.map { it.info["order"] })
    }

    @Test
    fun mapOpenedBeforeTheDataIsReadyShowsTheDefaultFloorWhenItArrives() {
        // Cleared before opening, so the map starts in its waiting state: indicator visible, floor
        // label empty.
        mdm.isDataReady = false
        val map = openMap()
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.pb).visibility)
        assertEquals("", map.text(R.id.tv_floor_level))

        // Loading the data after the map is already open must still bring up the default floor.
        mdm.initQBSTracking(RuntimeEnvironment.getApplication())
        map.waitForFloor(GF)
        assertEquals("G/F", map.text(R.id.tv_floor_level))
    }
}
