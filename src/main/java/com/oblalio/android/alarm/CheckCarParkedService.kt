/*
 * Runs a parking reminder cycle: it fetches the car's current parking transaction, posts a
 * reminder notification and arms an alarm that starts the check again. AlarmReceiver starts this
 * IntentService, and onHandleIntent builds the request from the stored card number and device ID.
 * The response lands in getMyCarInfoCallback, which notifies the user and schedules the next alarm
 * only when exactly one transaction comes back. That alarm fires AlarmReceiver, which repeats the
 * cycle. Notification and request IDs are written to PreferenceUtils so other parts of the app can
 * read them.
 */
package com.oblalio.android.alarm

import android.app.AlarmManager
import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.LocaleHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.activity.MainActivity
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr

/**
 * The same channel carries both the blank foreground notification and the parking reminder.
 */
private const val NOTIFICATION_CHANNEL_ID = "general_notification_channel_id"

class CheckCarParkedService : IntentService("CheckCarParkedService") {

    override fun onCreate() {
        super.onCreate()

        // A service started with startForegroundService must call startForeground soon after it
        // starts. ID 1 keeps this blank notification apart from the reminder, which uses ID 0.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build()
            startForeground(1, notification)
        }

    }

    override fun onHandleIntent(intent: Intent?) {
        val carOctopusCardNumber = PreferenceUtils.getCarOctopusCardNum(this)

        val parkingMyCarUrl = Configure.getParkingMyCarTransaction(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), carOctopusCardNumber)

        // The request runs asynchronously, so its result is handled in getMyCarInfoCallback rather
        // than in this handler.
        val task = ConnectionMgr.GeneralAsyncTask(parkingMyCarUrl, null, ApiResponseObject.ParkingMyCarResponse::class.java, getMyCarInfoCallback)
        task.execute()
    }

    /** Get my car info
     */
    var getMyCarInfoCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingMyCarResponse> =
            object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingMyCarResponse>() {

                override fun onSuccess(result: ApiResponseObject.ParkingMyCarResponse?) {

                    // With no transactions, or with several, nothing is posted and no new alarm is
                    // set, so the reminder cycle ends there.
                    if (result != null && result.isStatusOK && result.data?.transactionList != null && result.data?.transactionList?.size == 1) {
                        generateCarParkingReminderMsg("This is parking reminder")

                        scheduleAlarm(result.data?.transactionList?.get(0)!!)
                    }
                }
            }

    fun generateCarParkingReminderMsg(contentMsg: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val bundle = Bundle()
        bundle.putBoolean("parking_hour_reminder", true)
        intent.putExtras(bundle)
        PreferenceUtils.setPendingIntentRequestCode(this, 0);
        // Request code 0 matches the value saved just above. FLAG_ONE_SHOT makes the intent usable
        // for only one launch.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        // The title and colour come from the locale-adjusted context, but the body text is used
        // exactly as passed in.
        val setlocalecontext = LocaleHelper.setLocale(baseContext)

        val bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setColor(ContextCompat.getColor(setlocalecontext, R.color.color_selected_red))
                .setLargeIcon(bm)
                .setSmallIcon(R.drawable.small_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(setlocalecontext.getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentText(contentMsg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentMsg))
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A fixed ID means each new reminder replaces the one still showing instead of stacking.
        val notificationID = 0
        PreferenceUtils.setNotificationID(this, notificationID)
        notificationManager.notify(notificationID /* ID of notification */, notificationBuilder.build());

    }

    private fun scheduleAlarm(data: ApiResponseObject.ParkingMyCarDataItem) {
        // Construct an intent that will execute the AlarmReceiver
        val intent = Intent(this, AlarmReceiver::class.java)
        // Create a PendingIntent to be triggered when the alarm goes off
        val pIntent = PendingIntent.getBroadcast(this, AppConstants.REQUESTCODE_ALARM, intent, 0)
        // Minutes until one minute before the next 40th minute of the parking duration
        var preParkingTime : Int

        // At minute 25 this gives 40-25=15, less one is 14 min = 840000 ms. At minute 50 it gives
        // 10+40=50, so 49 min. At exactly 40 it gives 20+40=60, so 59 min.
        if(data.duration.minute >= 40)
            preParkingTime = (60 - data.duration.minute) + 40
        else
            preParkingTime = (40 - data.duration.minute)

        // The result is a delay in milliseconds, counted from the elapsedRealtime value read when
        // the alarm is set.
        preParkingTime--
        preParkingTime*=60*1000

        val alarm = this.getSystemService(ALARM_SERVICE) as AlarmManager

        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // On newer API levels set() may deliver the alarm a little late.
        alarm?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + preParkingTime,
                pIntent)

    }

    /**
     * Arms the same broadcast with a fixed two-minute delay. Because it uses the same request code
     * and intent, it and scheduleAlarm overwrite each other's pending alarm.
     */
    private fun scheduleAlarmDemo() {
        // Construct an intent that will execute the AlarmReceiver
        val intent = Intent(this, AlarmReceiver::class.java)
        // Create a PendingIntent to be triggered when the alarm goes off
        val pIntent = PendingIntent.getBroadcast(this, AppConstants.REQUESTCODE_ALARM, intent, 0)
        val alarmTime: Int = 2*60*1000

        val alarm = this.getSystemService(ALARM_SERVICE) as AlarmManager

        alarm?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTime,
                pIntent)
    }
}
