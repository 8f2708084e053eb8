// Stand-in for Google Play services location (FusedLocationProviderClient): hands on the fixes of the device's
// android.location.LocationManager (every enabled provider but the passive one) to the LocationCallback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /** One registration per callback across clients, as the fused provider keys them. */
    private static final Map<LocationCallback, Registration> registrations = new HashMap<>();

    private static final class Registration {
        final LocationManager locationManager;
        final LocationListener listener;

        Registration(LocationManager locationManager, LocationListener listener) {
            this.locationManager = locationManager;
            this.listener = listener;
        }
    }

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The newest fix any provider knows, or null. Throws SecurityException without location permission. */
    public Task<Location> getLastLocation() {
        LocationManager locationManager = Device.locationManager(context);
        Location last = null;
        for (String provider : Device.providers(locationManager)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }

    /**
     * Fixes arrive on the given looper (the calling thread's when null), no faster than the request's fastest
     * interval. A second request with the same callback replaces the first. Throws SecurityException without
     * location permission, as the device does.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        Looper target = looper != null ? looper : Looper.myLooper();
        if (target == null) {
            throw new IllegalStateException("requestLocationUpdates needs a looper");
        }
        LocationManager locationManager = Device.locationManager(context);
        for (String provider : Device.providers(locationManager)) {
            locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, target);
        }
        synchronized (registrations) {
            registrations.put(callback, new Registration(locationManager, listener));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(callback);
        }
        if (registration != null) {
            registration.locationManager.removeUpdates(registration.listener);
        }
        return Tasks.forResult(null);
    }
}
