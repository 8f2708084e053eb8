/*
 * Holds one shared wrapper around Firebase Analytics, plus string constants for event, section and
 * button names. Callers reach the single object through the companion and call init with a Context
 * before logging. Each log call builds a Bundle with one string parameter and passes it to
 * FirebaseAnalytics.logEvent. Until init has run, the analytics reference stays null and every log
 * call does nothing.
 */
package com.oblalio.android

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsHelper {
    companion object {
        /**
         * The property's default JVM getter would be getInstance(), which would clash with the
         * explicit getInstance() below, so the getter is renamed to lazyInstance.
         */
        @get:JvmName("lazyInstance")
        val instance: FirebaseAnalyticsHelper by lazy { Holder.INSTANCE }
        /**
         * Returns the same object as instance, giving Java callers the familiar getInstance()
         * call.
         */
        fun getInstance() = instance
        ///<summary>The Event Name </summary>
        val EVENT_Section_Selected: String = "Sections_Selected"
        // Promotion
        val EVENT_Promotion_View: String = "Promotion_View_Promotion"
        val EVENT_Promotion_Detail_Page: String = "Promotion_Details_Page"
        val EVENT_Promotion_Shop_Offers: String = "Promotion_View_Shop_Offers"
        // OCKids
        val EVENT_OCKIDS_Landing: String = "OC_Kids_Landing"
        val EVENT_OCKIDS_Activities: String = "OC_Kids_View_Activities"
        val EVENT_OCKIDS_Activity_Detail_Page: String = "OC_Kids_Activities_Details_Page"
        val EVENT_OCKIDS_Gift_Redemption: String = "OC_Kids_View_Gift_Redemption"
        val EVENT_OCKIDS_Gift_Detail_Page: String = "OC_Kids_Gift_Details_Page"
        // oc stem lab
        val EVENT_OCSTEM_Location: String = "OC_STEM_LAB_Location_Button"
        val EVENT_OCSTEM_Events: String = "OC_STEM_LAB_View_Events"
        val EVENT_OCSTEM_Details: String = "OC_STEM_LAB_Details"
        //Shop
        val EVENT_Shopping_Shops: String = "Shopping_View_Shop"
        // Movie
        val EVENT_Movie: String = "Movie_View_Movie"
        val EVENT_Movie_Details: String = "Movie_Movie_Details"
        //Mall navi
        val EVENT_Mall_Nav_Get_Direction: String = "Mall_Nav_Get_Direction_And_Search"
        //Parking special offers
        val EVENT_Parking_Offers: String = "Parking_Offers"
        val EVENT_Parking_My_Car: String = "Parking_My_Car"
        // Services And Facilities
        val EVENT_Services_And_Faci: String = "Services_And_Facilities"
        ///<summary>SECTION NAME</summary>
        val SECTION_Promotions: String = "Promotions"
        /**
         * These are plain vals, not const, so Java code reads them through Companion getter
         * methods rather than as static fields.
         */
        val SECTION_WhatsHot: String = "What's hot"
        val SECTION_STEM_Lab: String = "STEM Lab"
        val SECTION_OCKids: String = "OC Kids"
        val SECTION_OCKids_Info: String = "What's OC Kids"
        val SECTION_OCKids_Activity: String = "OC Kids Activity"
        val SECTION_OCKids_Gift: String = "OC Kids Gift Redemption"
        val SECTION_Car_Vacancy: String = "Car Park Vacancy"
        val SECTION_Movies: String = "Movies"
        val SECTION_Search: String = "Search"
        val SECTION_Favourite: String = "My favourite"
        val SECTION_Menu: String = "Menu"
        val SECTION_Home: String = "Home"
        val SECTION_Shop: String = "Shop"
        val SECTION_Dining: String = "Dining"
        val SECTION_Mall_Navi: String = "Mall Navigation"
        val SECTION_Parking: String = "Parking"
        val SECTION_Transportation: String = "Transportation"
        val SECTION_Service: String = "Service & Facilities"
        val SECTION_About: String = "About OC"
        val SECTION_Settings: String = "Settings"
        val SECTION_Happenings: String = "Happenings"
        val SECTION_Shop_Offers: String = "Shop offers"
        val SECTION_MTR: String = "MTR"
        val SECTION_Bus: String = "Bus"
        val SECTION_Minibus: String = "Minibus"
        val SECTION_Taxi: String = "Taxi"
        val SECTION_CrossBorderBus: String = "Cross Border Bus"
        val SECTION_Rewards: String = "Rewards"
        val SECTION_Beauty: String = "Beauty"
        // Parking
        val SECTION_Parking_Info: String = "Parking Info"
        val SECTION_Parking_Offers: String = "Parking Offers"
        val SECTION_MyCar: String = "My Car"
        ///<summary>BUTTON NAME</summary>
        val BUTTON_Share: String = "Share button"
        val BUTTON_Download: String = "Download button"
        val BUTTON_Calendar: String = "Calendar button"
        val BUTTON_Favourite: String = "Add to Favourite button"
        val BUTTON_More_Detail: String = "More Detail button"
        val BUTTON_Location: String = "Location button"
        val BUTTON_BuyTicket: String = "Buy Ticket button"
        val BUTTON_Play: String = "Play button"
        val BUTTON_GetDirection: String = "Get Direction button"
        val BUTTON_MallNavi_SearchBar: String = "Search bar"
        val BUTTON_Confirm: String = "Confirm button"
        //CarPark
        val BUTTON_Car_ScanLocation: String = "Scan Your Location button"
    }

    /**
     * Holder is initialised on its first access, which only happens inside the lazy block, so
     * exactly one FirebaseAnalyticsHelper is ever built.
     */
    private object Holder {
        val INSTANCE = FirebaseAnalyticsHelper()
    }

    /**
     * Stays null until init is called, and each logging method checks it with a safe call.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Calling this again just reassigns the field. FirebaseAnalytics.getInstance hands back the
     * app-wide analytics object whatever Context is passed.
     */
    fun init(context: Context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Always logs under the fixed event name "Sections_Selected". For example,
     * logSectionSelected(SECTION_Movies) sends that event with Section = "Movies".
     */
    fun logSectionSelected(paramValue: String) {
        val bundle = Bundle()
        bundle.putString("Section", paramValue)
        // If init has not been called, the event is dropped silently, with no exception and no
        // queueing.
        mFirebaseAnalytics?.logEvent(EVENT_Section_Selected, bundle)
    }

    /**
     * The caller picks the event name, and the value always goes under the key "Click". For
     * example, logClickEvent(EVENT_Movie_Details, BUTTON_BuyTicket) logs "Movie_Movie_Details"
     * with Click = "Buy Ticket button".
     */
    fun logClickEvent(eventName: String, paramValue: String) {
        val bundle = Bundle()
        bundle.putString("Click", paramValue)
        mFirebaseAnalytics?.logEvent(eventName, bundle)
    }
}
