/*
 * Saves and reads app-wide settings in one private SharedPreferences file named after the app's
 * package. Every setter writes one key through an editor with commit. Every getter reads the same
 * key back with a fixed default, so a key that was never written still returns a usable value.
 */
package com.oblalio.android

import android.content.Context
import android.content.SharedPreferences

class PreferenceUtils {
    companion object {
        /**
         * Because this is an operator function on the companion, PreferenceUtils[context] returns
         * the same preferences as calling get(context).
         */
        operator fun get(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        /**
         * commit writes synchronously and blocks the calling thread until the disk write finishes;
         * its success flag is ignored here and in the other setters.
         */
        fun setUDID(context: Context, value: String) {
            get(context).edit().putString("AndroidUDID", value).commit()
        }

        /**
         * Returns an empty string both for a missing key and for a stored null, so callers never
         * receive null.
         */
        fun getUDID(context: Context): String = get(context).getString("AndroidUDID", "") ?: ""

        fun setPushToken(context: Context, value: String) {
            get(context).edit().putString("Push_Token", value).commit()
        }

        fun getPushToken(context: Context): String = get(context).getString("Push_Token", "") ?: ""

        fun setNeedUpdatePushToken(context: Context, value: Boolean) {
            get(context).edit().putBoolean("Need_update_push", value).commit()
        }

        /**
         * Defaults to true, so before any value is saved callers are told the push token needs
         * updating.
         */
        fun getNeedUpdatePushToken(context: Context): Boolean {
            return get(context).getBoolean("Need_update_push", true)
        }

        fun setCarOctopusCardNum(context: Context, value: String) {
            get(context).edit().putString("Car_Park_Octopus", value).commit()
        }

        fun getCarOctopusCardNum(context: Context): String =
            get(context).getString("Car_Park_Octopus", "") ?: ""

        fun setPendingIntentRequestCode(context: Context, value: Int) {
            get(context).edit().putInt("Pending_Request_Code", value).commit()
        }

        /**
         * Returns 0 until a value has been saved.
         */
        fun getPendingIntentRequestCode(context: Context) =
            get(context).getInt("Pending_Request_Code", 0)

        fun setNotificationID(context: Context, value: Int) {
            get(context).edit().putInt("Notification_ID", value).commit()
        }

        fun getNotificationID(context: Context) = get(context).getInt("Notification_ID", 0)

        fun setSPlusToken(context: Context, value: String) {
            get(context).edit().putString("SPlus_String_token", value).commit()
        }

        fun getSPlusToken(context: Context): String =
            get(context).getString("SPlus_String_token", "") ?: ""

        fun setBeaconPushMsg(context: Context, value: String) {
            get(context).edit().putString("BeaconPushMsg", value).commit()
        }

        fun getBeaconPushMsg(context: Context): String =
            get(context).getString("BeaconPushMsg", "") ?: ""

        fun setReceiveCarPlatePush(context: Context, value: Boolean) {
            get(context).edit().putBoolean("ReceiveCarPlatePush", value).commit()
        }

        /**
         * Defaults to true, so car plate pushes count as enabled until false is saved.
         */
        fun getReceiveCarPlatePush(context: Context) =
            get(context).getBoolean("ReceiveCarPlatePush", true)
    }
}
