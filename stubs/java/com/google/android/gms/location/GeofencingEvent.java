// Stand-in for Google Play services location (GeofencingEvent): reads the alert that the stand-in's
// GeofencingClient puts into the PendingIntent it fires.
package com.google.android.gms.location;

import android.content.Intent;

public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.transition";
    /** The error code of an intent that carries no geofence alert. */
    private static final int NOT_A_GEOFENCE_ALERT = 1000;

    private final int geofenceTransition;

    private GeofencingEvent(int geofenceTransition) {
        this.geofenceTransition = geofenceTransition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent == null ? -1 : intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public boolean hasError() {
        return geofenceTransition == -1;
    }

    public int getErrorCode() {
        return hasError() ? NOT_A_GEOFENCE_ALERT : -1;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }
}
