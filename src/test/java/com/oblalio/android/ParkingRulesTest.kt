/*
 * Exercises the parking features under Robolectric: the iBeacon record parser, the scan batches
 * and status kept by ParkingHelper, the region flag kept by GeoFenceHelper, directions, the car
 * plate and card screens, the QR scanner, the reminder service and the offer and member pages.
 * Most tests set fields on ParkingHelper and GeoFenceHelper directly and advance the main looper
 * with idle or idleFor so posted and delayed work runs. They then read the outcome from those
 * fields, from the latest AlertDialog or from the next started activity. Screens that wait on a
 * server reply are polled with TestMall.waitFor.
 */
package com.oblalio.android

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.alibaba.fastjson.JSON
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.lm.library.inter.iBeaconClass
import com.oblalio.android.activity.ParkingActivity
import com.oblalio.android.activity.ParkingOfferDetailActivity
import com.oblalio.android.activity.ParkingSDKActivity
import com.oblalio.android.activity.QRCodeScannerActivity
import com.oblalio.android.activity.SPlusActivity
import com.oblalio.android.alarm.CheckCarParkedService
import com.oblalio.android.api.ApiResponseObject
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Native graphics mode is set for the whole class, so every activity built here renders with real
 * drawing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParkingRulesTest {

    /**
     * Runs before every test, so each one starts from what resetParking() leaves rather than from
     * the status an earlier test reached.
     */
    @Before
    fun setUp() = resetParking()

    /**
     * Runs after every test, including failed ones, so TestMall.settle() is called even when an
     * assertion throws.
     */
    @After
    fun tearDown() = TestMall.settle()

    /**
     * Casts to the platform AlertDialog, so getButton and cancel can be called on the result; it
     * throws if no dialog has been shown yet.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Reads the message through the shadow, which is what the asserts compare against string
     * resources or server texts.
     */
    private fun dialogText() = shadowOf(latestDialog()).message.toString()
    /**
     * Moves the main looper clock on 2000 ms and runs every task that falls due in that time,
     * including delayed ones.
     */
    private fun idle2s() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    /**
     * Floor and space default to empty, and an empty pair is what keeps a plate from parking in
     * carNavKeepsArrivalInsideTheRegionAndParksWithASpace.
     */
    private fun nav(plate: String, floor: String = "", space: String = "") =
            ApiResponseObject.CarPlateResponseData().apply { carPlate = plate; this.floor = floor; carSpace = space }

    /**
     * Sets the two flags the scanning tests rely on: location permission granted and the region
     * reported as "YES".
     */
    private fun startScanningInRegion() {
        ParkingHelper.isLocationPermissionGranted = true
        GeoFenceHelper.isInRegion = "YES"
    }

    @Test
    fun iBeaconParserReadsIBeaconsAndRefusesOtherRecords() {
        // The passed rssi of -61 is carried through to beacon.rssi. The minor 0x0102 reads back as
        // 258 and the major 0x0A0B as 2571, so both are read as whole 16-bit values.
        val beacon = iBeaconClass.fromScanData(null, -61, iBeacon(minor = 0x0102, major = 0x0A0B))!!
        assertEquals(listOf(0x0102, 0x0A0B, -59, -61), listOf(beacon.minor, beacon.major, beacon.txPower, beacon.rssi))
        assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", beacon.proximityUuid)
        // the iBeacon structure alone, and after another structure, is found
        assertEquals(5, iBeaconClass.fromScanData(null, 0, iBeacon(5).copyOfRange(3, 30))!!.minor)
        // A six-byte structure with length byte 5, whose last four bytes spell BBT1; placed in
        // front of the iBeacon structure, the parser has to step over it.
        val named = byteArrayOf(5, 9, 'B'.code.toByte(), 'B'.code.toByte(), 'T'.code.toByte(), '1'.code.toByte())
        assertEquals(6, iBeaconClass.fromScanData(null, 0, named + iBeacon(6).copyOfRange(3, 30))!!.minor)

        // A changed company value or a changed type makes the record no iBeacon, so null comes
        // back rather than a beacon with odd fields.
        assertNull(iBeaconClass.fromScanData(null, 0, iBeacon(1, company = 0x59)))
        assertNull(iBeaconClass.fromScanData(null, 0, iBeacon(1, type = 0x16)))
        // Cut to 29 bytes, the record ends one byte before the 30 the full iBeacon structure uses,
        // and the parser refuses it.
        assertNull(iBeaconClass.fromScanData(null, 0, iBeacon(1).copyOf(29)))
        // A record holding only the name structure has no iBeacon in it, so the result is null.
        assertNull(iBeaconClass.fromScanData(null, 0, named))
        assertNull(iBeaconClass.fromScanData(null, 0, ByteArray(31)))
        assertNull(iBeaconClass.fromScanData(null, 0, null))
    }

    @Test
    fun scanBatchesKeepNamedDevicesMatchingTheFilterWithTheirMinor() {
        startScanningInRegion()
        // Only the rssi of this first device is checked; it must reach the batch unchanged as -70.
        advertise("BBT01", iBeacon(minor = 3), rssi = -70)
        advertise("Phone", iBeacon(minor = 4))
        advertise(null, iBeacon(minor = 5))
        // This device sends no iBeacon record yet is kept in the batch, with id 0, because its
        // name contains BBT.
        advertise("xBBTy", byteArrayOf(2, 1, 6))
        advertise("bbt", iBeacon(minor = 9))
        idle2s()
        // The batch is read as a JSON array whose order follows the order of advertising.
        val batch = JSON.parseArray(ParkingHelper.lastDevice)
        // Phone and the nameless device are dropped, while bbt is kept, so the name filter ignores
        // case.
        assertEquals(listOf("BBT01", "xBBTy", "bbt"), batch.map { (it as com.alibaba.fastjson.JSONObject).getString("name") })
        assertEquals(listOf(3, 0, 9), batch.map { (it as com.alibaba.fastjson.JSONObject).getIntValue("id") })
        assertEquals(-70, batch.getJSONObject(0).getIntValue("rssi"))
    }

    @Test
    fun arrivalNeedsABeaconFiresOnceAndFollowsThePushSwitch() {
        startScanningInRegion()
        // With no beacon advertised during the first two seconds, the status stays INIT.
        idle2s()
        assertEquals(PARKING_SDK_STATUS.INIT, ParkingHelper.sdkStatus)

        // With the push switch off, the arrival below still sets ARRIVE but posts no notification.
        PreferenceUtils.setReceiveCarPlatePush(app, false)
        advertise("BBT01", iBeacon(minor = 3))
        idle2s()
        assertEquals(PARKING_SDK_STATUS.ARRIVE, ParkingHelper.sdkStatus)
        assertTrue(notifications().isEmpty())
        // arrived: no more scanning until the state is re-armed
        ParkingHelper.startScanning()
        assertFalse(ParkingHelper.isScanning)
    }

    @Test
    fun carNavKeepsArrivalInsideTheRegionAndParksWithASpace() {
        // arriveCarPark sets ARRIVE, and a plate without floor and space leaves it there while the
        // region is "YES".
        startScanningInRegion()
        ParkingHelper.arriveCarPark()
        ParkingHelper.setCarNav(nav("AB1234"))
        assertEquals(PARKING_SDK_STATUS.ARRIVE, ParkingHelper.sdkStatus)
        // Outside the region the same nav data resets the status to INIT.
        GeoFenceHelper.isInRegion = "NO"
        ParkingHelper.setCarNav(nav("AB1234"))
        assertEquals(PARKING_SDK_STATUS.INIT, ParkingHelper.sdkStatus)

        GeoFenceHelper.isInRegion = "YES"
        // Once the status is back at INIT and the region is "YES" again, scanning is on.
        assertTrue(ParkingHelper.isScanning)
        // A plate with floor B1 and space 002 moves the status to PARKED. The suffix is each part
        // prefixed with an underscore, giving "_B1_002", and from then on startScanning is
        // refused.
        ParkingHelper.setCarNav(nav("AB1234", "B1", "002"))
        assertEquals(PARKING_SDK_STATUS.PARKED, ParkingHelper.sdkStatus)
        assertEquals("_B1_002", ParkingHelper.carSpaceSuffix)
        assertFalse(ParkingHelper.isScanning)
        ParkingHelper.startScanning()
        assertFalse(ParkingHelper.isScanning)
    }

    @Test
    fun regionTurnsNoOutsideAndGeofenceAlertsTurnIt() {
        ParkingHelper.isLocationPermissionGranted = true
        GeoFenceHelper.startFencing()
        // Inside the region, with only foreground location, scanning starts as soon as the first
        // location arrives.
        feedLocation(22.3690, 114.1150)
        assertTrue(ParkingHelper.isScanning)
        // the fused updates come no faster than every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Moving 0.021 degrees of latitude north takes the location outside the region, which
        // stops scanning.
        feedLocation(22.3900, 114.1150)
        assertEquals("NO", GeoFenceHelper.isInRegion)
        assertFalse(ParkingHelper.isScanning)

        // with background location the region comes from the geofence and its receiver
        ParkingHelper.isBgLocationPermissionGranted = true
        GeoFenceHelper.restartFencing()
        feedLocation(22.3691, 114.1151)
        assertEquals("YES", GeoFenceHelper.isInRegion)
        feedLocation(22.3901, 114.1151)
        assertEquals("NO", GeoFenceHelper.isInRegion)

        // Without fine location permission, restarting fencing reports "ERR" after the looper has
        // run.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        GeoFenceHelper.restartFencing()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ERR", GeoFenceHelper.isInRegion)
    }

    @Test
    fun directionsUseBaiduBeyondHongKongAndTheSdkAfterArrival() {
        val act = parking("parking")
        TestMall.waitFor { act.textOf(R.id.tv_last_update).isNotEmpty() }
        act.findViewById<View>(R.id.ll_pin_carpark1).performClick()
        // Outside Hong Kong, with no Baidu app installed, directions open the Baidu web URL. It
        // has the current location as origin and the car park coordinates 22.3698799,114.1132843
        // as destination.
        feedLocation(23.1291, 113.2644)
        assertTrue(shadowOf(act).nextStartedActivity.dataString!!.startsWith(
                "https://api.map.baidu.com/direction?origin=latlng:23.1291,113.2644|name:\u6211\u7684\u4f4d\u7f6e&destination=latlng:22.3698799,114.1132843|"))

        // With the Baidu package installed, the same request opens the baidumap scheme instead.
        // For whichMall 3 the destination name carries the mall number.
        val info = PackageInfo().apply { packageName = "com.baidu.BaiduMap" }
        shadowOf(app.packageManager).installPackage(info)
        act.whichMall = 3
        act.handleDirection(android.location.Location("gps").apply { latitude = 23.1291; longitude = 113.2644 })
        val baidu = shadowOf(act).nextStartedActivity.dataString!!
        assertTrue(baidu, baidu.startsWith("baidumap://map/direction?") && baidu.contains("3\u671f\u505c\u8eca\u5834"))

        // After arrival, a null location skips maps altogether: the SDK page is opened and the
        // status becomes USING.
        ParkingHelper.arriveCarPark()
        act.handleDirection(null)
        assertEquals(ParkingSDKActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertEquals(PARKING_SDK_STATUS.USING, ParkingHelper.sdkStatus)
    }

    @Test
    fun parkingSdkPageIsOpenedWithTheRegisteredPlate() {
        ParkingHelper.setCarNav(nav("ZZ99"))
        val sdk = Robolectric.buildActivity(ParkingSDKActivity::class.java).setup().get()
        // The page URL is the base from TestMall.start() plus parkingSDK/map.html?car= and the
        // registered plate, followed by a trailing comma.
        assertEquals(TestMall.start() + "parkingSDK/map.html?car=ZZ99,", shadowOf(sdk.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun carPlateIsRefusedByTheServerOrAfterArrival() {
        val act = parking("parking")
        TestMall.settle()
        // The plate "#?" is sent to the server and refused there, so the alert only appears after
        // the reply comes back.
        act.findViewById<EditText>(R.id.parking_et_car_plate).setText("#?")
        act.findViewById<View>(R.id.parking_car_plate_confirm).performClick()
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.parking_car_plate_error), dialogText())

        // After arrival the plate is refused at once, without a server reply, and
        // ParkingHelper.carPlate stays "".
        ParkingHelper.arriveCarPark()
        act.findViewById<EditText>(R.id.parking_et_car_plate).setText("ZZ99")
        act.findViewById<View>(R.id.parking_car_plate_confirm).performClick()
        assertEquals(app.getString(R.string.car_plate_edit_arrived_error), dialogText())
        assertEquals("", ParkingHelper.carPlate)
    }

    @Test
    fun unknownCardAlertsAndClearReturnsToTheCardInput() {
        // The server has no record for this card. The alert is shown and the stored card number is
        // cleared to "".
        PreferenceUtils.setCarOctopusCardNum(app, "00000000")
        val act = parking("parking_hour_reminder")
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.parking_no_record_alert), dialogText())
        assertEquals("", PreferenceUtils.getCarOctopusCardNum(app))
        act.findViewById<View>(R.id.tv_clear_parking_info).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_octopus_container).visibility)

        // A known card shows the parked container with a duration.
        act.findViewById<EditText>(R.id.et_car_parked_octopus).setText("87654321")
        act.findViewById<View>(R.id.btn_parking_octopus_confirm).performClick()
        TestMall.waitFor { act.findViewById<View>(R.id.ll_car_parked_container).visibility == View.VISIBLE && act.textOf(R.id.tv_parking_duration).isNotEmpty() }
        // Clearing again returns to the card input, and the duration text no longer changes when
        // two seconds pass.
        act.findViewById<View>(R.id.tv_clear_parking_info).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_octopus_container).visibility)
        val shown = act.textOf(R.id.tv_parking_duration)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(shown, act.textOf(R.id.tv_parking_duration))
    }

    @Test
    fun qrServerErrorShowsItsMessageAndScanningResumes() {
        val scanner = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup().get()
        var resumed = false
        // The subclass only records that the preview was resumed, so the test needs no camera.
        val view = object : ZXingScannerView(scanner) {
            override fun resumeCameraPreview(handler: ResultHandler?) { resumed = true }
        }
        // The private mScannerView field is replaced through reflection so that handleResult talks
        // to the recording view.
        QRCodeScannerActivity::class.java.getDeclaredField("mScannerView").apply { isAccessible = true }.set(scanner, view)
        scanner.handleResult(Result("CP-CTW9-B1-001", null, null, BarcodeFormat.QR_CODE))
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("This QR code is not a car space of this mall.", dialogText())
        // The positive button resumes the preview and leaves the scanner open rather than
        // finishing it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(resumed)
        assertFalse(scanner.isFinishing)

        // dismissed with the back key, scanning resumes too
        resumed = false
        val first = latestDialog()
        scanner.handleResult(Result("CP-CTW9-B1-001", null, null, BarcodeFormat.QR_CODE))
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() !== first }
        latestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(resumed)

        // a screen closed while its code is looked up shows nothing
        val second = latestDialog()
        // This scanner is destroyed before its lookup returns, so no new dialog appears and the
        // latest one is still the earlier dialog.
        val closing = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup()
        closing.get().handleResult(Result("CP-CTW9-B1-001", null, null, BarcodeFormat.QR_CODE))
        closing.pause().stop().destroy()
        TestMall.settle()
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun reminderWithoutARecordPostsNothingAndEndsTheChain() {
        // No card number is stored, so the service finds no record.
        val intent = Intent(app, CheckCarParkedService::class.java)
        val service = Robolectric.buildService(CheckCarParkedService::class.java, intent).create().startCommand(0, 1).get()
        // nothing to wait for: give the lookup a bounded while to come back
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(notifications().none { it.extras.getCharSequence("android.text")?.isNotEmpty() == true })
        assertTrue(shadowOf(service.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun reminderAtMinute40ArmsTheNextAnHourOn() {
        // With this card the server returns a record, so the service posts the reminder text and
        // schedules exactly one alarm.
        PreferenceUtils.setCarOctopusCardNum(app, "81234540")
        val service = Robolectric.buildService(CheckCarParkedService::class.java, Intent(app, CheckCarParkedService::class.java)).create().startCommand(0, 1).get()
        TestMall.waitFor { notifications().any { it.text() == "This is parking reminder" } }
        // parked 1:40: one minute before the next minute 40 is 59 minutes on
        val next = shadowOf(service.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // 59 * 60000 is 3,540,000 ms from now. The alarm must fall within 2000 ms of that time.
        assertTrue(Math.abs(SystemClock.elapsedRealtime() + 59 * 60000 - next.triggerAtTime) < 2000)
    }

    @Test
    fun unknownOfferAndUnknownMemberTokenShowTheirFallbacks() {
        // Offer ID "99" is unknown to the server, so the detail page shows the server's "No such
        // parking offer." text.
        val intent = Intent(app, ParkingOfferDetailActivity::class.java).putExtra("bundle_parking_offer_ID", "99")
        Robolectric.buildActivity(ParkingOfferDetailActivity::class.java, intent).setup()
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("No such parking offer.", dialogText())

        // An unknown member token leaves the login view visible and the logged-in view gone.
        PreferenceUtils.setSPlusToken(app, "not-a-token")
        val splus = Robolectric.buildActivity(SPlusActivity::class.java).setup().get()
        TestMall.waitFor { splus.findViewById<View>(R.id.view_splus_login).visibility == View.VISIBLE }
        assertEquals(View.GONE, splus.findViewById<View>(R.id.view_splus_logged_in).visibility)
        // the hand-off needs the partner's AES key; with the placeholder key nothing is opened
        splus.findViewById<View>(R.id.tv_splus_login).performClick()
        assertNull(shadowOf(splus).nextStartedActivity)
    }
}
