/*
 * Robolectric tests of the app's core rules, each driving real activities against the TestMall
 * stub server. They cover the language choice (derived from the system locale once, then kept) and
 * its use in API calls, and the splash screen's server alerts, forced update and registration
 * retry limit. They also cover retrying a push token update on the next start, toggling favourites
 * and checking them on the server, reverting the car-plate switch when offline, and search.
 * Offline tests wrap their body in offline, which changes the system property "mall.api.domain"
 * and calls TestMall.start again in finally. Tests that change the JVM default locale reset it to
 * US in finally, so later tests are not affected.
 */
package com.oblalio.android

import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.oblalio.android.activity.MainActivity
import com.oblalio.android.activity.SearchActivity
import com.oblalio.android.activity.SettingActivity
import com.oblalio.android.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreRulesTest : CoreTestBase() {

    /** Runs block with the API pointing at a closed port, so every request fails as with no network. */
    private fun offline(block: () -> Unit) {
        // The property is set before block runs, so each activity opened inside the block uses
        // this domain; finally calls TestMall.start even when an assertion in block throws.
        System.setProperty("mall.api.domain", "http://127.0.0.1:1/")
        try { block() } finally { TestMall.start() }
    }

    @Test
    fun languageIsTakenFromTheSystemScriptOnceThenKept() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        try {
            // Each pair is a locale tag and the stored language it must produce: the Hant script
            // gives "tc" and Hans gives "sc", while fr-FR and zh-CN both give "en", so a Chinese
            // tag with no explicit script is not taken as simplified.
            for ((tag, lang) in listOf("zh-Hant-HK" to "tc", "zh-Hans-CN" to "sc", "fr-FR" to "en", "zh-CN" to "en")) {
                // Preferences are cleared each round so setLocale finds no stored choice and must
                // derive one from the system locale; otherwise the first round's "tc" would simply
                // be kept.
                prefs.edit().clear().commit()
                Locale.setDefault(Locale.forLanguageTag(tag))
                LocaleHelper.setLocale(ctx)
                // The locale tag is the assertion message, so a failure names the tag that mapped
                // wrongly.
                assertEquals(tag, lang, LocaleHelper.getPersistedLanguage(ctx, null))
            }
            LocaleHelper.persistLanguage(ctx, "sc")
            // The system locale is switched to US after "sc" is stored, yet the strings below
            // still come out in simplified Chinese: a stored choice overrides the system locale.
            Locale.setDefault(Locale.US)
            assertEquals("简体中文", LocaleHelper.setLocale(ctx).getString(R.string.setting_sc))
            assertEquals("设置", LocaleHelper.setLocale(ctx).getString(R.string.menu_settings))
            assertEquals("sc", LocaleHelper.getPersistedLanguage(ctx, null))
        } finally {
            // Locale.setDefault is JVM-wide, so it is reset here even when an assertion fails.
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun chosenLanguageIsThePathOfEveryLaterApiCall() {
        try {
            // Choosing simplified Chinese in settings must change later API calls: the main screen
            // opened next shows the hot-shop name in simplified Chinese.
            open(SettingActivity::class.java).findViewById<View>(R.id.btn_setting_sc).performClick()
            val main = main()
            // Rows arrive asynchronously, so the test waits for all three before reading the
            // first.
            TestMall.waitFor { main.rows(R.id.recyclerview_hot).size == 3 }
            assertEquals("枫叶茶馆", main.rows(R.id.recyclerview_hot)[0].text(R.id.tv_landing_hotshop_name))
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun splashServerAlertShowsItsButtonsAndFollowsLinks() {
        // "7.1" leads the splash to the "Old system" alert asserted below.
        Configure.SYSTEM_SDK_VERSION = "7.1"     // the device's Android version, read at app start
        val splash = open(SplashActivity::class.java)
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Old system", shadowOf(dialog).title)
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertFalse(shadowOf(dialog).isCancelable)
        // The positive button opens the about-us page in a browser. Afterwards no other activity
        // is started and the splash does not finish, so the user stays on it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val link = splash.next()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(domain + "webview/en/aboutUs", link.dataString)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun splashForceUpdateBlocksAndOpensTheStoreEachTime() {
        // Version "0.9" leads to the forced-update message below.
        Configure.APP_VERSION = "0.9"
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        TestMall.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please update the app to the latest version.", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.oblalio.android", splash.next().dataString)

        // The dialog record is reset before pause and resume, so the dialog checked next must be a
        // new one shown on resume; leaving and returning cannot get past the forced update.
        ShadowAlertDialog.reset()
        controller.pause().resume()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun splashRetriesAFailedRegistrationTenTimesThenStays() = offline {
        val splash = open(SplashActivity::class.java)
        // A 20-second deadline keeps the loop from hanging if the count never reaches 10.
        val end = System.currentTimeMillis() + 20000
        while (splash.registerDeviceRetryCount < 10 && System.currentTimeMillis() < end) {
            idle(200)
            Thread.sleep(5)
        }
        assertEquals(10, splash.registerDeviceRetryCount)
        // Extra idling after the count reaches 10 checks that no eleventh attempt is made. The
        // splash also opens nothing and shows no dialog.
        repeat(10) { idle(200); Thread.sleep(20) }
        assertEquals(10, splash.registerDeviceRetryCount)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun failedPushRegistrationIsRetriedOnTheNextStart() {
        // The flag is set before the first start, so main sees a pending push token update.
        PreferenceUtils.setNeedUpdatePushToken(ctx, true)
        offline {
            main()
            // Twenty short idles give the failing request time to end. The flag must still be true
            // because a failure must not clear it.
            repeat(20) { idle(100); Thread.sleep(20) }
            assertTrue(PreferenceUtils.getNeedUpdatePushToken(ctx))
        }
        // This start is outside offline, so the request can succeed and the flag is cleared.
        main()
        TestMall.waitFor { !PreferenceUtils.getNeedUpdatePushToken(ctx) }
    }

    /**
     * Reads the server's favourite list directly over HTTP, so the assertions check server state,
     * not the UI.
     */
    private fun favourites(kind: String) =
            URL("${domain}api/en/favorite/$kind?uuid=${PreferenceUtils.getUDID(ctx)}").readText()

    @Test
    fun favouriteHeartsToggleOnTheServer() {
        // One shop and one offer are marked as favourites on the server before main opens, so each
        // tab of the panel starts with one row.
        post("shop/favorite", "shopId=S001&setFavorite=set")
        post("offer/favorite", "shopOfferId=501&setFavorite=set")
        val main = main()
        main.click(R.id.iv_header_favourite)
        idle(600)
        val heart = { main.rows(R.id.rv_landing_favourite)[0].findViewById<View>(R.id.iv_shop_item_favourite) }
        // the panel's reload must have landed (spinner gone), or its answer undoes the first tap's heart
        val spinner = main.findViewById<View>(R.id.fl_landing_favourite).findViewById<View>(R.id.pb)
        TestMall.waitFor { main.rows(R.id.rv_landing_favourite).size == 1 && spinner.visibility == View.GONE }
        heart().performClick()
        // Each tap flips the server state: the first removes S001, the second adds it back.
        TestMall.waitFor { !favourites("shop").contains("S001") }
        heart().performClick()
        TestMall.waitFor { favourites("shop").contains("S001") }

        main.click(R.id.tv_favourite_offers)
        TestMall.waitFor { main.rows(R.id.rv_landing_favourite).firstOrNull()?.findViewById<View>(R.id.iv_offer_item_favourite) != null }
        main.rows(R.id.rv_landing_favourite)[0].findViewById<View>(R.id.iv_offer_item_favourite).performClick()
        TestMall.waitFor { !favourites("offer").contains("501") }
        main.click(R.id.tv_favourite_shop)
        // Switching away and back makes the tab reload. The offer list is now empty, so the
        // empty-list text is shown.
        main.click(R.id.tv_favourite_offers)    // the tab loads again from the server
        TestMall.waitFor { main.findViewById<TextView>(R.id.tv_no_result).visibility == View.VISIBLE }
        assertEquals(ctx.getString(R.string.no_favourite_offer_items), main.text(R.id.tv_no_result))
    }

    @Test
    fun carPlatePushSwitchFlipsBackWhenTheServerCannotBeReached() = offline {
        // The switch starts checked, since one click leaves it unchecked.
        val sw = open(SettingActivity::class.java).findViewById<Switch>(R.id.sw_receive_car_notification)
        sw.performClick()
        assertFalse(sw.isChecked)
        val end = System.currentTimeMillis() + 10000
        // The failed request must flip the switch back to checked within 10 seconds, and the
        // stored preference stays true.
        while (!sw.isChecked && System.currentTimeMillis() < end) { idle(50); Thread.sleep(10) }
        assertTrue(sw.isChecked)
        assertTrue(PreferenceUtils.getReceiveCarPlatePush(ctx))
    }

    @Test
    fun searchSendsTheWholeWordAndAnEmptyWordClearsTheList() {
        val search = open(SearchActivity::class.java)
        val et = search.findViewById<EditText>(R.id.et_search)
        et.setText("tea")
        TestMall.waitFor { search.rows(R.id.recyclerview_search).size == 1 }
        // If the word were cut at '#', "tea" would still match and the list would stay visible; it
        // hiding shows the whole word was sent.
        et.setText("tea#x")      // no shop has "tea#x" in its name
        TestMall.waitFor { search.findViewById<View>(R.id.recyclerview_search).visibility == View.GONE }
        et.setText("tea")
        TestMall.waitFor { search.findViewById<View>(R.id.recyclerview_search).visibility == View.VISIBLE }
        et.setText("")
        // An empty word hides the list at once, with no wait, so no server answer is involved.
        assertEquals(View.GONE, search.findViewById<View>(R.id.recyclerview_search).visibility)
    }
}
