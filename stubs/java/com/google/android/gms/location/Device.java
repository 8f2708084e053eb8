// Part of the Google Play services location stand-in: the device's LocationManager that its clients hand on to.
package com.google.android.gms.location;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

final class Device {

    private Device() {
    }

    /** Location lives in system services, not in a client: the running application, else the client's context. */
    static Context context(Context context) {
        Application application = ActivityThread.currentApplication();
        return application != null ? application : context;
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context(context).getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers that produce fixes of their own. */
    static List<String> providers(LocationManager locationManager) {
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
