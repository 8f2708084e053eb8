// Stand-in for Google Play services location (GeofencingClient): watches the device's LocationManager fixes
// against the added circles and fires each fence's PendingIntent with the ENTER/EXIT that GeofencingEvent reads.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

    /** Status code of a request made without fine location permission. */
    private static final int INSUFFICIENT_LOCATION_PERMISSION = 1004;

    /** A fence with the intent it alerts and where the device was last seen: null unknown, else inside or not. */
    private static final class Watch {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        Boolean inside;

        Watch(Geofence fence, PendingIntent pendingIntent, int initialTrigger) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    /** The fences of one device, kept by its location service rather than by a client. */
    private static final class Fences implements LocationListener {
        final Context context;
        final LocationManager locationManager;
        final List<Watch> watches = new ArrayList<>();

        Fences(Context context, LocationManager locationManager) {
            this.context = context;
            this.locationManager = locationManager;
        }

        void listen(boolean on) {
            locationManager.removeUpdates(this);
            if (on) {
                for (String provider : Device.providers(locationManager)) {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            for (Watch watch : new ArrayList<>(watches)) {
                if (now >= watch.expiresAt) {
                    watches.remove(watch);
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        watch.fence.latitude, watch.fence.longitude, distance);
                boolean inside = distance[0] <= watch.fence.radius;
                Boolean before = watch.inside;
                watch.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                // The first fix alerts only for the initial triggers asked (INITIAL_TRIGGER_ENTER is the ENTER
                // bit); later fixes alert when the side changes.
                boolean alert = before == null ? (watch.initialTrigger & transition) != 0 : before != inside;
                if (alert && (watch.fence.transitionTypes & transition) != 0) {
                    try {
                        watch.pendingIntent.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition));
                    } catch (PendingIntent.CanceledException e) {
                        watches.remove(watch);
                    }
                }
            }
            if (watches.isEmpty()) {
                listen(false);
            }
        }
    }

    private static final Map<LocationManager, Fences> devices = new WeakHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private Fences fences() {
        LocationManager locationManager = Device.locationManager(context);
        Fences fences = devices.get(locationManager);
        if (fences == null) {
            fences = new Fences(Device.context(context), locationManager);
            devices.put(locationManager, fences);
        }
        return fences;
    }

    /** A fence with the request id of one already added replaces it. Alerts for the last known fix at once. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (Device.context(context).checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(INSUFFICIENT_LOCATION_PERMISSION)));
        }
        Fences fences = fences();
        for (Geofence fence : request.geofences) {
            for (Watch watch : new ArrayList<>(fences.watches)) {
                if (watch.fence.requestId.equals(fence.requestId)) {
                    fences.watches.remove(watch);
                }
            }
            fences.watches.add(new Watch(fence, pendingIntent, request.initialTrigger));
        }
        fences.listen(true);
        Location last = LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
        if (last != null) {
            fences.onLocationChanged(last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        Fences fences = fences();
        for (Watch watch : new ArrayList<>(fences.watches)) {
            if (watch.pendingIntent.equals(pendingIntent)) {
                fences.watches.remove(watch);
            }
        }
        if (fences.watches.isEmpty()) {
            fences.listen(false);
        }
        return Tasks.forResult(null);
    }
}
