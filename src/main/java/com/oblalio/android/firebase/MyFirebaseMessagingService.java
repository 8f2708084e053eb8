/*
 * Handles push tokens and incoming push messages for the app. A new token is stored, flagged as
 * unsent and passed to the application to register. A message whose redirectId equals the car-park
 * value triggers the parking SDK's arrival step, but only when the SDK is in its INIT state; it
 * then shows a notification that opens MainActivity with the parking flag. Other messages get a
 * general notification that opens SplashActivity. A notification appears only when the data
 * carries a non-empty "Notice" field. Request codes and general notification IDs come from
 * counters kept in preferences.
 */
package com.oblalio.android.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.oblalio.android.AppApplication;
import com.oblalio.android.AppConstants;
import com.oblalio.android.LocaleHelper;
import com.oblalio.android.PARKING_SDK_STATUS;
import com.oblalio.android.ParkingHelper;
import com.oblalio.android.PreferenceUtils;
import com.oblalio.android.R;
import com.oblalio.android.Utility;
import com.oblalio.android.activity.MainActivity;
import com.oblalio.android.activity.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "FBMessagingService";
    /**
     * Value of the redirectId data field that marks a car-park arrival message.
     */
    public static final int NOTIFICATION_ID_FOR_CAR_PARK = 99;
    public static final int NOTIFICATION_ID_FOR_LOGOUT = 11;
    public static final String redirectType = "redirectType";
    public static final String redirectId = "redirectId";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PreferenceUtils.Companion preferenceUtils = PreferenceUtils.Companion;
        preferenceUtils.setPushToken(this, token);
        // Marks the token as not yet sent; registerPushNotification then attempts to send it to
        // the server.
        preferenceUtils.setNeedUpdatePushToken(this, true);
        AppApplication.instance.registerPushNotification();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utility.Companion.Log(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData()!= null && remoteMessage.getData().get(redirectId) != null) {
            try {
                // A non-numeric redirectId throws NumberFormatException, which is caught below, so
                // the message falls through to the general notification.
                int redirect_id = Integer.valueOf(remoteMessage.getData().get(redirectId));
                if (redirect_id == NOTIFICATION_ID_FOR_CAR_PARK) {
                    if (ParkingHelper.INSTANCE.getSdkStatus() == PARKING_SDK_STATUS.INIT) {
                        ParkingHelper.INSTANCE.arriveCarPark();
                        Intent intent = new Intent(AppApplication.instance, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("bundle_show_parking_sdk", true);
                        intent.putExtras(bundle);
                        generateNotification(remoteMessage, intent, true);
                    }
                    // Car-park messages return here whether or not the SDK was in INIT, so they
                    // never also produce a general notification.
                    return;
                }
            } catch (Exception e) {
            }
        }

        if (remoteMessage.getData().size() > 0) {
            Utility.Companion.Log(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Utility.Companion.Log(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Called for every message that is not a car park message; it does nothing unless a
        // "Notice" data field is present.
        generateNotification(remoteMessage, null, false);
    }


    public void generateNotification(final RemoteMessage remoteMessage, Intent intent, Boolean isGeoFence) {
        if (remoteMessage == null) {
            return;
        }
        // Only the "Notice" data field becomes the notification text; a message with only a
        // notification payload produces nothing here.
        String message = remoteMessage.getData().get("Notice");
        if (message == null || message.length() == 0) {
            return;
        }

        if (intent == null) {
            intent = new Intent(MyFirebaseMessagingService.this, SplashActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
        }
        // Overwrites any flags already on the intent, including the MainActivity intent built for
        // car-park messages.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The stored counter is incremented and saved before use; for example, a stored 5 gives
        // request code 6, and 6 is saved. Distinct codes stop one-shot pending intents from
        // replacing each other.
        int pendingIntentRequestCode = PreferenceUtils.Companion.getPendingIntentRequestCode(this);
        PreferenceUtils.Companion.setPendingIntentRequestCode(this, ++pendingIntentRequestCode);

        PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, pendingIntentRequestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Resources are resolved through a locale-adjusted context, so the title and colour follow
        // the app's chosen language.
        final Context localeContext = LocaleHelper.Companion.setLocale(getBaseContext());

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel is chosen by isGeoFence, so car-park and general notifications fall under
        // separate channels.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, isGeoFence ? "car_park_beacon_notification_channel_id" : "general_notification_channel_id")
                        .setColor(ContextCompat.getColor(localeContext, R.color.colorPrimary))
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.small_icon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(localeContext.getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Car-park notifications reuse one ID, so each new one replaces the previous one instead
        // of stacking.
        if (isGeoFence) {
            // car park notifications share a fixed ID
            notificationManager.notify(AppConstants.carParkPushID, notificationBuilder.build());
        } else {
            // Same counter pattern as the request code, so each general notification gets a new ID
            // and they stack in the shade.
            int notificationID = PreferenceUtils.Companion.getNotificationID(this);
            PreferenceUtils.Companion.setNotificationID(this, ++notificationID);
            notificationManager.notify(notificationID/* ID of notification */, notificationBuilder.build());
        }
    }

}
