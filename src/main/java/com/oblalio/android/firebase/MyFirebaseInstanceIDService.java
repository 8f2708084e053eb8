package com.oblalio.android.firebase;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.oblalio.android.PreferenceUtils;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the push token is updated. Stores the new token and marks it
     * as needing to be sent to the server.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        PreferenceUtils.Companion preferenceUtils = PreferenceUtils.Companion;
        preferenceUtils.setPushToken(this, token);
        // Marks the stored token as pending so it is sent later. This does not start registration,
        // unlike MyFirebaseMessagingService.onNewToken.
        preferenceUtils.setNeedUpdatePushToken(this, true);
    }

}
