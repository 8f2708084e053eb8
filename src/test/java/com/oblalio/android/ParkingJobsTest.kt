/*
 * Robolectric tests of the parking, transport and rewards screens, with shared top-level helpers
 * that other tests in the package can use. resetParking puts the process-wide parking and geofence
 * objects back into a fresh state before each test, swapping in a Bluetooth wrapper built on this
 * test's application so that advertise can reach the scan callback ParkingHelper registers.
 * feedLocation and advertise play the device's part: a GPS fix handed to the shadow
 * LocationManager, and one LE advertisement. A typical test opens a screen through parking or
 * buildActivity, clicks views, then waits on TestMall or idles the main looper before asserting on
 * views, started intents, alarms or notifications.
 */
package com.oblalio.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.lm.library.impl.AndroidBle
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.ParkingActivity
import com.oblalio.android.activity.ParkingOfferDetailActivity
import com.oblalio.android.activity.ParkingSDKActivity
import com.oblalio.android.activity.QRCodeScannerActivity
import com.oblalio.android.activity.SPlusActivity
import com.oblalio.android.activity.TransportationActivity
import com.oblalio.android.alarm.CheckCarParkedService
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.fragment.WebviewFragment
import com.oblalio.android.fragment.parking.ParkingCarVacancyFragment
import com.oblalio.android.fragment.parking.ParkingMyCarFragment
import com.oblalio.android.fragment.transportation.MTRFragment
import com.oblalio.android.mallNavi.MallNavigationDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The cast throws if the test application is not an AppApplication.
 */
internal val app: AppApplication get() = RuntimeEnvironment.getApplication() as AppApplication

/** The adapter ParkingHelper scans with (reset() gives it one of this test's application). */
internal lateinit var adapter: BluetoothAdapter

