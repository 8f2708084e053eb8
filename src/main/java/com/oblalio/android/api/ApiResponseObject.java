package com.oblalio.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.oblalio.android.LocaleHelper;
import com.oblalio.android.Utility;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Gson targets of the mall API: each field name is the JSON key. Every response carries "status"
 * (1 = OK) and "errorMsg" at its top level; the payload sits under "data" unless noted.
 */
public class ApiResponseObject {

    /** Base of list items that share one list (shops in search results, mall facilities). */
    public static class BaseObj implements Serializable {
    }

    public static class BaseResponseObj implements Serializable {
        /** 1 means the call succeeded; any other value (or a missing key) is a failure. */
        public int status;
        public String errorMsg;

        public boolean isStatusOK() {
            return status == 1;
        }
    }

    /** A place in the mall: the text shown, and the floor plan id or POI uuid the map opens. */
    public static class PlaceObj implements Serializable {
        public String placeStr;
        public String mallNavId;
    }

    /** Where a shop is: the text shown and the uuid of its POI in the indoor venue. */
    public static class ShopPlace implements Serializable {
        public String placeStr;
        public String mallNaviUUID;

        public String getMallNaviUUID() {
            return mallNaviUUID;
        }
    }

    /** An event's venue, given in the three languages. */
    public static class EventPlace implements Serializable {
        public String placeEn;
        public String placeTc;
        public String placeSc;
        public String mallNavId;

        /** The venue in the given API language; English when that one is empty. */
        public String getPlace(String lang, Context c) {
            String place = placeEn;
            if (LocaleHelper.Companion.getLANG_TC().equalsIgnoreCase(lang)) {
                place = placeTc;
            } else if (LocaleHelper.Companion.getLANG_SC().equalsIgnoreCase(lang)) {
                place = placeSc;
            }
            return TextUtils.isEmpty(place) ? (placeEn == null ? "" : placeEn) : place;
        }
    }

    // ---- device registration, alerts, push settings ----

    public static class RegDeviceResult extends BaseResponseObj {
        public RegDeviceData data;
    }

    public static class RegDeviceData implements Serializable {
        public ArrayList<Beacon> beaconList;
        public CarPlateResponseData carPlateResponseData;
        public String beaconPushMsg;
        /** 1 when the device gets a push once its car is parked. */
        public int receiveCarPlatePush;
        /** Set only when the server wants a dialog shown instead of going on. */
        public AlertDialogResult alert;
    }

    /** A car-park beacon the device listens for; it is handed on as a whole. */
    public static class Beacon implements Serializable {
    }

    public static class AlertDialogResult implements Serializable {
        public String title;
        public String content;
        public ArrayList<AlertButton> buttons;
    }

    public static class AlertButton implements Serializable {
        public String label;
        /** A URL to open; empty just closes the dialog. */
        public String action;
    }

    public static class SetReceiveCarPlatePushResponse extends BaseResponseObj {
        public SetReceivePushData data;
    }

    public static class SetReceivePushData implements Serializable {
        public boolean isUpdate;
    }

    // ---- crazy ad ----

    public static class CrazyAdResponse extends BaseResponseObj {
        public CrazyAdData data;
    }

    public static class CrazyAdData implements Serializable {
        public ArrayList<CrazyAdItem> crazyAdList;
    }

    public static class CrazyAdItem implements Serializable {
        public String imageUrl;
        public String actionUrl;
    }

    // ---- landing ----

    /** The landing/info response (the name is the app's). */
    public static class LandingInfoData extends BaseResponseObj {
        public LandingInfo data;
    }

    public static class LandingInfo implements Serializable {
        public ArrayList<LandingHighlightPromotion> alPromotions;
        public String stemLabThumbnail;
        public String olympianKidsThumbnail;
        public boolean hideWhatsHotShop;
        public ArrayList<LandingWhatsHotShop> alWhatsHotShops;
        public ArrayList<Banner> campaignBanner;
    }

    public static class Banner implements Serializable {
        public String imageUrl;
        public String actionUrl;
    }

    public static class LandingHighlightPromotion implements Serializable {
        public int promotionId;
        public String imageUrl;
        public String name;
        public String trackingName;
    }

    public static class LandingWhatsHotShop implements Serializable {
        public String shopId;
        public String name;
        public String imageUrl;
    }

