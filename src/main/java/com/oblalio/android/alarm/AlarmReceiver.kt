/*
 * Starts CheckCarParkedService whenever a broadcast arrives. From Android O up it uses
 * startForegroundService, because background service starts are restricted there, and before O it
 * uses a plain startService.
 */
package com.oblalio.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val intent = Intent(context, CheckCarParkedService::class.java)
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(intent)
        }
        else
            context?.startService(intent)
    }
}
