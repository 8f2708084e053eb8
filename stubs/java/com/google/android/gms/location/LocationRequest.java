// Stand-in for Google Play services location (LocationRequest): how often the stand-in's
// FusedLocationProviderClient may hand on the device's fixes.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = 10 * 60 * 1000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long millis) {
        interval = millis;
        // Like the fused provider, the fastest rate is never slower than the wanted rate.
        if (fastestInterval > millis) {
            fastestInterval = millis;
        }
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
