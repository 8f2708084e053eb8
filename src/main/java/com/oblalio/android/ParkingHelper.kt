/*
 * Tracks the app's parking state, location and Bluetooth permission flags, and the BLE beacon scan
 * that detects arrival at a car park. Car data from setCarNav or setBeaconListAndCarNav picks
 * sdkStatus, and sdkStatus decides whether startScanning actually runs. Scan callbacks go through
 * onScanResult. In INIT it marks arrival and may post a notification; in USING it rebroadcasts the
 * beacon JSON locally. Every observable flag setter sends a debug broadcast.
 * checkAndRequestPermissions should run before scanning, because startScanning returns early until
 * isLocationPermissionGranted is true.
 */
package com.oblalio.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.fastjson.JSON
import com.lm.library.bean.BLEDevice
import com.lm.library.impl.AndroidBle
import com.lm.library.inter.OnDeviceSearchListener
import com.oblalio.android.activity.MainActivity
import com.oblalio.android.activity.ParkingSDKActivity
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.mallNavi.MallNavigationDataManager
import com.calvetra.sdk.qtracker.core.model.location.node.QEntityNode
import java.lang.reflect.Type

object ParkingHelper {

    /**
     * Set true by the first beacon seen in INIT. While status is INIT and this is true,
     * startScanning refuses to restart the scan.
     */
    var isFirstBeaconFound = false
        set(value) {
            field = value
            sendDebugMsg()
        }

    /**
     * Of the statuses used here, only INIT before the first beacon and USING let startScanning
     * proceed.
     */
    var sdkStatus = PARKING_SDK_STATUS.INIT
        set(value) {
            field = value
            sendDebugMsg()
        }

    /**
     * Set by startSDK when Bluetooth is off, so that the OK button of the popup opens the SDK
     * screen once Bluetooth is requested.
     */
    var shouldOpenSDKAfterPersmission = false

    /**
     * Within this object it is only ever set to true, in checkAndRequestPermissions. Both
     * startScanning and stopScanning return early while it is false.
     */
    var isLocationPermissionGranted = false
        set(value) {
            field = value
            sendDebugMsg()
        }

    /**
     * Below Android Q (API 29) there is no separate background location permission, so fine
     * location is treated as covering it.
     */
    var isBgLocationPermissionGranted = false
        set(value) {
            field = value
            sendDebugMsg()
        }

    var isScanning = false
        set(value) {
            field = value
            sendDebugMsg()
        }

    /**
     * Holds the most recent non-empty scan result JSON. An empty "[]" result never reaches this
     * field.
     */
    var lastDevice: String? = null
        set(value) {
            field = value
            sendDebugMsg()
        }

    fun arriveCarPark() {
        this.sdkStatus = PARKING_SDK_STATUS.ARRIVE
    }

    private var beaconList = ArrayList<ApiResponseObject.Beacon>()
    private var parkingData: ApiResponseObject.CarPlateResponseData? = null

    val carPlate: String?
        get() {
            return parkingData?.carPlate
        }

    val carSpace: String?
        get() {
            return parkingData?.carSpace
        }

    /**
     * Built only when both floor and carSpace are non-empty, so floor "B1" and space "23" give
     * "_B1_23". Otherwise it is null.
     */
    val carSpaceSuffix: String?
        get() {
            val carSpace = this.carSpace
            if (!carSpace.isNullOrEmpty()) {
                val floor = parkingData?.floor
                if (!floor.isNullOrEmpty()) {
                    return "_${floor}_${carSpace}"
                }
            }
            return null
        }

    val carNode: QEntityNode?
        get() {
            return MallNavigationDataManager.getInstance().findCarNode()
        }

