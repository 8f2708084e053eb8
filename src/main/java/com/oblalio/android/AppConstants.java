/*
 * Keeps shared string keys for bundles, intents and broadcasts, request and permission codes, and
 * a fixed Hong Kong centre point with a radius. It also caches the API language, which is loaded
 * once from the persisted locale unless it has been set explicitly. Senders and receivers must use
 * the same key strings, so changing a value breaks any code that still uses the old one.
 */
package com.oblalio.android;

public class AppConstants {

    public static final String BROADCAST_PARKING_DEBUG = "broadcast_car_park_debug";
    public static final String BROADCAST_PARKING_BEACON = "broadcast_car_park_beacon";
    public static final String PARKING_HOUR_REMINDER = "parking_hour_reminder";
    public static final String BUNDLE_PARKING_OFFER_ID = "bundle_parking_offer_ID";
    public static final String CAR_PARK_NOTIFICATION_CHANNEL_ID = "car_park_beacon_notification_channel_id";

    /**
     * Has the same string as BUNDLE_PARKING_OFFER_ID, so both names address one bundle entry and
     * writing one overwrites the other.
     */
    public static final String BUNDLE_IS_SHOWING_WAY_FINDING_FROM_TO = "bundle_parking_offer_ID";
    public final static int REQUESTCODE_ALARM = 4000;


    /**
     * parking offer ok push ID
     */
    public final static int carParkPushID = 1;

    /**
     * Null until updateCurrentApiLanguage sets it or getCurrAPILanguage loads it.
     */
    private static String appAPILang;

    // OC Stemlab List Activity ID
    public static final String BUNDLE_STEMLAB_ACTIVITY_ID = "bundle_stemlab_Activity_ID";

    /**
     * After this call, reads return the given value without checking the persisted setting.
     */
    public static void updateCurrentApiLanguage(String lang) {
        appAPILang = lang;
    }

    public static String getCurrAPILanguage() {
        // Loaded lazily on first read; if the lookup gives null, the field stays null and the next
        // call tries again.
        if (appAPILang == null) {
            appAPILang = LocaleHelper.Companion.getPersistedLanguage(AppApplication.instance, null);
        }
        return appAPILang;
    }

    /**
     * shop detail directory
     */
    public static final String BUNDLE_SHOP_CATEGORY_ID = "bundle_shop_cat_id";
    public static final String BUNDLE_SHOP_ID = "bundle_shop_ID";
    public static final String BUNDLE_SHOP_LIST_TAG = "bundle_shop_list_tag";
    public static final String BUNDLE_SHOP_LIST_TAG_NAME = "bundle_shop_list_tag_name";
    public static final String BUNDLE_PROMOTION_ID = "bundle_promo_ID";
    public static final String BUNDLE_SHOP_CATEGORY_NAME = "bundle_shop_cat_name";
    public static final String BUNDLE_SHOW_FAVOURITE = "bundle_show_favourite";
    public static final String BUNDLE_SHOP_DIRECTORY_SHOW_DINE = "bundle_shop_dir_show_dine";
    public static final String BUNDLE_WEB_URL = "bundle_web_url";
    public static final String BUNDLE_SHOW_PARKING_SDK = "bundle_show_parking_sdk";

    // facility categories
    public static final String INTENT_FACILITY_CAT_ID = "bundle_facility_cat_id";

    /**
     * indoor map navigation
     */
    public static final double[] locationHK = new double[]{22.320294, 114.135418};
    public static final int locationHKRadius = 25000;

    public static final String INTENT_NAVIGATION_FROM_UUID = "bundle_navi_from_uuid";
    public static final String INTENT_NAVIGATION_TO_UUID = "bundle_navi_to_uuid";
    public static final String INTENT_NAVIGATION_FROM_SHOP_NAME = "bundle_navi_from_shop_name";
    public static final String INTENT_NAVIGATION_TO_SHOP_NAME = "bundle_navi_to_shop_name";

    public static final String INTENT_NAVIGATION_FROM_PROMO_WITH_UUID_OR_FLOORPLAN_ID = "bundle_navi_from_promo";

    /**
     * These values, with 201 and 211 below, are distinct so a result handler can tell which
     * navigation request returned; new codes should not reuse any of them or 311.
     */
    public final static int REQUEST_FOR_RESULT_EDIT_MALL_NAVI_FROM = 202;
    public final static int REQUEST_FOR_RESULT_EDIT_MALL_NAVI_TO = 203;
    public final static int REQUEST_FOR_RESULT_MALL_NAVI_FLOOR_PLAN_NAME = 211;
    public final static int REQUEST_FOR_RESULT_MALL_NAVI_FROM_TO = 201;
    public static final String INTENT_NAVIGATION_FLOORNAME = "bundle_navi_floor_name";
    public static final String INTENT_NAVIGATION_TO_UUID_PROCEED_TO_SEARCH = "bundle_navi_to_uuid_search";


    /**
     * Differs from the navigation request codes above, so its result cannot be mistaken for
     * theirs.
     */
    public static final int REQUEST_SCAN_QR_CODE_CAR_LOCATION = 311;

    /** Permission request codes */
    public static final int PERMISSION_REQUEST_CAMERA = 102;
    /**
     * Camera, coarse and fine location use 102, 101 and 103, so a permission callback can tell the
     * three requests apart.
     */
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 101;
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 103;
}
