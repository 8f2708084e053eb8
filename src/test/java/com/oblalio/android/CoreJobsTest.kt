/*
 * Robolectric tests of the app's core jobs: startup configuration, splash registration, the home
 * screen and its ad, the favourites panel, push handling, the shared header, menu and bottom tabs,
 * search, settings, and the web and media screens. Before each test CoreTestBase starts and resets
 * TestMall, sets the API language to English and resets the static flags MainActivity.crazyAdShown
 * and BaseActivity.tabSelected, which outlive single activities; after each test it settles
 * TestMall. Tests build screens with open, read the intents they start with next, and use post to
 * write server state directly.
 */
package com.oblalio.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.VideoView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.google.firebase.messaging.RemoteMessage
import com.oblalio.android.activity.*
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.firebase.MyFirebaseMessagingService
import com.oblalio.android.mallNavi.MallNavigationDataManager
import com.oblalio.android.widget.ViewPagerImageViewerActivity
import com.oblalio.android.widget.imageviewer.ImageViewTouch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the core tests share: the app, the stand-in's address, and small ways to look at screens. */
abstract class CoreTestBase {
    /**
     * A getter, so every access returns the application Robolectric built for the current test.
     */
    protected val ctx: AppApplication get() = RuntimeEnvironment.getApplication() as AppApplication
    /**
     * The base URL returned by TestMall.start; tests build expected URLs by appending paths to it,
     * such as webview/en/tnc.
     */
    protected lateinit var domain: String

    /**
     * The server is started before it is reset. The language is set to "en" so that the API paths
     * and the URLs tests build match what screens request.
     */
    @Before
    fun startMall() {
        domain = TestMall.start()
        TestMall.reset()
        AppConstants.updateCurrentApiLanguage("en")
        // Marking the ad as shown keeps MainActivity from starting CrazyAdActivity, whose intent
        // would be read by the home tests' next() checks; A4 clears the flag to test the ad.
        MainActivity.crazyAdShown = true
        // Every test starts with no bottom tab selected, because A9 leaves the static set to SHOP.
        BaseActivity.tabSelected = BaseActivity.TABSELECTED.NONE
    }

    /**
     * Runs TestMall.settle after every test; A13 also calls it directly to let a pending answer
     * arrive after its screen is gone.
     */
    @After
    fun settle() = TestMall.settle()

    /**
     * setup drives the activity through create, start and resume. The default intent is an
     * explicit one with no extras.
     */
    protected fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(ctx, cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, for delayed posts and
     * animations; with 0 it runs only what is already due.
     */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Only the RecyclerView's attached children are returned, so the counts tests compare are of
     * laid-out rows.
     */
    protected fun Activity.rows(id: Int): List<View> = findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The next activity this one started, skipping none. */
    protected fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
    /**
     * nextStartedActivity removes the intent it returns, so calls in a row walk the started
     * intents in order and each is read once.
     */
    protected fun Intent.cls() = component?.className

    /**
     * Expects a FragmentActivity whose fl_content fragment has a view holding webview; the !!
     * throws if the fragment or its view is missing.
     */
    protected fun Activity.web(): WebView =
            (this as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fl_content)!!.view!!.findViewById(R.id.webview)

    /** A form POST to the stand-in for this device, as another screen of the app would send it. */
    protected fun post(path: String, form: String) {
        // The path uses the English API. The device's UDID is put first as uuid, so the server
        // records the change under this device.
        val c = URL("${domain}api/en/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write("uuid=${PreferenceUtils.getUDID(ctx)}&$form".toByteArray()) }
        // Reading the response makes the request finish before post returns, so the next step sees
        // the change.
        c.inputStream.use { it.readBytes() }
    }

    protected fun main(intent: Intent = Intent(ctx, MainActivity::class.java)) = open(MainActivity::class.java, intent)

    /**
     * Every notification posted through the NotificationManager shadow, on any channel.
     */
    protected fun notices(): List<Notification> = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
}

/**
 * NATIVE graphics mode makes Robolectric use the real graphics library instead of stubbed drawing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreJobsTest : CoreTestBase() {

    /**
     * Opens no screen: the application start Robolectric runs before the test must already have
     * filled Configure, persisted "en" and created both channels. It must also have started the
     * map data load, which finishes asynchronously with two buildings.
     */
    @Test
    fun A1_appStartSetsUpConfigurationChannelsAndMapData() {
        assertEquals("1.0", Configure.APP_VERSION)
        assertEquals(ctx.getString(R.string.app_name), Configure.APP_NAME)
        assertTrue(Configure.SCREEN_WIDTH > 0)
        assertEquals("en", LocaleHelper.getPersistedLanguage(ctx, null))
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertEquals(ctx.getString(R.string.notification_channel_general), nm.getNotificationChannel("general_notification_channel_id").name)
        assertEquals(ctx.getString(R.string.notification_channel_parking), nm.getNotificationChannel("car_park_beacon_notification_channel_id").name)
        TestMall.waitFor { MallNavigationDataManager.getInstance().buildingDetailList.size == 2 }
    }

    /**
     * The push switch is turned off first, so the test can see the registration answer turn it
     * back on. waitFor polls because the splash starts MainActivity only after its request has
     * come back.
     */
    @Test
    fun A2_splashRegistersDeviceAndOpensHome() {
        PreferenceUtils.setReceiveCarPlatePush(ctx, false)
        val splash = open(SplashActivity::class.java)
        var next: Intent? = null
        TestMall.waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.cls())
        assertTrue(splash.isFinishing)
        // the server's answer is stored: the push switch is on for a new device
        assertTrue(PreferenceUtils.getReceiveCarPlatePush(ctx))
    }