    /**
     * Stores the data, then picks a status. ARRIVE survives only while GeoFenceHelper reports
     * "YES"; otherwise it resets to INIT. Any other status, USING included, becomes PARKED when a
     * car space exists, or else INIT.
     */
    fun setCarNav(carNav: ApiResponseObject.CarPlateResponseData?) {
        this.parkingData = carNav
        if(this.sdkStatus == PARKING_SDK_STATUS.ARRIVE){
            if(GeoFenceHelper.isInRegion != "YES"){
                this.sdkStatus = PARKING_SDK_STATUS.INIT
                // Clearing the flag lets startScanning detect a new arrival in INIT.
                this.isFirstBeaconFound = false
            }
        } else {
            if(this.carSpace.isNullOrEmpty()){
                this.sdkStatus = PARKING_SDK_STATUS.INIT
                this.isFirstBeaconFound = false
            } else {
                this.sdkStatus = PARKING_SDK_STATUS.PARKED
            }
        }
        // Scanning follows the car space, but startScanning still applies its own region and
        // status checks.
        if(this.carSpace.isNullOrEmpty()){
            startScanning()
        } else {
            stopScanning()
        }
    }

    fun setBeaconListAndCarNav(
        context: Context,
        bList: ArrayList<ApiResponseObject.Beacon>?,
        carNav: ApiResponseObject.CarPlateResponseData?,
        pushMsg: String?
    ) {
        // A null list becomes empty, and a null push message is stored as an empty string.
        // sendLocalPush reads this message back as the notification text.
        this.beaconList = bList ?: ArrayList()
        setCarNav(carNav)
        PreferenceUtils.setBeaconPushMsg(context, pushMsg ?: "")
    }

    /**
     * Created once when the object initialises, bound to the application instance rather than any
     * Activity.
     */
    private var androidBle: AndroidBle = AndroidBle(AppApplication.instance)

    /**
     * Despite the name, it returns androidBle.isEnable(). This is the same check that startSDK and
     * the popup use.
     */
    fun isBluetoothPermissionGranted(): Boolean {
        return androidBle.isEnable()
    }

    /**
     * Keeps the Bluetooth popup from stacking. The OK button, the Cancel button and the cancel
     * listener each reset it.
     */
    private var isShowingDialog = false

