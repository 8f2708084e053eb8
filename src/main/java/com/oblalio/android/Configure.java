/*
 * Holds app-wide settings and builds every server, web page and map URL the app opens.
 * Mall-specific values (car park names and coordinates, domains, menu flags) are copied from
 * MallConfigure.Companion once, when this class is initialized. The page getters and API getters
 * join a domain from MallConfigure with a path and, for most of them, the language code from
 * AppConstants.getCurrAPILanguage(). The language is read on each call, so a language change shows
 * up in the next URL without any reset. The direction methods turn the car park coordinate arrays
 * into a Google Maps or Baidu Map URI and start an ACTION_VIEW activity for it.
 */
package com.oblalio.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Configure {

    public enum Mall {
        OC,
        TMTP,
        CW
    }

    /**
     * These are compile-time constants, so javac inlines them into every class that reads them.
     * Changing one needs those classes recompiled, not just this one.
     */
    public static final boolean DEBUG = false;
    public static final boolean SHOW_LOG = false;
    public static final boolean SHOW_ERROR = false;
    public static final boolean SHOW_API_LOG = true;
    public static final boolean SHOW_VERSION = false;
    public static final boolean UAT = false;
    public static final boolean showSPlus = true;

    /**
     * Mutable global flag with no synchronization, so any code can flip it and all readers see the
     * shared value.
     */
    public static boolean tempDisableFragmentAnimations = false;

    /**
     * Static initializers run once, when the class is first used, so later changes inside
     * MallConfigure are not seen here unless these fields are reassigned.
     */
    public static String carParkSite1 = MallConfigure.Companion.getCarParkSite1();
    public static String carParkSite2 = MallConfigure.Companion.getCarParkSite2();
    public static String carParkSite3 = MallConfigure.Companion.getCarParkSite3();

    /**
     * The direction methods read index 0 and index 1 of each array and put them where the URLs
     * expect latitude, then longitude. An array with fewer than two elements makes them throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] carpark1 = MallConfigure.Companion.getCarpark1();
    public static String[] carpark2 = MallConfigure.Companion.getCarpark2();
    public static String[] carpark3 = MallConfigure.Companion.getCarpark3();

    /**
     * Placeholder defaults; this class never writes these runtime device and app fields.
     */
    public static String APP_VERSION = "";
    public static String APP_NAME = "";
    public static String SYSTEM_PACKAGE_NAME = "";
    public static String SYSTEM_DEVICE_NAME = "";
    public static String SYSTEM_SDK_VERSION = "";
    public static int SYSTEM_API_LEVEL = 0;
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    public static int SCREEN_DPI = 0;
    /**
     * Starts at 1.0 rather than 0, the neutral scale factor.
     */
    public static float SCREEN_DENSITY = 1.0f;

    public static int glMaxSize = -1;

    // Menu related configuration
    public static boolean showMenuBeauty = MallConfigure.Companion.getLayout_show_beauty();

    public static boolean showOCKids = MallConfigure.Companion.getLayout_show_OCKids();

    public static boolean showStemLab = MallConfigure.Companion.getLayout_show_OCStemLab();

    public static boolean showLandingOCPlus = MallConfigure.Companion.getLayout_Landing_showOCPlus();

    public static boolean showMovie = MallConfigure.Companion.getLayout_show_movie();

    /**
     * For webview domain D and language code L this gives D + L + "/aboutUs". The domain is joined
     * into the format pattern, so it must end with "/" and contain no % sign. The same holds for
     * the other String.format page getters.
     */
    public static String getAboutUsURL() {
        return String.format(getWebviewDomain() + "%s/aboutUs", AppConstants.getCurrAPILanguage());
    }

    public static String getServiceAndFacilityURL() {
        return String.format(getWebviewDomain() + "%s/servicesNFacilities", AppConstants.getCurrAPILanguage());
    }

    /**
     * Unlike its siblings it does not read getCurrAPILanguage. It hands three fixed variants with
     * en, tc and sc path segments to Utility.Companion.getCorrectString, whose result is returned.
     */
    public static String getTnCURL() {
        return Utility.Companion.getCorrectString(getWebviewDomain() + "en/tnc", getWebviewDomain() + "tc/tnc", getWebviewDomain() + "sc/tnc");
    }

    /**
     * Built on the API domain from getDomain, not the webview domain, with an html/popup page
     * path.
     */
    public static String getDisclaimerURL() {
        return String.format(getDomain() + "%s/html/popup/disclaimer.aspx", AppConstants.getCurrAPILanguage());
    }

    public static String getPrivacyURL() {
        return MallConfigure.Companion.getPrivacyURL();
    }

    public static String getTransportBus() {
        return String.format(getWebviewDomain() + "%s/transportationBus", AppConstants.getCurrAPILanguage());
    }

    public static String getTransportMiniBus() {
        return String.format(getWebviewDomain() + "%s/transportationMinibus", AppConstants.getCurrAPILanguage());
    }

    public static String getCrossBorderBus() {
        return String.format(getWebviewDomain() + "%s/transportationCrossBorderBus", AppConstants.getCurrAPILanguage());
    }

    public static String getParkingInfoURL() {
        return String.format(getWebviewDomain() + "%s/parkingInfo", AppConstants.getCurrAPILanguage());
    }

    /**
     * The destination is carpark1 as "first,second" with driving mode, and no origin is given.
     * startActivity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is set, and
     * it is not set here. It also throws ActivityNotFoundException when nothing can handle the
     * URI.
     */
    public static void startGoogleDirectionForParkingOC1(final Context context) {
        String uri = String.format("https://www.google.com/maps/dir/?api=1&destination=%1$s,%2$s&travelmode=driving", carpark1[0], carpark1[1]);
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Same as the first car park method, but reads carpark2.
     */
    public static void startGoogleDirectionForParkingOC2(final Context context) {
        String uri = String.format("https://www.google.com/maps/dir/?api=1&destination=%1$s,%2$s&travelmode=driving", carpark2[0], carpark2[1]);
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Same again, reading carpark3.
     */
    public static void startGoogleDirectionForParkingOC3(final Context context) {
        String uri = String.format("https://www.google.com/maps/dir/?api=1&destination=%1$s,%2$s&travelmode=driving", carpark3[0], carpark3[1]);
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * The origin is the caller's currLat and currLng and the destination is carpark1, both as
     * WGS84 coordinates. The query is not percent-encoded, and Uri.parse keeps the text as given,
     * so the caller's values must already be URL-safe.
     */
    public static void startBaiduMapDirectionForParkingOC1(final Context context, final String currLat, final String currLng) {
        // Both branches below overwrite this initial value.
        String pathToQuery = "";

        // If Baidu App is not installed, use the web version
        if (!Utility.Companion.isPackageExisted(context, "com.baidu.BaiduMap")) {
            pathToQuery = "https://api.map.baidu.com";
        } else {
            pathToQuery = "baidumap://map";
        }

        String uri = String.format("%1$s/direction?origin=latlng:%2$s,%3$s|name:\u6211\u7684\u4f4d\u7f6e&destination=latlng:%4$s,%5$s|\u5967\u6d77\u57ce1\u671f\u505c\u8eca\u5834&mode=driving&region=\u9999\u6e2f&coord_type=wgs84&output=html&src=com.oblalio.android", pathToQuery, currLat, currLng, carpark1[0], carpark1[1]);
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Same as the first Baidu method, but uses carpark2 and its own destination label.
     */
    public static void startBaiduMapDirectionForParkingOC2(final Context context, final String currLat, final String currLng) {
        String pathToQuery = "";

        // If Baidu App is not installed, use the web version
        if (!Utility.Companion.isPackageExisted(context, "com.baidu.BaiduMap")) {
            pathToQuery = "https://api.map.baidu.com";
        } else {
            pathToQuery = "baidumap://map";
        }

        String uri = String.format("%1$s/direction?origin=latlng:%2$s,%3$s|name:\u6211\u7684\u4f4d\u7f6e&destination=latlng:%4$s,%5$s|\u5967\u6d77\u57ce2\u671f\u505c\u8eca\u5834&mode=driving&region=\u9999\u6e2f&coord_type=wgs84&output=html&src=com.oblalio.android", pathToQuery, currLat, currLng, carpark2[0], carpark2[1]);
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Same as the first Baidu method, but uses carpark3 and its own destination label.
     */
    public static void startBaiduMapDirectionForParkingOC3(final Context context, final String currLat, final String currLng) {
        String pathToQuery = "";

        // If Baidu App is not installed, use the web version
        if (!Utility.Companion.isPackageExisted(context, "com.baidu.BaiduMap")) {
            pathToQuery = "https://api.map.baidu.com";
        } else {
            pathToQuery = "baidumap://map";
        }

        String uri = String.format("%1$s/direction?origin=latlng:%2$s,%3$s|name:\u6211\u7684\u4f4d\u7f6e&destination=latlng:%4$s,%5$s|\u5967\u6d77\u57ce3\u671f\u505c\u8eca\u5834&mode=driving&region=\u9999\u6e2f&coord_type=wgs84&output=html&src=com.oblalio.android", pathToQuery, currLat, currLng, carpark3[0], carpark3[1]);
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Concatenates origin, destination and mode into a web direction URL. Nothing is encoded, so
     * the arguments must already be URL-safe.
     */
    private String showBaiduMapRaw(final String currLatLng,
                                   final String destAddr,
                                   final Context context, String mode) {
        String raw = "http://api.map.baidu.com/direction"
                + "?origin=" + currLatLng + "&destination=" + destAddr + "&mode=" + mode + "&region=hong+kong&src=yourAppName"
                + "&output=html&coord_type=wgs84";
        return raw;
    }

    // API Path
    private static String getApiDomain(String apiVer) {
        return getDomain() + "api/" + apiVer + "/";
    }

    /**
     * Public because the disclaimer page also builds on the API host.
     */
    public static String getDomain() {
        return MallConfigure.Companion.getDomain();
    }

    private static String getWebviewDomain() {
        return MallConfigure.Companion.getWebviewDomain();
    }


    /**
     * uuid is appended without encoding. A null uuid becomes the text "null" under both string
     * concatenation and String.format %s, so no exception signals a missing id.
     */
    public static String getCrazyAdApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "crazyAd/List?uuid=" + uuid;
    }

    public static String getRegisterDeviceApi(String apiVer) {
        return getApiDomain(apiVer) + "common/device";
    }

    public static String getLandingInfoApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "landing/info?uuid=" + uuid;
    }

    public static String getPromotionListApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "promotion/list?uuid=" + uuid;
    }

    public static String getOffersListApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "offer/list?uuid=" + uuid;
    }

    /**
     * Positional specifiers fill uuid first, then promotionId. The API domain is joined into the
     * pattern, so it must contain no % sign.
     */
    public static String getPromoDetailApi(String apiVer, String uuid, String promotionid) {
        return String.format(getApiDomain(apiVer) + "promotion/detail?uuid=%1$s&promotionId=%2$s", uuid, promotionid);
    }

    public static String getShopCats(String apiVer, String uuid, String sType) {
        return String.format(getApiDomain(apiVer) + "shop/category/list?uuid=%1$s&type=%2$s", uuid, sType);
    }

    /**
     * The parameter names differ from the query keys: sType is sent as getType and catId as
     * searchId.
     */
    public static String getShopListApi(String apiVer, String uuid, String sType, String catId) {
        return String.format(getApiDomain(apiVer) + "shop/list?uuid=%1$s&getType=%2$s&searchId=%3$s", uuid, sType, catId);
    }

    public static String getShopDetailApi(String apiVer, String uuid, String shopId) {
        return String.format(getApiDomain(apiVer) + "shop/detail?uuid=%1$s&shopId=%2$s", uuid, shopId);
    }

    /**
     * searchWord is inserted raw. A space, "&" or "=" in it changes the query, so the caller must
     * encode it first.
     */
    public static String getShopSearchApi(String apiVer, String uuid, String searchWord) {
        return String.format(getApiDomain(apiVer) + "shop/search?uuid=%1$s&searchWord=%2$s", uuid, searchWord);
    }

    public static String getBeautyOffersListApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "beauty/offer/list?uuid=" + uuid;
    }

    public static String getBeautyHotPickApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "beauty/pick/list?uuid=" + uuid;
    }

    public static String getStemLabApi(String apiVer, String uuid) {
        return String.format(getApiDomain(apiVer) + "stemLab/info?uuid=%s", uuid);
    }

    public static String getStemLabDetailApi(String apiVer, String uuid, String stemLabActivityId) {
        return String.format(getApiDomain(apiVer) + "stemLab/activity?uuid=%1$s&stemLabActivityId=%2$s", uuid, stemLabActivityId);
    }

    public static String getOCKidsApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "olympianKids/info?uuid=" + uuid;
    }

    public static String getOCKidsGift(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "olympianKids/gift/list?uuid=" + uuid;
    }

    public static String getFavouriteOffer(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "favorite/offer?uuid=" + uuid;
    }

    public static String getFavouriteShop(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "favorite/shop?uuid=" + uuid;
    }

    /**
     * true selects shop/favorite and false selects offer/favorite. Neither URL carries a uuid,
     * unlike the favourite getters above.
     */
    public static String setFavourite(String apiVer, boolean isShop) {
        if (isShop) {
            return setFavouriteShop(apiVer);
        } else {
            return setFavouriteOffer(apiVer);
        }
    }

    private static String setFavouriteShop(String apiVer) {
        return getApiDomain(apiVer) + "shop/favorite";
    }

    private static String setFavouriteOffer(String apiVer) {
        return getApiDomain(apiVer) + "offer/favorite";
    }

    public static String getMTRMap(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "transportation/mtr?uuid=" + uuid;
    }

    public static String getTaxiCameraApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "taxiCamera/list?uuid=" + uuid;
    }

    public static String getCCBusApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "transportation/crossBorderBus?uuid=" + uuid;
    }

    public static String getParkingOfferApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "parking/offer/list?uuid=" + uuid;
    }

    public static String getParkingOfferDetailApi(String apiVer, String uuid, String offerId) {
        return String.format(getApiDomain(apiVer) + "parking/offer?uuid=%1$s&parkingOfferId=%2$s", uuid, offerId);
    }

    public static String getCarParkHourlyRate(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "parking/hourlyRate?uuid=" + uuid;
    }

    /**
     * Uses a fixed host that does not come from getDomain, so it ignores the mall and apiVer.
     * transactionId becomes the last path segment.
     */
    public static String getMyCaraParkingDuraction(String transactionId) {
        return "http://203.0.113.10:6000/cpma/rest/temporaryTransaction/" + transactionId;
    }

    /**
     * qrcodeLink is placed raw into the query. A link holding "&" or "?" would split into extra
     * parameters unless it is encoded first.
     */
    public static String getParkingQRCodeApi(String apiVer, String uuid, String qrcodeLink) {
        return String.format(getApiDomain(apiVer) + "carpark/detail?uuid=%1$s&qrcodeLink=%2$s", uuid, qrcodeLink);
    }

    public static String getParkingVacancyApi(String apiVer, String uuid) {
        return String.format(getApiDomain(apiVer) + "carpark/vacancy?uuid=%s", uuid);
    }

    /**
     * cardNumber goes into the query unencoded, like the other identifiers.
     */
    public static String getParkingMyCarTransaction(String apiVer, String uuid, String cardNumber) {
        return String.format(getApiDomain(apiVer) + "carpark/transaction?uuid=%1$s&cardNumber=%2$s", uuid, cardNumber);
    }

    public static String getCarPlateApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "carNavigation/carPlate?uuid=" + uuid;
    }

    /**
     * This URL and the next two carry no uuid, unlike the car plate getter.
     */
    public static String setCarPlateApi(String apiVer) {
        return getApiDomain(apiVer) + "carNavigation/regCarPlate";
    }

    public static String removeCarPlateApi(String apiVer) {
        return getApiDomain(apiVer) + "carNavigation/removeCarPlate";
    }

    public static String setReceiveCarPlatePushApi(String apiVer) {
        return getApiDomain(apiVer) + "carNavigation/receiveCarPlatePush";
    }

    public static String getMovieListApi(String apiVer, String uuid) {
        return getApiDomain(apiVer) + "movie/list?uuid=" + uuid;
    }

    /**
     * The parameter order is film, cinema, show, but the URL puts cinemaId first. For example, (F,
     * C, S) gives cinema_id=C&film_id=F&film_show_id=S.
     */
    public static String getMovieBuyTicketLink(String filmId, String cinemaId, String filmShowId) {
        return String.format("https://www.goldenharvest.com/film/seatPreview?cinema_id=%1$s&film_id=%2$s&film_show_id=%3$s", cinemaId, filmId, filmShowId);
    }

    /**
     * Delegates to MallConfigure on every call rather than caching, unlike the static fields.
     */
    public static String getSPlusMemberInfoApi() {
        return MallConfigure.Companion.getSPlusMemberInfoApi();
    }

    public static String getParkingSDK() {
        // This URL does not depend on the selected mall; System property parking.sdk.url replaces it.
        String url = System.getProperty("parking.sdk.url", "https://u.baibaotu.com.cn/m/parking/project/hkqx/w1/map.html");
        // System.getProperty is read on every call, so setting the property before a call is
        // enough for that call to use it.
        return url;
    }
}
