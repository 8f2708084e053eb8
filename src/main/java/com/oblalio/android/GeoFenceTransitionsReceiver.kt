/*
 * Turns geofence broadcasts into the shared GeoFenceHelper.isInRegion flag. Errors are logged and
 * dropped, enter and dwell mark the device inside, exit marks it outside, and other transitions
 * leave the flag alone. Each write goes through the helper's setter, so it also starts or stops
 * parking scanning.
 */
package com.oblalio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * A broadcast receiver that receives incoming Geofence transitions from the internal geofence service of the platform.
 */
class GeoFenceTransitionsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context the broadcast is ignored before the event is parsed.
        if (context == null) return

        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent.hasError()) {
            Log.w("GeoFenceService", "ErrorCode: " + geofencingEvent.errorCode)
            return
        }

        val geofenceTransition = geofencingEvent.geofenceTransition
        when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER,
            Geofence.GEOFENCE_TRANSITION_DWELL ->
                GeoFenceHelper.isInRegion = "YES"
            Geofence.GEOFENCE_TRANSITION_EXIT ->
                GeoFenceHelper.isInRegion = "NO"
            else ->{ }
        }
    }
}