/** ParkingHelper and GeoFenceHelper are process-wide objects: each test starts them as a fresh process would. */
internal fun resetParking(bluetoothOn: Boolean = true) {
    // Only the side effect is wanted here; tests prepend start()'s return value to expected URLs.
    TestMall.start()
    TestMall.reset()
    // English, which puts the "/en/" segment into the expected page URLs.
    AppConstants.updateCurrentApiLanguage("en")
    // Granted up front; tests that need a permission missing, such as C14, deny it again after
    // this call.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
    val ble = AndroidBle(app)
    // The field is static, so set takes null as its target; ParkingHelper now scans through this
    // application's adapter.
    ParkingHelper::class.java.getDeclaredField("androidBle").apply { isAccessible = true }.set(null, ble)
    // Cleared so that a dialog flag left by an earlier test cannot hold back the Bluetooth dialog.
    ParkingHelper::class.java.getDeclaredField("isShowingDialog").apply { isAccessible = true }.set(null, false)
    // Taken from the same wrapper, so advertise and the state checks see the adapter ParkingHelper
    // scans with.
    adapter = ble.bluetoothAdapter
    shadowOf(adapter).setEnabled(bluetoothOn)
    // Flags start false; tests that need permission or scanning set them or trigger them
    // themselves.
    ParkingHelper.isLocationPermissionGranted = false
    ParkingHelper.isBgLocationPermissionGranted = false
    ParkingHelper.isScanning = false
    // outside the region first, so no state an earlier test left (ARRIVE, USING, a found beacon) survives setCarNav
    GeoFenceHelper.isInRegion = "NO"
    ParkingHelper.setCarNav(null)
    ParkingHelper.lastDevice = null
    ParkingHelper.shouldOpenSDKAfterPersmission = false
    // Static fields on screens and helpers survive between tests in one process, so each is
    // cleared here.
    ParkingMyCarFragment.octopusCardNum = null
    ParkingMyCarFragment.carQRCodeLoc = null
    SPlusActivity.splusObj = null
    // With the GPS provider enabled, location requests can be answered by feedLocation.
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/**
 * Each name becomes a boolean extra set to true; with no names the screen opens on its info tab,
 * as C1 shows.
 */
internal fun parking(vararg extras: String): ParkingActivity {
    val intent = Intent(app, ParkingActivity::class.java)
    extras.forEach { intent.putExtra(it, true) }
    // setup takes the activity through create, start, resume and visible before returning it.
    return Robolectric.buildActivity(ParkingActivity::class.java, intent).setup().get()
}

/**
 * The fragment currently in the fl_content container, or null when there is none.
 */
internal fun Activity.content() = (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fl_content)
internal fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()
internal fun View.textIn(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Throws unless the content fragment has a view containing the webview.
 */
internal fun Activity.webUrl() = shadowOf(content()!!.view!!.findViewById<WebView>(R.id.webview)).lastLoadedUrl

/** A device fix, as the location provider hands it to the LocationManager. */
internal fun feedLocation(lat: Double, lng: Double) {
    val loc = Location(LocationManager.GPS_PROVIDER)
    loc.latitude = lat
    loc.longitude = lng
    // A current wall-clock time and elapsed-realtime stamp make the fix look fresh rather than
    // stale.
    loc.time = System.currentTimeMillis()
    loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    // Runs the main-thread work that delivering the fix posts, so callers can assert straight
    // away.
    shadowOf(Looper.getMainLooper()).idle()
}

/** An advertisement: the flags structure, then an iBeacon of Apple's company id, as beacons send. */
internal fun iBeacon(minor: Int, major: Int = 7, company: Int = 0x4C, type: Int = 0x15): ByteArray =
        byteArrayOf(2, 1, 6, 0x1A, 0xFF.toByte(), company.toByte(), 0, 2, type.toByte()) + ByteArray(16) { (0xA0 + it).toByte() } +
                byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())

/**
 * Counts advertisements so that each one comes from a different device address.
 */
private var devices = 0

/** The scan callback of the device's Bluetooth adapter receives one advertisement. */
internal fun advertise(name: String?, record: ByteArray, rssi: Int = -60) {
    // The last byte is the count modulo 256 in two hex digits: the first call gives ...:01, and
    // the 256th wraps back to ...:00.
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02X".format(++devices % 256))
    shadowOf(device).setName(name)
    // single throws unless exactly one LE scan callback is registered, so scanning must already be
    // on, and only once.
    shadowOf(adapter).leScanCallbacks.single().onLeScan(device, rssi, record)
}

/**
 * Every notification currently posted on the application's NotificationManager.
 */
internal fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * A notification without text gives the string "null".
 */
internal fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParkingJobsTest {

    @Before
    fun setUp() = resetParking()

    @After
    fun tearDown() = TestMall.settle()

    @Test
    fun C1_parkingScreenOpensOnItsTabAndSwitchesTabs() {
        val info = parking()
        // With no extras the info tab is selected and shows a web page.
        assertTrue(info.findViewById<View>(R.id.btn_parking_info).isSelected)
        assertTrue(info.content() is WebviewFragment)
        info.findViewById<View>(R.id.btn_parking_my_car).performClick()
        // The tab switch is a fragment transaction, so the looper must run before the new fragment
        // can be found.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(info.content() is ParkingMyCarFragment)
        assertTrue(info.findViewById<View>(R.id.btn_parking_my_car).isSelected)
        assertTrue(!info.findViewById<View>(R.id.btn_parking_info).isSelected)

        // The "parking" extra opens the vacancy tab, and "parking_hour_reminder" opens the my-car
        // tab.
        assertTrue(parking("parking").content() is ParkingCarVacancyFragment)
        assertTrue(parking("parking_hour_reminder").content() is ParkingMyCarFragment)
    }

    @Test
    fun C2_parkingInfoTabLoadsTheInfoPage() {
        // Base URL from TestMall, then the language and page name.
        assertEquals(TestMall.start() + "webview/en/parkingInfo", parking().webUrl())
    }

    @Test
    fun C3_offersListRowOpensItsDetail() {
        val act = parking()
        act.findViewById<View>(R.id.btn_parking_offers).performClick()
        // The list fills asynchronously; row index 1 is the second offer.
        TestMall.waitFor { act.findViewById<RecyclerView?>(R.id.recyclerview)?.childCount == 2 }
        val row = act.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(1)
        assertEquals("Evening flat rate", row.textIn(R.id.tv_parking_offfer_name))
        row.findViewById<View>(R.id.ll_item_container).performClick()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(ParkingOfferDetailActivity::class.java.name, next.component!!.className)
        // The offer id travels as a string extra.
        assertEquals("72", next.getStringExtra("bundle_parking_offer_ID"))
    }

    @Test
    fun C4_offerDetailShowsTitleBodyAndTerms() {
        val intent = Intent(app, ParkingOfferDetailActivity::class.java).putExtra("bundle_parking_offer_ID", "71")
        val act = Robolectric.buildActivity(ParkingOfferDetailActivity::class.java, intent).setup().get()
        // The detail loads asynchronously, so the title stays empty until it arrives.
        TestMall.waitFor { act.textOf(R.id.tv_parking_offer_detail_title).isNotEmpty() }
        assertEquals("2 hours free with HK$300 spent", act.textOf(R.id.tv_parking_offer_detail_title))
        assertEquals("Once per car per day.", act.textOf(R.id.tv_parking_offer_detail_tnc))
        // The body is loaded into the webview as HTML data, not as a URL.
        assertTrue(shadowOf(act.findViewById<WebView>(R.id.webview)).lastLoadData.data.contains("Show same-day receipts of HK$300"))
    }

    @Test
    fun C5_vacancyMapShowsRatesSlotsAndUpdateTime() {
        val act = parking("parking")
        TestMall.waitFor { act.textOf(R.id.tv_last_update).isNotEmpty() }
        val pin1 = act.findViewById<View>(R.id.ll_pin_carpark1)
        val pin2 = act.findViewById<View>(R.id.ll_pin_carpark2)
        // Each pin shows title, hourly rate and free slots, in that order.
        assertEquals(listOf("Phase 1 Car Park", "$22", "118"), listOf(R.id.tv_title, R.id.tv_hourly_rate, R.id.tv_available_slot).map { pin1.textIn(it) })
        assertEquals(listOf("Phase 2 Car Park", "$18", "79"), listOf(R.id.tv_title, R.id.tv_hourly_rate, R.id.tv_available_slot).map { pin2.textIn(it) })
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.rl_view_container).visibility)
        // the map keeps its design size (360x270dp), scaled down to fit the narrower screen: Phase 2's pin shows whole
        val map = act.findViewById<View>(R.id.rl_view_container)
        val shown = Rect()
        // getGlobalVisibleRect returns true only when some part of the pin is on screen.
        assertTrue(map.scaleX < 1f && pin2.getGlobalVisibleRect(shown))
        // The visible height must match the scaled full height within 2 px, so the pin is not
        // clipped.
        assertEquals(pin2.height * map.scaleY, shown.height().toFloat(), 2f)
        // Two-digit day, three-letter month, four-digit year, then hours and minutes.
        assertTrue(act.textOf(R.id.tv_last_update).matches(Regex("Last update: \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d")))
    }

    @Test
    fun C6_carParkPinOpensDirectionsFromTheDeviceLocation() {
        val act = parking("parking")
        TestMall.waitFor { act.textOf(R.id.tv_last_update).isNotEmpty() }
        // The pin is clicked before the fix arrives; the fix then starts the maps intent.
        act.findViewById<View>(R.id.ll_pin_carpark1).performClick()
        feedLocation(22.3700, 114.1140)
        val maps = shadowOf(act).nextStartedActivity
        // The destination is the car park's own coordinates; the device fix sent above does not
        // appear in the URL.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=22.3698799,114.1132843&travelmode=driving", maps.dataString)
    }

    @Test
    fun C7_carPlateRegisteredShowsOnReopeningAndRemoves() {
        val act = parking("parking")
        // Lets the screen finish its first loads before the plate is typed.
        TestMall.settle()
        act.findViewById<EditText>(R.id.parking_et_car_plate).setText("ZZ99")
        act.findViewById<View>(R.id.parking_car_plate_confirm).performClick()
        TestMall.waitFor { act.textOf(R.id.tv_carPlate) == "ZZ99" }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_carspace).visibility)

        // A fresh screen shows the registered plate and offers removal in place of the input.
        val again = parking("parking")
        TestMall.waitFor { again.textOf(R.id.tv_carPlate) == "ZZ99" }
        assertEquals(View.GONE, again.findViewById<View>(R.id.ll_carPlate_input).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ll_remove_carplate).visibility)
        again.findViewById<View>(R.id.ll_remove_carplate).performClick()
        TestMall.waitFor { again.findViewById<View>(R.id.ll_carPlate_input).visibility == View.VISIBLE }
        assertEquals("", again.textOf(R.id.tv_carPlate))
        // ifEmpty turns an empty plate into null, so either a cleared or an empty value passes.
        assertNull(ParkingHelper.carPlate?.ifEmpty { null })

        // a plate the server refuses, sent just before the screen closes: its answer does not reach the closed screen
        val leaving = Robolectric.buildActivity(ParkingActivity::class.java, Intent(app, ParkingActivity::class.java).putExtra("parking", true)).setup()
        TestMall.settle()
        leaving.get().findViewById<EditText>(R.id.parking_et_car_plate).setText("AB-12")
        leaving.get().findViewById<View>(R.id.parking_car_plate_confirm).performClick()
        leaving.pause().stop().destroy()
        TestMall.settle()
    }

    @Test
    fun C8_findMyCarOpensTheIndoorMapAtTheCarSpace() {
        // The building list must be loaded first, because finding the car opens the indoor map.
        TestMall.waitFor { MallNavigationDataManager.getInstance().buildingDetailList.size == 2 }
        val act = parking("parking")
        TestMall.settle()
        act.findViewById<EditText>(R.id.parking_et_car_plate).setText("AB1234")
        act.findViewById<View>(R.id.parking_car_plate_confirm).performClick()
        TestMall.waitFor { act.textOf(R.id.tv_carPlate) == "AB1234" }

        val again = parking("parking")
        TestMall.waitFor { again.findViewById<View>(R.id.parking_find_my_car).isShown }
        // With this plate registered, the reopened screen reaches PARKED and shows the space.
        assertEquals(PARKING_SDK_STATUS.PARKED, ParkingHelper.sdkStatus)
        assertEquals("B1-002", again.textOf(R.id.tv_carSpace))
        again.findViewById<View>(R.id.parking_find_my_car).performClick()
        val map = shadowOf(again).nextStartedActivity
        assertEquals(MallNaviLandingMapActivity::class.java.name, map.component!!.className)
        assertEquals("CPS_CTW1_B1_002", map.getStringExtra("bundle_navi_to_uuid"))
        // The boolean extra opens the map searching for the given destination uuid.
        assertTrue(map.getBooleanExtra("bundle_navi_to_uuid_search", false))
    }

    @Test
    fun C9_cardNumberGivesEntryTimeAndATickingDuration() {
        val act = parking("parking_hour_reminder")
        act.findViewById<EditText>(R.id.et_car_parked_octopus).setText("81234567")
        act.findViewById<View>(R.id.btn_parking_octopus_confirm).performClick()
        TestMall.waitFor { act.textOf(R.id.tv_parking_duration).isNotEmpty() }
        assertTrue(act.textOf(R.id.tv_parking_entry_time).matches(Regex("Entry time: \\d\\d:\\d\\d:\\d\\d")))
        // The duration starts from the entry time returned for the card.
        assertEquals("01:35:00", act.textOf(R.id.tv_parking_duration))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_car_parked_container).visibility)
        // Two seconds of looper time move the clock on by two seconds, one tick each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("01:35:02", act.textOf(R.id.tv_parking_duration))
        // remember-me was off: the card is not kept
        assertEquals("", PreferenceUtils.getCarOctopusCardNum(app))
    }

    @Test
    fun C10_scannedQrTextGivesFloorPlanAndExitRoute() {
        val act = parking("parking_hour_reminder")
        act.findViewById<View>(R.id.btn_parking_scan_qrcode).performClick()
        val scan = shadowOf(act).nextStartedActivityForResult
        // Request code 311 is checked so that the result can be sent back under the same request
        // below.
        assertEquals(311, scan.requestCode)
        // The scanner is built on its own from the started intent; handleResult stands in for a
        // decoded camera frame.
        val scanner = Robolectric.buildActivity(QRCodeScannerActivity::class.java, scan.intent).setup().get()
        scanner.handleResult(Result("CP-CTW1-B1-002", null, null, BarcodeFormat.QR_CODE))
        TestMall.waitFor { scanner.isFinishing }
        // Hands the scanner's result to the parking screen's onActivityResult.
        shadowOf(act).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)

        // The scanned text becomes a readable building, car park and space.
        assertEquals("Main Block Car Park B1-002", act.textOf(R.id.tv_car_parked_location))
        // The floor plan image loads asynchronously.
        TestMall.waitFor { act.findViewById<ImageView>(R.id.iv_car_location_floorplan).drawable != null }
        val exit = act.findViewById<View>(R.id.btn_direction)
        assertEquals(View.VISIBLE, exit.visibility)
        exit.performClick()
        val map = shadowOf(act).nextStartedActivity
        assertEquals(MallNaviLandingMapActivity::class.java.name, map.component!!.className)
        assertEquals("exit-CTW1", map.getStringExtra("bundle_navi_to_uuid"))
    }

    @Test
    fun C11_parkingSdkPageGetsBeaconBatchesAndEndsOnClose() {
        ParkingHelper.isLocationPermissionGranted = true
        GeoFenceHelper.isInRegion = "YES"
        // Permission and region are set before arriveCarPark, so the pin click below can open the
        // parking SDK page.
        ParkingHelper.arriveCarPark()
        val act = parking("parking")
        TestMall.settle()
        act.findViewById<View>(R.id.ll_pin_carpark2).performClick()
        feedLocation(22.3700, 114.1140)
        val started = shadowOf(act).nextStartedActivity
        assertEquals(ParkingSDKActivity::class.java.name, started.component!!.className)
        // Opening the SDK page moves the status to USING.
        assertEquals(PARKING_SDK_STATUS.USING, ParkingHelper.sdkStatus)

        val sdk = Robolectric.buildActivity(ParkingSDKActivity::class.java, started).setup()
        val web = sdk.get().findViewById<WebView>(R.id.webview)
        // Nothing comes before the comma in the car value, then the device's UDID follows.
        assertEquals(TestMall.start() + "parkingSDK/map.html?car=," + PreferenceUtils.getUDID(app), shadowOf(web).lastLoadedUrl)
        advertise("BBT02", iBeacon(minor = 12))
        // Beacons reach the page in a batch, so two seconds pass before the JavaScript call is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals("onBeaconScanned([{\"name\":\"BBT02\", \"rssi\": -60, \"minor\": 12 }])", shadowOf(web).lastEvaluatedJavascript)

        sdk.pause().stop().destroy()
        // Closing the page puts the status back to INIT and scanning starts again.
        TestMall.waitFor { ParkingHelper.sdkStatus == PARKING_SDK_STATUS.INIT }
        assertTrue(ParkingHelper.isScanning)
    }

    @Test
    fun C12_beaconFromBbtDeviceMovesToArriveAndPostsPush() {
        // The last argument is the text the arrival notification shows.
        ParkingHelper.setBeaconListAndCarNav(app, null, ApiResponseObject.CarPlateResponseData(), "Welcome to the car park.")
        ParkingHelper.isLocationPermissionGranted = true
        GeoFenceHelper.isInRegion = "YES"
        // Setting the region to YES with permission granted is already enough for scanning to be
        // on.
        assertTrue(ParkingHelper.isScanning)
        advertise("BBT01", iBeacon(minor = 3))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))

        assertEquals(PARKING_SDK_STATUS.ARRIVE, ParkingHelper.sdkStatus)
        // Arrival stops scanning.
        assertTrue(!ParkingHelper.isScanning)
        val push = notifications().single()
        assertEquals("Welcome to the car park.", push.text())
        assertEquals("car_park_beacon_notification_channel_id", push.channelId)
        // Tapping the notification carries the flag that opens the parking SDK page.
        val tap = shadowOf(push.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("bundle_show_parking_sdk", false))
    }

    @Test
    fun C13_locationInsideTheMallTurnsRegionYesAndStartsScanning() {
        parking("parking")
        // Opening the vacancy screen marks location as granted, since reset granted the
        // permission.
        assertTrue(ParkingHelper.isLocationPermissionGranted)
        assertEquals("NO", GeoFenceHelper.isInRegion)
        // A fix inside the mall switches the region to YES and starts exactly one scan.
        feedLocation(22.3690, 114.1150)
        assertEquals("YES", GeoFenceHelper.isInRegion)
        assertTrue(ParkingHelper.isScanning)
        assertEquals(1, shadowOf(adapter).leScanCallbacks.size)
    }

    @Test
    fun C14_bluetoothOffAsksToTurnItOnAndMissingLocationIsRequested() {
        // Bluetooth starts off, and fine location is then denied.
        resetParking(bluetoothOn = false)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        parking("parking")
        // dismissed with the back key: the next screen asks again
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        val act = parking("parking")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.permission_bluetooth), shadowOf(dialog).message.toString())
        val ask = shadowOf(act).lastRequestedPermission
        // Only fine location is requested, under request code 103.
        assertEquals(103, ask.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), ask.requestedPermissions.toList())
        // The positive button turns the adapter on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(adapter.isEnabled)

        // the user grants it on the parking screen
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is delivered by hand, as the system would do once the user answers.
        act.onRequestPermissionsResult(103, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ParkingHelper.isLocationPermissionGranted)
    }

    @Test
    fun C15_reminderAlarmPostsNotificationAndTheNextAlarm() {
        val act = parking("parking_hour_reminder")
        // Remember-me is turned on before confirming, so the card number is stored.
        act.findViewById<View>(R.id.tv_octopus_remember_me).performClick()
        act.findViewById<EditText>(R.id.et_car_parked_octopus).setText("81234567")
        act.findViewById<View>(R.id.btn_parking_octopus_confirm).performClick()
        TestMall.waitFor { act.textOf(R.id.tv_parking_duration).isNotEmpty() }
        assertEquals("81234567", PreferenceUtils.getCarOctopusCardNum(app))
        // each context has its own AlarmManager here: the fragment's is the activity's
        val first = shadowOf(act.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // parked 1:35: one minute before minute 40 is 4 minutes on
        assertTrue(Math.abs(SystemClock.elapsedRealtime() + 4 * 60000 - first.triggerAtTime) < 2000)

        // Firing the alarm's PendingIntent must start the reminder service.
        first.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(CheckCarParkedService::class.java.name, start.component!!.className)
        // The service is built from the started intent and run once; it posts the reminder and
        // schedules the next alarm.
        val service = Robolectric.buildService(CheckCarParkedService::class.java, start).create().startCommand(0, 1).get()
        TestMall.waitFor { notifications().any { it.text() == "This is parking reminder" } }
        val reminder = notifications().first { it.text() == "This is parking reminder" }
        assertTrue(shadowOf(reminder.contentIntent).savedIntent.getBooleanExtra("parking_hour_reminder", false))
        // The next alarm is found on the service's own AlarmManager, again about four minutes on,
        // with a 2-second margin.
        val next = shadowOf(service.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type)
        assertTrue(Math.abs(SystemClock.elapsedRealtime() + 4 * 60000 - next.triggerAtTime) < 2000)
    }

    @Test
    fun C17_transportationOpensOnMtrAndSwitchesTabs() {
        val act = Robolectric.buildActivity(TransportationActivity::class.java).setup().get()
        // The screen opens on the MTR tab; the taxi and cross-border tabs are hidden.
        assertTrue(act.findViewById<View>(R.id.btn_transport_mtr).isSelected)
        assertTrue(act.content() is MTRFragment)
        assertEquals(View.GONE, act.findViewById<View>(R.id.btn_transport_taxi).visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.btn_transport_cross_border).visibility)
        act.findViewById<View>(R.id.btn_transport_bus).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.findViewById<View>(R.id.btn_transport_bus).isSelected)
        // The bus tab shows a web page in place of the MTR fragment.
        assertTrue(act.content() is WebviewFragment)
    }

    @Test
    fun C18_mtrMapIsShownAndTheSiteOpensInTheBrowser() {
        val act = Robolectric.buildActivity(TransportationActivity::class.java).setup().get()
        // The MTR map image loads asynchronously.
        TestMall.waitFor { act.findViewById<ImageView>(R.id.iv_mtr_map).drawable != null }
        act.findViewById<View>(R.id.btn_mtr).performClick()
        val web = shadowOf(act).nextStartedActivity
        assertEquals(InAppBrowserActivity::class.java.name, web.component!!.className)
        // The site opens in the in-app browser, with its URL passed as an extra.
        assertEquals("http://www.mtr.com.hk/en/customer/main/index.html", web.getStringExtra("bundle_web_url"))
    }

    @Test
    fun C19_busAndMinibusTabsLoadTheirPages() {
        val act = Robolectric.buildActivity(TransportationActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btn_transport_bus).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TestMall.start() + "webview/en/transportationBus", act.webUrl())
        act.findViewById<View>(R.id.btn_transport_minibus).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TestMall.start() + "webview/en/transportationMinibus", act.webUrl())
    }

    @Test
    fun C20_hiddenTaxiTabListsCamerasAndCallsATaxi() {
        val act = Robolectric.buildActivity(TransportationActivity::class.java).setup().get()
        // performClick works on a hidden view, so the taxi tab can still be opened.
        act.findViewById<View>(R.id.btn_transport_taxi).performClick()
        TestMall.waitFor { act.findViewById<RecyclerView?>(R.id.recyclerview)?.childCount == 2 }
        val row = act.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0)
        assertEquals("Taxi stand, Annex", row.textIn(R.id.tv_taxi_loc))
        assertEquals("Ground floor, next to the coach stop.", row.textIn(R.id.tv_taxi_desc))
        TestMall.waitFor { row.findViewById<ImageView>(R.id.iv_taxi_cam).drawable != null }
        row.findViewById<View>(R.id.tv_call_taxi).performClick()
        // The second choice in the dialog opens the taxi app's store page.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_taxi_2).performClick()
        assertEquals("market://details?id=com.cornermation.calltaxi", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test
    fun C21_hiddenCrossBorderTabLoadsItsPage() {
        val act = Robolectric.buildActivity(TransportationActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btn_transport_cross_border).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.findViewById<View>(R.id.btn_transport_cross_border).isSelected)
        assertEquals(TestMall.start() + "webview/en/transportationCrossBorderBus", act.webUrl())
    }

    @Test
    fun C22_directionsToTheMallOpenMapsOnceFromTheFirstFix() {
        val act = Robolectric.buildActivity(TransportationActivity::class.java).setup().get()
        act.findViewById<View>(R.id.btn_direction).performClick()
        // The first fix after the tap opens directions to the mall's fixed coordinates; the device
        // fix does not appear in the URL.
        feedLocation(22.3000, 114.1700)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=22.367906,114.114904&travelmode=driving",
                shadowOf(act).nextStartedActivity.dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        feedLocation(22.3001, 114.1701)
        // A later fix opens nothing more: one tap gives one directions intent.
        assertNull(shadowOf(act).nextStartedActivity)

        // tapped twice before a fix: maps opens once; a screen closed before its fix opens nothing
        repeat(2) { act.findViewById<View>(R.id.btn_direction).performClick() }
        val closed = Robolectric.buildActivity(TransportationActivity::class.java).setup()
        closed.get().findViewById<View>(R.id.btn_direction).performClick()
        closed.pause().stop().destroy()
        feedLocation(22.3000, 114.1700)
        // nextStartedActivity consumes what it returns, so a second read is null when only one
        // intent was started.
        assertNotNull(shadowOf(act).nextStartedActivity)
        assertNull(shadowOf(act).nextStartedActivity)
        assertNull(shadowOf(closed.get()).nextStartedActivity)
    }

    @Test
    fun C23_rewardsShowsMemberForStoredTokenAndLogsOut() {
        PreferenceUtils.setSPlusToken(app, "splus-token-1")
        val act = Robolectric.buildActivity(SPlusActivity::class.java).setup().get()
        TestMall.waitFor { act.findViewById<View>(R.id.view_splus_logged_in).visibility == View.VISIBLE }
        assertEquals("Lee Siu Ming", act.textOf(R.id.tv_splus_name))
        assertEquals("1200 points", act.textOf(R.id.tv_splus_point))
        assertEquals("Member ID: M0001-7731", act.textOf(R.id.tv_splus_memberid))
        // The expected date is today plus 200 days in "dd MM yyyy" form.
        val expiry = java.time.LocalDate.now().plusDays(200).format(java.time.format.DateTimeFormatter.ofPattern("dd MM yyyy"))
        assertEquals("Points expire on $expiry", act.textOf(R.id.tv_splus_expiry_date))
        assertNotNull(act.findViewById<ImageView>(R.id.iv_splus_qrcode).drawable)

        act.findViewById<View>(R.id.tv_splus_logout).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.view_splus_login).visibility)
        // Logging out clears the stored token to an empty string and shows the login view.
        assertEquals("", PreferenceUtils.getSPlusToken(app))

        // a member with no points to expire still gets the card, with no expiry date
        PreferenceUtils.setSPlusToken(app, "splus-token-2")
        val other = Robolectric.buildActivity(SPlusActivity::class.java).setup().get()
        TestMall.waitFor { other.findViewById<View>(R.id.view_splus_logged_in).visibility == View.VISIBLE }
        // A member with nothing to expire gets an empty expiry text.
        assertEquals(listOf("Chan Tai Man", ""), listOf(R.id.tv_splus_name, R.id.tv_splus_expiry_date).map { other.textOf(it) })
    }
}