    // ---- promotions ----

    /** promotion/list: the payload is under "promotionData". */
    public static class PromotionResponse extends BaseResponseObj {
        public PromotionData promotionData;
    }

    public static class PromotionData implements Serializable {
        public LandingHighlightPromotion whatsHotPromotionDetail;
        public ArrayList<LandingHighlightPromotion> promotionList;
        public ArrayList<PromotionEventItem> eventList;
    }

    public static class PromotionEventItem implements Serializable {
        public String name;
        public String eventDate;
        public String eventTime;
        public String organizer;
        public EventPlace place;
    }

    public static class PromotionDetailResponse extends BaseResponseObj {
        public PromotionDetail data;
    }

    public static class PromotionDetail implements Serializable {
        public String name;
        public String description;
        public String remark;
        public String termsNConditions;
        public String shareUrl;
        public String shareContent;
        public PlaceObj place;
        public ArrayList<PromotionEventDateTime> eventDatetime;
        public ArrayList<SubPromotion> subPromotionList;
        public ArrayList<String> imageList = new ArrayList<>();
    }

    public static class SubPromotion implements Serializable {
        public String name;
        public String description;
        public PlaceObj place;
        public ArrayList<PromotionEventDateTime> eventDatetime;
    }

    /** One run of an event: its dates ("yyyy-MM-dd") and daily start/end time ("HH:mm"). */
    public static class PromotionEventDateTime implements Serializable {
        public ArrayList<String> date = new ArrayList<>();
        public String startTime;
        public String endTime;
        public String dateDisplay;
        /** Only the start matters: no time range is shown. */
        public boolean isDateStartOnly;

        public String getFormattedStartTime() {
            return formatTime(startTime);
        }

        public String getFormattedEndTime() {
            return formatTime(endTime);
        }

        /** "18:30" becomes "6:30 PM"; text in another form is shown as it came. */
        private static String formatTime(String time) {
            if (time == null) return "";
            try {
                Date d = new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(time);
                return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(d);
            } catch (ParseException e) {
                return time;
            }
        }
    }

    // ---- offers ----

    public static class OffersResponse extends BaseResponseObj {
        public OffersData data;
    }

    public static class OffersData implements Serializable {
        public ArrayList<OfferCategory> categoryList;
    }

    public static class OfferCategory implements Serializable {
        public String name;
        public ArrayList<OfferItem> offerList;
    }

    public static class OfferItem implements Serializable {
        public String shopOfferId;
        public String name;
        public String description;
        public String imageUrl;
        public String validTillDisplay;
        public String termsNConditions;
        public String shareUrl;
        public boolean isFavorite;
        /** Set by the app when it flattens categories into one list with sub-headers. */
        public int cat_header_id;
        public String cat_header_title;
    }

    public static class BeautyOffersResponse extends BaseResponseObj {
        public BeautyOffersData data;
    }

    public static class BeautyOffersData implements Serializable {
        public ArrayList<OfferItem> offerList;
    }

    public static class BeautyHotPickResponse extends BaseResponseObj {
        public BeautyHotPickData data;
    }

    public static class BeautyHotPickData implements Serializable {
        public ArrayList<BeautyHotPickItem> pickList;
    }

    public static class BeautyHotPickItem implements Serializable {
        public String shopId;
        public String shopName;
        public String name;
        public String imageUrl;
        public String shareUrl;
    }

    // ---- shops ----

    public static class ShopCategoryResponse extends BaseResponseObj {
        public ShopCategoryData data;
    }

    public static class ShopCategoryData implements Serializable {
        public ArrayList<ShopCategoryListItem> categoryList;
    }

    public static class ShopCategoryListItem implements Serializable {
        public String shopCategoryId;
        public String name;
        public String iconUrl;
    }

    public static class ShopListResponse extends BaseResponseObj {
        public ShopListData data;
    }

    public static class ShopListData implements Serializable {
        public ArrayList<ShopListItem> shopList;
    }

    public static class ShopListItem extends BaseObj {
        public String shopId;
        public String name;
        public String trackingName;
        public String imageUrl;
        public boolean isFavorite;
        public ShopPlace place;
        /** Set by the app when it flattens categories into one list with sub-headers. */
        public int cat_header_id;
        public String cat_header_title;
    }

