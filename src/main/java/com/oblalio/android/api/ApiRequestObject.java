/*
 * Builds the form parameters for the app's API requests as ordered lists of string key/value
 * pairs. Each nested class fills the shared list in its constructor, and every one starts with the
 * device uuid read from preferences through the given Context. Callers read the result with
 * getParams().
 */
package com.oblalio.android.api;

import android.content.Context;

import androidx.core.util.Pair;

import com.oblalio.android.Configure;
import com.oblalio.android.PreferenceUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ApiRequestObject {
    public static class BaseParams {
        /**
         * Package-private so the subclass constructors can fill it directly; it stays null unless
         * a subclass constructor has run.
         */
        ArrayList<Pair<String, String>> params;

        public ArrayList<Pair<String, String>> getParams() {
            return params;
        }
    }

    /**
     * Device registration sends, in this order: the uuid, device model, app version, the stored
     * push token, the fixed OS name and the OS version.
     */
    public static class RegisterDeviceParams extends ApiRequestObject.BaseParams implements Serializable {
        public RegisterDeviceParams(Context ctx) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(ctx)));
            params.add(new Pair<>("deviceModel", Configure.SYSTEM_DEVICE_NAME));
            params.add(new Pair<>("appVersion", Configure.APP_VERSION));
            params.add(new Pair<>("pushNotificationToken", PreferenceUtils.Companion.getPushToken(ctx)));
            params.add(new Pair<>("deviceOS", "Android"));
            params.add(new Pair<>("deviceOSVersion", Configure.SYSTEM_SDK_VERSION));

        }
    }

    /**
     * Sends only the uuid, like RemoveCarPlateParams and BasicUUIDParams.
     */
    public static class CrazyAdParams extends ApiRequestObject.BaseParams implements Serializable {
        public CrazyAdParams(Context context) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(context)));
        }
    }

    public static class CarPlateParams extends ApiRequestObject.BaseParams implements Serializable {
        public CarPlateParams(Context context, String plate) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(context)));
            // The plate string is passed through unchanged.
            params.add(new Pair<>("carPlate", plate));
        }
    }

    public static class RemoveCarPlateParams extends ApiRequestObject.BaseParams implements Serializable {
        public RemoveCarPlateParams(Context context) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(context)));
        }
    }

    public static class SetReceiveCarPlatePushParams extends ApiRequestObject.BaseParams implements Serializable {
        public SetReceiveCarPlatePushParams(Context context, Boolean isReceivePush) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(context)));
            // The Boolean is sent as "1" or "0"; a null value would throw a NullPointerException
            // on unboxing.
            params.add(new Pair<String, String>("receivePush", isReceivePush ? "1" : "0"));
        }
    }

    public static class BasicUUIDParams extends ApiRequestObject.BaseParams implements Serializable {
        public BasicUUIDParams(Context context) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(context)));
        }
    }

    public static class FavouriteShopOrOfferParams extends ApiRequestObject.BaseParams implements Serializable {
        public FavouriteShopOrOfferParams(Context context, String id, boolean is_set_favourite, boolean isShop) {
            params = new ArrayList<>();
            params.add(new Pair<>("uuid", PreferenceUtils.Companion.getUDID(context)));
            // isShop picks the key; for example, isShop true with id "42" and is_set_favourite
            // false gives shopId=42 and setFavorite=unset.
            String key = isShop ? "shopId" : "shopOfferId";
            params.add(new Pair<>(key, id));
            params.add(new Pair<>("setFavorite", is_set_favourite ? "set" : "unset"));
        }
    }

}
