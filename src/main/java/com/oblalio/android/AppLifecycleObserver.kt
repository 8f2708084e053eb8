/*
 * Reacts to the whole app moving between foreground and background: each process ON_START restarts
 * parking scanning, while ON_STOP does nothing.
 */
package com.oblalio.android

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        ParkingHelper.startScanning()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
    }

    companion object {
        val TAG = AppLifecycleObserver::class.java.name
    }
}
