// Stand-in for Google Play services location (LocationCallback): receives the fixes that the stand-in's
// FusedLocationProviderClient hands on from the device's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