    public static class FavouriteShopResponse extends BaseResponseObj {
        public FavouriteShopData data;
    }

    public static class FavouriteShopData implements Serializable {
        public ArrayList<FavouriteShopCategory> categoryList;
    }

    public static class FavouriteShopCategory implements Serializable {
        public String name;
        public ArrayList<ShopListItem> shopList;
    }

    public static class TagObj implements Serializable {
        public String shopTagId;
        public String name;
    }

    public static class ShopDetailResponse extends BaseResponseObj {
        public ShopDetail data;
    }

    public static class ShopDetail implements Serializable {
        public String shopId;
        public String name;
        public String description;
        public String openingHour;
        public String phone;
        public String shareUrl;
        public String trackingName;
        public boolean isFavorite;
        public ShopPlace place;
        public ArrayList<String> imageList = new ArrayList<>();
        public ArrayList<TagObj> tagList = new ArrayList<>();
        /** Other shops of the same category. */
        public ArrayList<ShopListItem> relatedShopList = new ArrayList<>();
    }

    // ---- movies ----

    public static class GetMovieResponse extends BaseResponseObj {
        public MovieData data;
    }

    public static class MovieData implements Serializable {
        public ArrayList<MovieListItem> movieList;
    }

    public static class MovieListItem implements Serializable {
        public FilmDetail film_detail;
    }

    public static class FilmDetail implements Serializable {
        public String id;
        public String title;
        /** HTML. */
        public String introduction;
        public String trailer;
        public String duration;
        public String level;
        public String image;
        public String image_mini;
        public String trackingName;
        public ArrayList<Cinema> cinema_list;
    }

    public static class Cinema implements Serializable {
        public String cinema_id;
        public String cinema_name;
        public ArrayList<FilmShow> film_show = new ArrayList<>();
    }

    public static class FilmShow implements Serializable {
        public String id;
        /** The booking page of this show; null when it is built from the ids. */
        public String ticket_link;
        /** "yyyy-MM-dd HH:mm". */
        public String show_time;
        public String cinema_name;