    @Test
    fun A3_homeLandingShowsApiDataAndEachTileOpensItsScreen() {
        val main = main()
        // The wait covers three separate loads: hot shops, movies and the parking quota, which
        // shows "--" until loaded. So every check after it reads loaded data.
        TestMall.waitFor { main.rows(R.id.recyclerview_hot).size == 3 && main.rows(R.id.recyclerview_movie).size == 2 && main.text(R.id.tv_parking_oc1_quota) != "--" }
        val vp = main.findViewById<ViewPager>(R.id.vp_landing)
        assertEquals(2, vp.adapter!!.count)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.icon_indicator).visibility)
        assertEquals(listOf("Maple Tea House", "Blue Pebble Shoes", "Little Sprout Toys"), main.rows(R.id.recyclerview_hot).map { it.text(R.id.tv_landing_hotshop_name) })
        assertEquals(listOf("Phase 1 Car Park", "118", "Phase 2 Car Park", "79"),
                listOf(R.id.tv_oc1_parking_label, R.id.tv_parking_oc1_quota, R.id.tv_oc2_parking_label, R.id.tv_parking_oc2_quota).map { main.text(it) })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_landing_banner).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_landing_beauty_banner).visibility)

        (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.tag == 12 }.performClick()
        main.next().let { assertEquals(PromotionDetailActivity::class.java.name, it.cls()); assertEquals("12", it.getStringExtra("bundle_promo_ID")) }
        main.rows(R.id.recyclerview_hot)[1].findViewById<View>(R.id.rl_item_container).performClick()
        main.next().let { assertEquals(ShopDetailActivity::class.java.name, it.cls()); assertEquals("S002", it.getStringExtra("bundle_shop_ID")) }
        main.rows(R.id.recyclerview_movie)[0].performClick()
        main.next().let {
            assertEquals(MovieDetailActivity::class.java.name, it.cls())
            // The movie intent carries the whole serialized list item, not just an id.
            assertEquals("F1", (it.getSerializableExtra("MovieListItem") as ApiResponseObject.MovieListItem).film_detail.id)
        }
        main.click(R.id.ll_landing_parking)
        main.next().let { assertEquals(ParkingActivity::class.java.name, it.cls()); assertTrue(it.getBooleanExtra("parking", false)) }
        main.click(R.id.iv_landing_banner)
        // The banner hands the in-app browser a URL built from the domain and the current API
        // language.
        assertEquals(domain + "webview/en/campaign", main.next().getStringExtra("bundle_web_url"))
    }

    @Test
    fun A4_crazyAdShowsOncePerProcessPagesTapThroughAndClose() {
        // Clearing the flag lets this MainActivity start the ad; the second MainActivity below
        // finds it set again and starts none.
        MainActivity.crazyAdShown = false
        val main = main()
        var adIntent: Intent? = null
        // MainActivity may start other screens too, so only an intent for CrazyAdActivity ends the
        // wait.
        TestMall.waitFor { adIntent = shadowOf(main).nextStartedActivity?.takeIf { it.cls() == CrazyAdActivity::class.java.name }; adIntent != null }
        val ad = open(CrazyAdActivity::class.java, adIntent!!)
        val vp = ad.findViewById<ViewPager>(R.id.vp_crazy_ad)
        assertEquals(2, vp.adapter!!.count)
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.icon_indicator_crazy_ad).visibility)

        // The first ad page is found by its tag_int of 0, since pager children need not be in page
        // order.
        val page = (0 until vp.childCount).map { vp.getChildAt(it).findViewById<ImageViewTouch>(R.id.iv_crazy_ad) }.first { it.getTag(R.id.tag_int) == 0 }
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart form one tap; idle(500) then lets any
        // delayed tap handling run so the browser intent exists.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
        idle(500)
        ad.next().let { assertEquals(InAppBrowserActivity::class.java.name, it.cls()); assertEquals(domain + "webview/en/promotion/11", it.getStringExtra("bundle_web_url")) }
        ad.click(R.id.iv_ad_close)
        assertTrue(ad.isFinishing)

        val again = main()
        idle(1000)
        // The sequence reads started intents until none is left, and none of them may be the ad.
        assertNull(generateSequence { shadowOf(again).nextStartedActivity }.firstOrNull { it.cls() == CrazyAdActivity::class.java.name })
    }

    @Test
    fun A5_favouritesPanelListsUnfavouritesAndOpensShop() {
        // Two shops and one offer are favourited on the server before the home screen loads.
        post("shop/favorite", "shopId=S001&setFavorite=set")
        post("shop/favorite", "shopId=S002&setFavorite=set")
        post("offer/favorite", "shopOfferId=501&setFavorite=set")
        val main = main()
        main.click(R.id.iv_header_favourite)
        // Lets the delayed work started by the header click run before the panel's visibility is
        // read.
        idle(600)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_favourite).visibility)
        val spinner = main.findViewById<View>(R.id.fl_landing_favourite).findViewById<View>(R.id.pb)
        // The panel's spinner must also be gone, so the rows read are the finished list.
        TestMall.waitFor { main.rows(R.id.rv_landing_favourite).size == 2 && spinner.visibility == View.GONE }
        val first = main.rows(R.id.rv_landing_favourite)[0]
        // The first row pairs a category subheader with the shop name.
        assertEquals(listOf("Fashion & Sports", "Blue Pebble Shoes"), listOf(first.text(R.id.tv_favourite_item_subheader), first.text(R.id.tv_shop_name)))
        first.findViewById<View>(R.id.iv_shop_item_favourite).performClick()
        // The unset is checked on the server itself, by reading its favourite shop list until S002
        // is gone.
        TestMall.waitFor { !URL("${domain}api/en/favorite/shop?uuid=").readText().contains("S002") }

        main.click(R.id.iv_header_favourite)      // hide, then show again: the list reloads
        idle(600)
        main.click(R.id.iv_header_favourite)
        TestMall.waitFor { main.rows(R.id.rv_landing_favourite).size == 1 }
        val left = main.rows(R.id.rv_landing_favourite)[0]
        assertEquals("Maple Tea House", left.text(R.id.tv_shop_name))
        left.findViewById<View>(R.id.ll_favourite_shop_item_container).performClick()
        main.next().let { assertEquals(ShopDetailActivity::class.java.name, it.cls()); assertEquals("S001", it.getStringExtra("bundle_shop_ID")) }

        // The offers tab reuses the same RecyclerView, so the wait is for a row whose layout has
        // an offer title, which shop rows lack.
        main.click(R.id.tv_favourite_offers)
        TestMall.waitFor { main.rows(R.id.rv_landing_favourite).firstOrNull()?.findViewById<TextView>(R.id.tv_offer_item_title) != null }
        assertEquals("Second pot of tea free", main.rows(R.id.rv_landing_favourite)[0].text(R.id.tv_offer_item_title))
    }

    @Test
    fun A6_newPushTokenIsStoredAndRegistered() {
        // The flag is cleared first, so the test can show that onNewToken sets it.
        PreferenceUtils.setNeedUpdatePushToken(ctx, false)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).get().onNewToken("token-A6")
        assertEquals("token-A6", PreferenceUtils.getPushToken(ctx))
        assertTrue(PreferenceUtils.getNeedUpdatePushToken(ctx))
        // The flag clears again once the token registration request succeeds, which waitFor waits
        // for.
        TestMall.waitFor { !PreferenceUtils.getNeedUpdatePushToken(ctx) }
    }

    @Test
    fun A7_pushMessagesBecomeNotifications() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).get()
        // A message with only a Notice becomes a general-channel notification whose tap reopens
        // SplashActivity.
        service.onMessageReceived(RemoteMessage.Builder("mall@fcm").addData("Notice", "Lantern night tonight").build())
        val general = notices().single { it.channelId == "general_notification_channel_id" }
        assertEquals("Lantern night tonight", general.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(SplashActivity::class.java.name, shadowOf(general.contentIntent).savedIntent.cls())

        // The status is static, so it is set to INIT here to make the change to ARRIVE visible.
        ParkingHelper.sdkStatus = PARKING_SDK_STATUS.INIT
        // Adding redirectId turns the message into a parking notice: the SDK status moves to
        // ARRIVE, and the notice goes on the parking channel and reopens MainActivity with the
        // parking-SDK flag.
        service.onMessageReceived(RemoteMessage.Builder("mall@fcm").addData("redirectId", "99").addData("Notice", "Welcome to the car park").build())
        assertEquals(PARKING_SDK_STATUS.ARRIVE, ParkingHelper.sdkStatus)
        val park = notices().single { it.channelId == "car_park_beacon_notification_channel_id" }
        val intent = shadowOf(park.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.cls())
        assertTrue(intent.getBooleanExtra("bundle_show_parking_sdk", false))
        // An identity check: the parking notice is the one posted under id 1.
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1) === park)
    }

    @Test
    fun A8_homeDeepLinksShowFavouritesReminderAndParkingSdk() {
        // Each of three intent extras on MainActivity leads somewhere else: the favourites panel
        // with its overlay, a ParkingActivity carrying the reminder flag, or the parking SDK
        // screen.
        val fav = main(Intent(ctx, MainActivity::class.java).putExtra("bundle_show_favourite", true))
        idle(1000)
        assertEquals(View.VISIBLE, fav.findViewById<View>(R.id.view_favourite).visibility)
        assertEquals(View.VISIBLE, fav.findViewById<View>(R.id.iv_overlay).visibility)

        val reminder = main(Intent(ctx, MainActivity::class.java).putExtra("parking_hour_reminder", true))
        val toParking = generateSequence { shadowOf(reminder).nextStartedActivity }.first { it.cls() == ParkingActivity::class.java.name }
        assertTrue(toParking.getBooleanExtra("parking_hour_reminder", false))

        // Parking state is reset with Bluetooth on before the SDK link. Afterwards the SDK screen
        // is among the started intents and the status is USING.
        resetParking(bluetoothOn = true)
        val sdk = main(Intent(ctx, MainActivity::class.java).putExtra("bundle_show_parking_sdk", true))
        assertTrue(generateSequence { shadowOf(sdk).nextStartedActivity }.any { it.cls() == ParkingSDKActivity::class.java.name })
        assertEquals(PARKING_SDK_STATUS.USING, ParkingHelper.sdkStatus)
    }

    @Test
    fun A9_shellTitleSearchMenuTabsAndBack() {
        val settings = open(SettingActivity::class.java)
        assertEquals("Settings", settings.text(R.id.tv_header_title))
        settings.click(R.id.iv_header_search)
        assertEquals(SearchActivity::class.java.name, settings.next().cls())
        settings.click(R.id.iv_header_menu)
        // The drawer slides through scroll computations, so twenty 50 ms looper steps, one second
        // in all, each followed by computeScroll, bring it fully open.
        repeat(20) { idle(50); settings.findViewById<DrawerLayout>(R.id.drawer).computeScroll() }
        assertTrue(settings.findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.RIGHT))

        // Maps each menu entry and bottom-tab view to the activity its click must start.
        // linkedMapOf keeps this order, and btn_bottom_tab_shop is the last entry whose click
        // leaves tabSelected set, so the check after the loop expects SHOP.
        val targets = linkedMapOf(
                R.id.tv_menu_home to MainActivity::class.java, R.id.tv_menu_reward to SPlusActivity::class.java,
                R.id.tv_menu_promotion to PromotionActivity::class.java, R.id.tv_menu_kids to OCKidsActivity::class.java,
                R.id.tv_menu_stem_lab to StemLabActivity::class.java, R.id.tv_menu_shop to ShopDirectoryActivity::class.java,
                R.id.tv_menu_dine to ShopDirectoryActivity::class.java, R.id.tv_menu_movie to MovieListActivity::class.java,
                R.id.tv_menu_mall_navigation to MallNaviLandingMapActivity::class.java, R.id.tv_menu_parking to ParkingActivity::class.java,
                R.id.tv_menu_transportation to TransportationActivity::class.java, R.id.tv_menu_service to ServiceAndFacilityActivity::class.java,
                R.id.tv_menu_about_us to AboutUsActivity::class.java, R.id.tv_menu_favourite to MainActivity::class.java,
                R.id.tv_menu_settings to SettingActivity::class.java, R.id.tv_menu_beauty to BeautyActivity::class.java,
                R.id.btn_bottom_tab_home to MainActivity::class.java, R.id.btn_bottom_tab_navigation to MallNaviLandingMapActivity::class.java,
                R.id.btn_bottom_tab_dine to ShopDirectoryActivity::class.java, R.id.btn_bottom_tab_shop to ShopDirectoryActivity::class.java,
                R.id.iv_btm_splus to SPlusActivity::class.java)
        for ((id, cls) in targets) {
            // A fresh host screen is opened for each click, so only the static tabSelected carries
            // over between entries.
            val host = open(InAppBrowserActivity::class.java)
            host.click(id)
            val next = host.next()
            // The resource entry name is the failure message, naming the view whose target was
            // wrong.
            assertEquals(ctx.resources.getResourceEntryName(id), cls.name, next.cls())
            if (id == R.id.tv_menu_dine || id == R.id.btn_bottom_tab_dine) assertTrue(next.getBooleanExtra("bundle_shop_dir_show_dine", false))
            if (id == R.id.tv_menu_favourite) assertTrue(next.getBooleanExtra("bundle_show_favourite", false))
        }
        assertEquals(BaseActivity.TABSELECTED.SHOP, BaseActivity.tabSelected)
        // A screen built later reads the static tabSelected and marks the shop tab selected.
        assertTrue(open(SettingActivity::class.java).findViewById<View>(R.id.btn_bottom_tab_shop).isSelected)

        val root = open(AboutUsActivity::class.java)
        // Back on AboutUs starts MainActivity and finishes the screen.
        root.onBackPressed()
        assertEquals(MainActivity::class.java.name, root.next().cls())
        assertTrue(root.isFinishing)
    }

    @Test
    fun A10_searchFindsShopsAndFacilitiesAndOpensThem() {
        // Facility results come from the map data, so search waits until that data is ready. "oo"
        // then matches two shops and one facility, with the shops listed first.
        TestMall.waitFor { MallNavigationDataManager.getInstance().isDataReady }
        val search = open(SearchActivity::class.java)
        search.findViewById<EditText>(R.id.et_search).setText("oo")
        TestMall.waitFor { search.rows(R.id.recyclerview_search).size == 3 }
        val rows = search.rows(R.id.recyclerview_search)
        assertEquals(listOf("Paper Lantern Books", "Harbour Noodle Bar"), rows.take(2).map { it.text(R.id.tv_shop_name) })
        assertTrue(rows[2].text(R.id.tv_shop_name).contains("Baby Care Room"))

        rows[0].findViewById<View>(R.id.ll_item_container).performClick()
        search.next().let { assertEquals(ShopDetailActivity::class.java.name, it.cls()); assertEquals("S003", it.getStringExtra("bundle_shop_ID")) }
        rows[1].findViewById<View>(R.id.iv_search_result_item_pin).performClick()
        // The pin on a shop row opens the map aimed at "shop-" plus the shop id. Facility rows use
        // ids starting with FA_, whether the row or its pin is clicked.
        search.next().let { assertEquals(MallNaviLandingMapActivity::class.java.name, it.cls()); assertEquals("shop-S004", it.getStringExtra("bundle_navi_to_uuid")) }
        rows[2].findViewById<View>(R.id.ll_item_container).performClick()
        search.next().let { assertEquals(MallNaviLandingMapActivity::class.java.name, it.cls()); assertTrue(it.getStringExtra("bundle_navi_to_uuid")!!.startsWith("FA_")) }
        assertTrue(rows[2].findViewById<View>(R.id.iv_search_result_item_pin).performClick())
        search.next().let { assertEquals(MallNaviLandingMapActivity::class.java.name, it.cls()); assertTrue(it.getStringExtra("bundle_navi_to_uuid")!!.startsWith("FA_")) }
        search.click(R.id.btn_search_cancel)
        assertTrue(search.isFinishing)
    }

    @Test
    fun A11_settingsLanguageChangesUiAndApiLanguage() {
        // A controller is kept so the same activity's views can be read after the language switch.
        // The finally resets the JVM default locale, which the switch may have changed and which
        // outlives the test.
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        assertTrue(controller.get().findViewById<TextView>(R.id.btn_setting_eng).typeface.isBold)
        controller.get().click(R.id.btn_setting_tc)
        idle()
        try {
            assertEquals("tc", LocaleHelper.getPersistedLanguage(ctx, null))
            assertEquals("tc", AppConstants.getCurrAPILanguage())
            assertEquals("設定", controller.get().text(R.id.tv_header_title))
            assertEquals("條款及細則", controller.get().text(R.id.tv_setting_tnc))
            assertTrue(controller.get().findViewById<TextView>(R.id.btn_setting_tc).typeface.isBold)
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US)
        }
    }

    @Test
    fun A12_settingsOpensTermsPrivacyAndDisclaimerPages() {
        val settings = open(SettingActivity::class.java)
        val urls = listOf(R.id.tv_setting_tnc, R.id.tv_setting_pic, R.id.tv_setting_disclaimer).map {
            settings.click(it)
            settings.next().also { i -> assertEquals(InAppBrowserActivity::class.java.name, i.cls()) }.getStringExtra("bundle_web_url")
        }
        // All three links open the in-app browser; the disclaimer follows a different path pattern
        // from the terms and privacy pages.
        assertEquals(listOf(domain + "webview/en/tnc", domain + "webview/en/privacyPolicy", domain + "en/html/popup/disclaimer.aspx"), urls)
    }

    @Test
    fun A13_carPlatePushSwitchIsStoredWhenServerAgrees() {
        val settings = open(SettingActivity::class.java)
        val sw = settings.findViewById<Switch>(R.id.sw_receive_car_notification)
        assertTrue(sw.isChecked)
        sw.performClick()
        // Turning the switch off is stored only after the server answers, which waitFor waits for.
        TestMall.waitFor { !PreferenceUtils.getReceiveCarPlatePush(ctx) }
        assertFalse(sw.isChecked)
        // the server keeps it too: the next registration answers with the switch off
        PreferenceUtils.setReceiveCarPlatePush(ctx, true)
        // The local value is set back to true, and the next registration answer overwrites it with
        // the server's off state.
        val splash = open(SplashActivity::class.java)
        TestMall.waitFor { shadowOf(splash).nextStartedActivity != null }
        assertFalse(PreferenceUtils.getReceiveCarPlatePush(ctx))
        // leaving the screen before the answer: nothing is stored and nothing crashes
        val left = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // This screen opens with the switch off, so the click turns it on. The screen is destroyed
        // before the answer arrives, and after settle the stored value is still false.
        left.get().findViewById<Switch>(R.id.sw_receive_car_notification).performClick()
        left.pause().stop().destroy()
        TestMall.settle()
        assertFalse(PreferenceUtils.getReceiveCarPlatePush(ctx))
    }

    @Test
    fun A14_A15_aboutUsAndServicesPages() {
        // Both pages load their web view with a URL built from the domain, the webview path and
        // the API language.
        val about = open(AboutUsActivity::class.java)
        assertEquals("About Us", about.text(R.id.tv_header_title))
        assertEquals(domain + "webview/en/aboutUs", shadowOf(about.web()).lastLoadedUrl)
        val service = open(ServiceAndFacilityActivity::class.java)
        assertEquals("Services & Facilities", service.text(R.id.tv_header_title))
        assertEquals(domain + "webview/en/servicesNFacilities", shadowOf(service.web()).lastLoadedUrl)
    }

    @Test
    fun A16_promotionTermsPageShowsTheHtml() {
        val tnc = open(PromotionDetailTnCActivity::class.java,
                Intent(ctx, PromotionDetailTnCActivity::class.java).putExtra("data", "Show the receipt.<br>One per day."))
        assertEquals("Terms and Conditions", tnc.text(R.id.tv_header_title))
        // The terms HTML is loaded unchanged as data with a base URL, not fetched as a URL.
        assertEquals("Show the receipt.<br>One per day.", shadowOf(tnc.web()).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun A17_videoTrailerPlays() {
        val url = domain + "video/F1.mp4"
        val player = open(VideoPlayerActivity::class.java, Intent(ctx, VideoPlayerActivity::class.java).putExtra("bundle_web_url", url))
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoview))
        assertEquals(url, video.videoPath)
        // ShadowVideoView records the path and the start call without playing anything.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun A18_imageViewerShowsPagesAtTheChosenOneAndCloses() {
        val pics = arrayListOf(domain + "img/a.png", domain + "img/b.png", domain + "img/c.png")
        val intent = Intent(ctx, ViewPagerImageViewerActivity::class.java)
                .putExtra("imageList", true).putExtra("selected_image", 1).putStringArrayListExtra("imagePathArray", pics)
        val viewer = open(ViewPagerImageViewerActivity::class.java, intent)
        val vp = viewer.findViewById<ViewPager>(R.id.viewpager_imageviewer)
        assertEquals(3, vp.adapter!!.count)
        assertEquals(1, vp.currentItem)
        viewer.click(R.id.iv_imageviewer_close)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun A19_inAppBrowserLoadsThePageAndHandsOtherLinksOn() {
        val browser = open(InAppBrowserActivity::class.java,
                Intent(ctx, InAppBrowserActivity::class.java).putExtra("bundle_web_url", domain + "webview/en/campaign"))
        val web = browser.web()
        assertEquals(domain + "webview/en/campaign", shadowOf(web).lastLoadedUrl)
        // shouldOverrideUrlLoading returns true for a tel: link and starts an intent with that
        // link as its data. It returns false for a page on the domain, so the web view loads that
        // page itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tel:21234567"))
        assertEquals("tel:21234567", browser.next().dataString)
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, domain + "webview/en/aboutUs"))
    }

    @Test
    fun A20_youtubeTrailerPlaysInTheEmbeddedPlayer() {
        val player = open(YoutubePlayerActivity::class.java,
                Intent(ctx, YoutubePlayerActivity::class.java).putExtra("bundle_web_url", "https://www.youtube.com/watch?v=Ab3dEf6hIj0"))
        // The watch URL's v parameter becomes the path of the embed URL, with autoplay=1 added.
        assertEquals("https://www.youtube.com/embed/Ab3dEf6hIj0?autoplay=1", shadowOf(player.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
