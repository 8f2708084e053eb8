/*
 * Tracks whether the device is inside a fixed circle around one point and switches parking
 * scanning on or off to match. startFencing picks one of two sources. With Bluetooth, location and
 * background location permission, it registers an OS geofence whose transitions arrive at
 * GeoFenceTransitionsReceiver. Without background location, it falls back to periodic fused
 * location updates checked by isInCW. Both paths end by writing isInRegion, whose setter starts or
 * stops ParkingHelper scanning. The object reads AppApplication.instance when first touched, so
 * first use before the application's onCreate fails.
 */
package com.oblalio.android

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

object GeoFenceHelper {
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(AppApplication.instance)
    /**
     * Kept so restartFencing can remove the fences registered with this same broadcast intent.
     */
    private var pendingIntent: PendingIntent? = null
    /**
     * Holds the single fence built in init; every geofencing request adds this whole list.
     */
    private val fences = arrayListOf<Geofence>()
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(AppApplication.instance)

    /**
     * The same radius and center feed both the OS geofence and isInCW, so both paths test the same
     * circle.
     */
    private val CW_MALL_RADIUS = 1000 // metre
    private val CW_MALL_LAT = 22.369431
    private val CW_MALL_LONG = 114.114175

    /**
     * Used for long interval location update
     */
    private const val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 10000
    /**
     * Half the normal interval, so 5000 ms; updates arriving faster than this are throttled.
     */
    private const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2

    /**
     * Holds "YES", "NO" or, after a failed geofence registration, "ERR"; any value but "YES" stops
     * scanning. The setter runs on every assignment, even with an unchanged value.
     */
    var isInRegion: String = "NO"
        set (value){
            field = value
            if(value == "YES"){
                ParkingHelper.startScanning()
            }else{
                ParkingHelper.stopScanning()
            }
        }

    /**
     * Runs once, on first access of the object. The fence never expires, reports both entry and
     * exit, and allows up to 6 * 1000 ms delay in alert delivery.
     */
    init {
        // Geofencing
        fences.add(Geofence.Builder()
            .setRequestId("city")
            .setCircularRegion(CW_MALL_LAT, CW_MALL_LONG, CW_MALL_RADIUS.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .setNotificationResponsiveness(6 * 1000)
            .build())
    }

    fun createLocationRequest(): LocationRequest {
        return  LocationRequest().apply {
            interval = UPDATE_INTERVAL_IN_MILLISECONDS
            fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
    }

    @SuppressLint("MissingPermission")
    fun startFencing(){
        // Stops any earlier polling first, so switching to the geofence path, or calling this
        // twice, does not leave a second stream of updates running.
        fusedLocationClient.removeLocationUpdates(mLocationCallback)

        // Both branches need Bluetooth and foreground location; with neither granted, the method
        // only cancels polling.
        if(ParkingHelper.isBluetoothPermissionGranted() && ParkingHelper.isLocationPermissionGranted &&
            ParkingHelper.isBgLocationPermissionGranted){
            pendingIntent = getGeofencePendingIntent()
            // The ?.run guards a nullable Task; on failure isInRegion becomes "ERR", which stops
            // scanning.
            geofencingClient.addGeofences(getGeofencingRequest(), pendingIntent!!)?.run {
                addOnSuccessListener {
                    Log.i("Geofence", "Geofence has been successfully added")
                }
                addOnFailureListener {
                    isInRegion = "ERR"
                    it.message?.let { message ->
                        Log.i("Geofence", message)
                    }
                }
            }
        }else if(ParkingHelper.isBluetoothPermissionGranted() && ParkingHelper.isLocationPermissionGranted){
            Log.i("Geofence", "start requestLocationUpdates")
            // Callbacks are delivered on the calling thread's looper, so the caller needs one,
            // such as the main thread.
            fusedLocationClient.requestLocationUpdates(createLocationRequest(), mLocationCallback, Looper.myLooper())
        }
    }

    fun restartFencing() {
        // Removes the fences tied to the stored intent before registering again; nothing is
        // removed if startFencing never reached the geofence branch.
        pendingIntent?.let {
            geofencingClient.removeGeofences(it)
        }
        startFencing()
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // INITIAL_TRIGGER_ENTER reports an enter event at once when the device is already
            // inside at registration, so isInRegion need not wait for a crossing.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofences(fences)
        }.build()
    }

    private fun getGeofencePendingIntent(): PendingIntent {
        val intent = Intent(AppApplication.instance, GeoFenceTransitionsReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same pending intent on every call,
        // which lets removeGeofences match the earlier registration.
        return PendingIntent.getBroadcast(AppApplication.instance, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            if (locationResult == null) return
            Log.i("Geofence", locationResult.lastLocation.toString())

            // The local name shadows the property, so the object's own property is reached through
            // this@GeoFenceHelper.
            val isInRegion = if( isInCW(locationResult.lastLocation) ) "YES" else "NO"

            // Assigning only on a change keeps the setter from re-running start or stop scanning
            // on every fix.
            if(this@GeoFenceHelper.isInRegion != isInRegion) {
                this@GeoFenceHelper.isInRegion = isInRegion
            }
        }
    }

    /**
     * Null counts as outside. Otherwise the straight-line distance to the center decides: a fix
     * 999 m away is inside, one at exactly 1000 m is not.
     */
    fun isInCW(loc: Location?): Boolean {
        if(loc == null ){
            return false
        }
        val cwCenterLoc = Location("GeoFenceHelper").apply {
            latitude = CW_MALL_LAT
            longitude = CW_MALL_LONG
        }
        return if( loc.distanceTo(cwCenterLoc) < CW_MALL_RADIUS ) true else false
    }

}

/**
 * Ray-casting point-in-polygon test. Each edge (i, j) is checked for a crossing to the right of
 * this point, and each crossing flips the result. For the square (0,0),(2,0),(2,2),(0,2), the
 * point (1,1) crosses only the right edge and returns true. With no coordinates the loop never
 * runs, and the result is false.
 */
fun LatLong.isInside(vararg coordinates: LatLong) : Boolean {
        var isInside = false
        var i = 0
        var j = coordinates.size - 1
        while (i < coordinates.size) {
            if (coordinates[i].y > this.y != coordinates[j].y > this.y && this.x < (coordinates[j].x - coordinates[i].x) * (this.y - coordinates[i].y) / (coordinates[j].y - coordinates[i].y) + coordinates[i].x) {
                isInside = !isInside
            }
            // j takes the old i before i advances, so j trails i and the first edge joins the last
            // vertex to the first.
            j = i++
        }
        return isInside
}