        /** The show's date and time in the app's language, then the cinema. */
        public CharSequence getFormattedDate(Context context) {
            String when = show_time == null ? "" : show_time;
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(show_time);
                when = isChinese(context)
                        ? new SimpleDateFormat("M\u6708d\u65e5 (EEE) HH:mm", Locale.CHINESE).format(d)
                        : new SimpleDateFormat("d MMM (EEE) HH:mm", Locale.ENGLISH).format(d);
            } catch (Exception e) {
                // shown as it came
            }
            return TextUtils.isEmpty(cinema_name) ? when : when + "  " + cinema_name;
        }
    }

    // ---- STEM lab ----

    public static class StemLabResponse extends BaseResponseObj {
        public StemLabData data;
    }

    public static class StemLabData implements Serializable {
        public String whatIsOCStemLab;
        public String openingHour;
        public String banner;
        public PlaceObj place;
        public ArrayList<StemLabActivity> stemLabActivityList;
        public ArrayList<StemLabActivity> stemLabActivityGeneralList;
    }

    public static class StemLabActivity implements Serializable {
        public String stemLabActivityId;
        public String name;
        public String imageUrl;
        public String trackingName;
        public String activityTime;
        public String ageMin;
        /** A whole number; "0" means no upper age. */
        public String ageMax;
        /** The next dates it runs, "yyyy-MM-dd". */
        public ArrayList<String> lastestActivityDate = new ArrayList<>();
    }

    public static class StemLabDetailResponse extends BaseResponseObj {
        public StemLabDetail data;
    }

    public static class StemLabDetail implements Serializable {
        public String name;
        public String activityDateDisplay;
        public String activityDurationMin;
        public String activityTime;
        public String howToJoin;
        public String websiteUrl;
        public String ageMin;
        public String ageMax;
        public String redemptionVenue;
        public String imageUrl;
        public PlaceObj place;
    }

    // ---- kids club ----

    public static class GetOCKidsResponse extends BaseResponseObj {
        public OCKidsData data;
    }

    public static class OCKidsData implements Serializable {
        public String banner;
        public String whatIsOlympianKids;
        public String howToJoin;
        public PlaceObj place;
    }

    public static class OCKidsGiftResponse extends BaseResponseObj {
        public OCKidsGiftData data;
    }

    public static class OCKidsGiftData implements Serializable {
        /** The kids club's own answer, passed through by the mall API. */
        public SinoOCKidsResponse giftList;
    }

    public static class SinoOCKidsResponse implements Serializable {
        /** 0 means OK here (the kids club's own convention). */
        public int status;
        public ArrayList<SinoIDGiftGroupObject> giftGroup;
    }

    /** Dates of the kids club come as "yyyy-MM-dd HH:mm:ss". */
    private static Date parseSinoDate(String s) {
        if (s == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean isChinese(Context c) {
        if (c == null) return false;
        Locale l = c.getResources().getConfiguration().locale;
        return l != null && "zh".equals(l.getLanguage());
    }

    /** "12 Mar 2025" in English, "2025年3月12日" in Chinese; null when the date is missing. */
    private static String formatSinoDate(Context c, String s) {
        Date d = parseSinoDate(s);
        if (d == null) return null;
        return isChinese(c)
                ? new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5", Locale.CHINESE).format(d)
                : new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(d);
    }

    public static class SinoIDGiftGroupObject implements Serializable {
        public static final int Group_Category_Event = 1;
        public static final int Group_Category_Gift = 2;

        public int category;
        public String thumbnail;
        public String nameEn;
        public String nameTc;
        public String nameSc;
        public String publishStartDate;
        public String publishEndDate;
        public ArrayList<SinoIDGiftDetailObject> giftDetail;

        /** Worked out by the app from giftDetail. */
        public boolean isAllOutOfStock;
        public int point;
        public boolean isMiniumPoint;
        public int total_quantity;

        public String getName() {
            return Utility.Companion.getCorrectString(nameEn, nameTc, nameSc);
        }

        /** True when now lies in the publish window; a missing end leaves it open. */
        public boolean isWithinPublishTime() {
            Date now = new Date();
            Date start = parseSinoDate(publishStartDate);
            Date end = parseSinoDate(publishEndDate);
            if (start != null && now.before(start)) return false;
            return end == null || !now.after(end);
        }

        /** Drops the gifts whose redeem period is over or has no valid end date. */
        public void removeInvalidDateGifts() {
            if (giftDetail == null) return;
            Date now = new Date();
            Iterator<SinoIDGiftDetailObject> it = giftDetail.iterator();
            while (it.hasNext()) {
                Date end = parseSinoDate(it.next().redeemEndDate);
                if (end == null || now.after(end)) it.remove();
            }
        }
    }

    public static class SinoIDGiftDetailObject implements Serializable {
        public int category;
        public String nameEn;
        public String nameTc;
        public String nameSc;
        public String descriptionEn;
        public String descriptionTc;
        public String descriptionSc;
        /** The picture's URL. */
        public String images;
        public String thumbnail;
        public int quantity;
        public int point;
        /** "all", "mobile" or another channel. */
        public String submitType;
        /** The kids club app's link, "Intent://<path>#Intent;schema=<scheme>;...". */
        public String schemaAos;
        public String redeemStartDate;
        public String redeemEndDate;

        public String getName() {
            return Utility.Companion.getCorrectString(nameEn, nameTc, nameSc);
        }

        public String getDescription() {
            return Utility.Companion.getCorrectString(descriptionEn, descriptionTc, descriptionSc);
        }

        public String getFormattedRedeemStartDate(Context c) {
            return formatSinoDate(c, redeemStartDate);
        }

        public String getFormattedRedeemEndDate(Context c) {
            return formatSinoDate(c, redeemEndDate);
        }
    }

    // ---- parking ----

    public static class CarPlateResponseData implements Serializable {
        public String carPlate;
        /** The space number, e.g. "105", with floor "B2"; empty until the car is found parked. */
        public String carSpace;
        public String floor;

        public CarPlateResponseData() {
        }
    }

    public static class ParkingGetCarPlateResponse extends BaseResponseObj {
        public CarPlateResponseData data;
    }

    public static class ParkingSetCarPlateResponse extends BaseResponseObj {
    }

    public static class ParkingRemoveCarPlateResponse extends BaseResponseObj {
    }

    public static class CarparkVacancyResponse extends BaseResponseObj {
        public CarparkVacancyData data;
    }

    public static class CarparkVacancyData implements Serializable {
        public ArrayList<CarparkVacancySlot> vacancyList;
    }

    public static class CarparkVacancySlot implements Serializable {
        public String siteId;
        public String numberOfHourlyVehicles;
    }

    /** parking/hourlyRate: the car-park map and the rates shown on its pins. */
    public static class CarVacancyResponse extends BaseResponseObj {
        public CarVacancyData data;
    }

    public static class CarVacancyData implements Serializable {
        public String mapImage;
        public float oc1CarParkXAxis;
        public float oc1CarParkYAxis;
        public float oc2CarParkXAxis;
        public float oc2CarParkYAxis;
        public String oc1HourlyRate;
        public String oc2HourlyRate;
        public String oc2CarParkPopup;
        public String hourlyRate1;
        public String hourlyRate2;
        public String hourlyRate3;
    }

    public static class ParkingOfferResponse extends BaseResponseObj {
        public ParkingOfferData data;
    }

    public static class ParkingOfferData implements Serializable {
        public ArrayList<ParkingOfferItem> parkingOfferList;
    }

    public static class ParkingOfferItem implements Serializable {
        public String parkingOfferId;
        public String name;
        public String imageUrl;
        public String trackingName;
    }

    public static class ParkingOfferDetailResponse extends BaseResponseObj {
        public ParkingOfferDetail data;
    }

    public static class ParkingOfferDetail implements Serializable {
        public String name;
        public String imageUrl;
        /** HTML. */
        public String offerDetail;
        public String termsNConditions;
    }

    public static class ParkingMyCarResponse extends BaseResponseObj {
        public ParkingMyCarData data;
    }

    public static class ParkingMyCarData implements Serializable {
        public ArrayList<ParkingMyCarDataItem> transactionList;
    }

    public static class ParkingMyCarDataItem implements Serializable {
        /** "yyyy-MM-dd HH:mm:ss". */
        public String inDatetime;
        /** Time parked so far, as the server counted it when it answered. */
        public ParkingDuration duration;
    }

    public static class ParkingDuration implements Serializable {
        public int hour;
        public int minute;
        public int second;

        /** "01:05:09". */
        public String getDurationDisplay() {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
        }

        /** One second more, carried into the minutes and hours. */
        public void increaseBy1S() {
            second++;
            if (second >= 60) {
                second = 0;
                minute++;
                if (minute >= 60) {
                    minute = 0;
                    hour++;
                }
            }
        }
    }

    public static class ParkingQRCodeResponse extends BaseResponseObj {
        public ParkingQRCodeData data;
    }

    public static class ParkingQRCodeData implements Serializable {
        /** The spot the scanned code names (one object, despite the key). */
        public ParkingQRCodeItem shopList;
    }

    public static class ParkingQRCodeItem implements Serializable {
        /** The POI uuid of the nearest exit, for directions. */
        public String exitId;
        public String imageUrl;
        public String name;
    }

    // ---- transport ----

    public static class TransportMTRResponse extends BaseResponseObj {
        public TransportMTRData data;
    }

    public static class TransportMTRData implements Serializable {
        public String mapImage;
    }

    public static class TransportCrossBorderResponse extends BaseResponseObj {
        public TransportCrossBorderData data;
    }

    public static class TransportCrossBorderData implements Serializable {
        public ArrayList<String> mapImage;
    }

    public static class TransportTaxiResponse extends BaseResponseObj {
        public TransportTaxiData data;
    }

    public static class TransportTaxiData implements Serializable {
        public ArrayList<TransportTaxiObj> cameraList;
    }

    public static class TransportTaxiObj implements Serializable {
        public String name;
        public String description;
        /** The camera's latest picture, Base64. */
        public String imageData;
    }

    // ---- rewards partner ----

    /** The rewards partner's member-info answer (no status envelope). */
    public static class SPlusMemberInfo implements Serializable {
        public String userId;
        public String displayName;
        public String userQRCode;
        public PointInfo pointInfo;
    }

    public static class PointInfo implements Serializable {
        public int totalValidPoint;
        public ArrayList<PointBucket> buckets;
    }

    public static class PointBucket implements Serializable {
        /** "yyyyMMdd HH:mm:ss". */
        public String expirationDate;
    }
}
