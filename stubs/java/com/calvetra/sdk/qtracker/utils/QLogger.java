// Stand-in for the positioning SDK's debug logger.
package com.calvetra.sdk.qtracker.utils;

import android.util.Log;

public class QLogger {
    private static boolean sEnabled = true;

    public static void enable(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(Object caller, String message) {
        if (sEnabled) {
            Log.d("QTracker", (caller == null ? "" : caller.getClass().getSimpleName() + ": ") + message);
        }
    }
}