    /**
     * The Bluetooth popup appears only when hasPopup is true. The location check always runs, and
     * only ACCESS_FINE_LOCATION is checked.
     */
    fun checkAndRequestPermissions(activity: Activity, hasPopup: Boolean) {

        if (!isBluetoothPermissionGranted()) {
            if(hasPopup){
                askForPermissionPopup(activity)
            }
        }

        val REQUIRED_PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val permissionRequests: MutableList<String> = ArrayList()
        for (name in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    name
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionRequests.add(name)
            } else {
                if (Manifest.permission.ACCESS_FINE_LOCATION == name) {
                    isLocationPermissionGranted = true
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        isBgLocationPermissionGranted = true
                    }
                }
            }
        }

        // Geofencing starts on every call where location is granted. This includes a flag already
        // set true by an earlier call.
        if(isLocationPermissionGranted) {
            GeoFenceHelper.startFencing()
        }

        // Missing permissions go to the system dialog with
        // AppConstants.PERMISSION_REQUEST_FINE_LOCATION as the request code. The flag stays false
        // until a later check finds the permission granted.
        if (permissionRequests.isNotEmpty()) {
            val requestStringArray = permissionRequests.toTypedArray()
            ActivityCompat.requestPermissions(
                activity,
                requestStringArray,
                AppConstants.PERMISSION_REQUEST_FINE_LOCATION
            )
        }
    }

    private fun askForPermissionPopup(activity: Activity) {
        if (isShowingDialog) {
            return
        }

        isShowingDialog = true
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.permission_bluetooth))
            .setPositiveButton(activity.getString(R.string.button_ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        isShowingDialog = false
                        di.dismiss()

                        // Enables Bluetooth only when it is off. Scanning then depends on the
                        // location flag, and the SDK screen opens only if startSDK had deferred
                        // it.
                        if (!androidBle.isEnable()) {
                            androidBle.enableBluetooth()
                        }
                        if(!isLocationPermissionGranted) {
                            stopScanning()
                        } else {
                            startScanning()
                            if (shouldOpenSDKAfterPersmission) {
                                startSDK(activity)
                            }
                        }
                        sendDebugMsg()
                    }
                })
            .setNegativeButton(
                activity.getString(R.string.button_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        isShowingDialog = false
                        // Cancelling the popup stops any running scan, because scanning is
                        // pointless without Bluetooth.
                        stopScanning()
                        di.dismiss()
                    }
                })
            .setCancelable(true)
            .setOnCancelListener { isShowingDialog = false }
            .show()
    }

    // Starts a BLE scan only when inside the region and no beacon is awaited
    fun startScanning() {
        // Each guard returns silently. Callers can therefore call this freely after any state
        // change, and only an allowed state starts a scan.
        if (!isLocationPermissionGranted || isScanning) {
            return
        }
        if (GeoFenceHelper.isInRegion != "YES") {
            return
        }
        if (this.sdkStatus == PARKING_SDK_STATUS.INIT && isFirstBeaconFound) {
            return
        }
        if (this.sdkStatus == PARKING_SDK_STATUS.ARRIVE) {
            return
        }
        if (this.sdkStatus == PARKING_SDK_STATUS.PARKED) {
            return
        }
        androidBle.setScanName("BBT")
        androidBle.setTime(2000) //continuous scan time in millisecond
        androidBle.startScan(onDeviceSearchListener) //search Callback
        // Set after startScan so that repeated calls return at the first guard instead of starting
        // a second scan.
        isScanning = true
    }

    fun stopScanning() {
        // Does nothing while location is not granted, even if isScanning is true.
        if (!isLocationPermissionGranted || !isScanning) {
            return
        }
        androidBle.stopScan()
        isScanning = false
    }

    // Search Callback
    private val onDeviceSearchListener: OnDeviceSearchListener = object : OnDeviceSearchListener {

        // Callback for scanned device list, returns a list of ble devices
        override fun onScanDevice(bleDevices: List<BLEDevice>) {
            // The list is serialised with fastjson so that both callbacks share onScanResult. An
            // empty list becomes "[]", which onScanResult drops.
            val jsonString = JSON.toJSONString(bleDevices)
            onScanResult(jsonString)
        }

        // Json when device is found
        override fun resultDeviceJson(deviceJson: String) {
            onScanResult(deviceJson)
        }
    }

    /**
     * With Bluetooth off, it stops scanning, remembers the request and shows the popup; the
     * popup's OK button calls this again. Otherwise it opens ParkingSDKActivity, switches to USING
     * and starts scanning so beacons are rebroadcast.
     */
    fun startSDK(context: Activity) {
        if (!androidBle.isEnable()) {
            stopScanning()
            shouldOpenSDKAfterPersmission = true
            askForPermissionPopup(context)
            return
        } else {
            shouldOpenSDKAfterPersmission = false
        }
        context.startActivity(Intent(context, ParkingSDKActivity::class.java))
        sdkStatus = PARKING_SDK_STATUS.USING
        startScanning()
    }

    /**
     * Starts an asynchronous car plate request, then sets the status at once from the cached
     * parkingData. The callback may later replace the data and the status.
     */
    fun endSDK(
        context: Context?,
    ) {

        val successCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingGetCarPlateResponse> =
            object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingGetCarPlateResponse>() {
                override fun onSuccess(result: ApiResponseObject.ParkingGetCarPlateResponse?) {
                    // A successful response replaces parkingData and chooses PARKED or INIT from
                    // its car space.
                    if (result != null && (result.isStatusOK)) {
                        parkingData = result.data
                        sdkStatus = if (carSpace.isNullOrEmpty()) {
                            PARKING_SDK_STATUS.INIT
                        } else {
                            PARKING_SDK_STATUS.PARKED
                        }
                    }
                    // This runs even when the result is null or not OK. If status is still INIT,
                    // scanning restarts for a new arrival.
                    if (sdkStatus == PARKING_SDK_STATUS.INIT) {
                        isFirstBeaconFound = false
                        startScanning()
                    }
                }
            }


        // With a null context, no request is made and only the cached data decides the status.
        if (context != null) {
            val currLanguage = AppConstants.getCurrAPILanguage()
            val api = Configure.getCarPlateApi(currLanguage, PreferenceUtils.getUDID(context))
            val carPlateReturnType: Type = ApiResponseObject.ParkingGetCarPlateResponse::class.java
            val getCarPlateTask =
                ConnectionMgr.GeneralAsyncTask(
                    api,
                    null,
                    carPlateReturnType,
                    successCallback
                )
            getCarPlateTask.execute()
        }

        // With no plate and no space, the status is left unchanged, for example still USING. A
        // plate without a space gives INIT, and any space gives PARKED.
        if (this.carPlate.isNullOrEmpty()) {
            if (!this.carSpace.isNullOrEmpty()) {
                this.sdkStatus = PARKING_SDK_STATUS.PARKED
            }
        } else {
            if (this.carSpace.isNullOrEmpty()) {
                this.sdkStatus = PARKING_SDK_STATUS.INIT
            } else {
                this.sdkStatus = PARKING_SDK_STATUS.PARKED
            }
        }
        if (this.sdkStatus == PARKING_SDK_STATUS.INIT) {
            startScanning()
        }
        // This synchronous path always ends with the flag cleared and scanning stopped. Only the
        // callback restarts scanning.
        isFirstBeaconFound = false
        stopScanning()

    }

    private fun onScanResult(deviceJson: String) {
        if (deviceJson == "[]") {
            return
        }

        lastDevice = deviceJson

        // In INIT with no car space, the first result moves to ARRIVE and stops scanning. Later
        // results fall through both branches, because ARRIVE matches neither.
        if (this.sdkStatus == PARKING_SDK_STATUS.INIT && this.carSpace.isNullOrEmpty()) {
            if (!isFirstBeaconFound) {
                isFirstBeaconFound = true
                arriveCarPark()
                stopScanning()
                // The push is sent only if the user preference allows car plate notifications.
                if (PreferenceUtils.getReceiveCarPlatePush(AppApplication.instance)) {
                    sendLocalPush()
                }
            }
        } else if (this.sdkStatus == PARKING_SDK_STATUS.USING) {
            // In USING, the raw JSON is forwarded to local receivers under the key "beaconString".
            val i = Intent("broadcast_car_park_beacon")
            val bundle = Bundle()
            bundle.putString("beaconString", deviceJson)
            i.putExtras(bundle)
            LocalBroadcastManager.getInstance(AppApplication.instance).sendBroadcast(i)
        }
    }

    internal fun sendDebugMsg() {
        // Carries no extras, so receivers must read the current flags from this object themselves.
        val i = Intent("broadcast_car_park_debug")
        LocalBroadcastManager.getInstance(AppApplication.instance).sendBroadcast(i)
    }

    private fun sendLocalPush() {
        // A time-derived request code keeps this PendingIntent apart from earlier ones.
        // FLAG_ONE_SHOT lets it fire only once.
        val notifyId = System.currentTimeMillis().lastDigits(6).toInt()
        val context = AppApplication.instance
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Tells MainActivity through an extra, with CLEAR_TOP bringing an existing instance
        // forward instead of stacking a new one.
        intent.putExtra("bundle_show_parking_sdk", true)
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                notifyId,
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        val pushMsg = PreferenceUtils.getBeaconPushMsg(context)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, "car_park_beacon_notification_channel_id")
            .setColor(context.getColorCompat(R.color.colorPrimary))
            .setSmallIcon(R.drawable.small_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(pushMsg)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setStyle(NotificationCompat.BigTextStyle().bigText(pushMsg))
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroup(System.currentTimeMillis().lastDigits(6).toString())
            .setContentIntent(pendingIntent)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 1 makes each new arrival push replace one still on screen.
        notificationManager.notify(1, builder.build())
    }
}
