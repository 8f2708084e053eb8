/*
 * Drives the app's content screens under Robolectric against what TestMall serves: promotions and
 * offers, the shop directory, shop lists and details, beauty picks, movies, the kids club and the
 * STEM lab. ContentTestBase resets TestMall and switches the API language to English before each
 * test, then puts the language back afterwards. Its helpers open activities, find views by id and
 * shown text, click them, and read the intents the app started from the application's queue. Each
 * test waits for loaded texts with TestMall.waitFor, checks them, clicks, then checks the started
 * intents in click order, since started() takes them one at a time. The tall screen qualifier
 * gives lists room to lay out every row.
 */
package com.oblalio.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.oblalio.android.activity.BeautyActivity
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.MovieDetailActivity
import com.oblalio.android.activity.MovieListActivity
import com.oblalio.android.activity.OCKidsActivity
import com.oblalio.android.activity.OCKidsDetailActivity
import com.oblalio.android.activity.PromotionActivity
import com.oblalio.android.activity.PromotionDetailActivity
import com.oblalio.android.activity.ShopDetailActivity
import com.oblalio.android.activity.ShopDirectoryActivity
import com.oblalio.android.activity.ShopListActivity
import com.oblalio.android.activity.StemLabActivity
import com.oblalio.android.activity.StemLabDetailActivity
import com.oblalio.android.activity.VideoPlayerActivity
import com.oblalio.android.api.ApiResponseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.Serializable
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** What the content screens' tests share: the stand-in, starting screens, reading and clicking views. */
@Config(qualifiers = "w360dp-h2000dp")
abstract class ContentTestBase {
    /**
     * A getter, so each read asks RuntimeEnvironment again instead of keeping the first instance.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    private var apiLanguage: String? = null

    @Before
    fun startMall() {
        TestMall.start()
        TestMall.reset()
        // Read before the switch below so restoreLanguage can put back exactly this value, null
        // included.
        apiLanguage = AppConstants.getCurrAPILanguage()
        AppConstants.updateCurrentApiLanguage(LocaleHelper.LANG_EN)
        // Empties the started-activity queue so started() sees only what this test's clicks start.
        shadowOf(app).clearNextStartedActivities()
    }

    /** The API language is a static of the app: left as it was found. */
    @After
    fun restoreLanguage() {
        TestMall.settle()
        AppConstants.updateCurrentApiLanguage(apiLanguage)
    }

    protected fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, Any>): A = open(intent(cls, *extras), cls)

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned,
     * so its views are laid out and its first requests already sent.
     */
    protected fun <A : Activity> open(i: Intent, cls: Class<A>): A = Robolectric.buildActivity(cls, i).setup().get()

    protected fun intent(cls: Class<*>, vararg extras: Pair<String, Any>) = Intent(app, cls).apply {
        // Strings and Booleans go to their own putExtra overloads; every other value is cast to
        // Serializable, so a value that is not Serializable throws here.
        for ((k, v) in extras) if (v is String) putExtra(k, v) else if (v is Boolean) putExtra(k, v) else putExtra(k, v as Serializable)
    }

    /** The texts of the shown TextViews with this id under root, in layout order. */
    protected fun shown(root: View, id: Int): List<String> {
        // Depth first, each parent before its children in child index order; isShown skips views
        // that are hidden themselves or sit under a hidden ancestor, which is how collapsed terms
        // text counts as absent.
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == id && v is TextView && v.isShown) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Searches the whole window, dialogs not included.
     */
    protected fun Activity.shown(id: Int) = shown(window.decorView, id)

    /** Waits until the views with this id show these texts, and fails with what they show. */
    protected fun Activity.awaitShown(id: Int, vararg texts: String) {
        // waitFor signals a timeout with AssertionError; the catch repeats the check as
        // assertEquals so the failure shows the expected and the shown lists side by side.
        try {
            TestMall.waitFor { shown(id) == texts.toList() }
        } catch (e: AssertionError) {
            assertEquals(texts.toList(), shown(id))
        }
    }

    protected fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * performClick returns true only when the view has a click listener, so this also fails for a
     * view nothing listens to.
     */
    protected fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    protected fun Activity.title() = textOf(R.id.tv_header_title)

    /** The view with id target in the row where the TextView textId shows text. */
    protected fun Activity.inRow(textId: Int, text: String, target: Int): View {
        // Takes the first matching text in depth-first order, then climbs its ancestors;
        // findViewById searches each ancestor's subtree, the ancestor itself included, so the
        // nearest one holding target wins, which is the text's own row. When target equals textId
        // the text view itself comes back.
        var v: View? = findText(window.decorView, textId, text) ?: throw AssertionError("no '$text' in ${shown(textId)}")
        while (v != null) {
            v.findViewById<View>(target)?.let { return it }
            v = v.parent as? View
        }
        throw AssertionError("no view $target beside '$text'")
    }

    private fun findText(v: View, id: Int, text: String): View? {
        if (v.id == id && v is TextView && v.isShown && v.text.toString() == text) return v
        // Returns the first match depth first and stops there; later rows with the same text are
        // never reached.
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), id, text)?.let { return it }
        return null
    }

    protected fun Activity.clickRow(textId: Int, text: String, target: Int) = assertTrue(inRow(textId, text, target).performClick())

    /** The next screen or app the app started, in order. */
    protected fun started(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing was started")

    /**
     * Compares the component's class name, so an intent with no component, such as one carrying
     * only a data URI, fails here.
     */
    protected fun startedScreen(cls: Class<*>): Intent = started().also { assertEquals(cls.name, it.component?.className) }

    /** The text handed to the share chooser. */
    protected fun sharedText(): String {
        // A share goes out as an ACTION_CHOOSER wrapping an ACTION_SEND; the text is taken from
        // the inner intent, and !! throws when either the inner intent or its text is missing.
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * The most recent alert dialog shown, or null when none has been shown.
     */
    protected fun dialogMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Casts to ImageView, so this only works on image views; the resource id the drawable was made
     * from is compared with R.drawable values to tell the favourite icons apart.
     */
    protected fun View.resId() = shadowOf((this as ImageView).drawable).createdFromResId

    /** Waits until the favourite request (which shows and hides the screen's pb) has finished. */
    protected fun Activity.awaitFavouriteSent() = TestMall.waitFor { findViewById<View>(R.id.pb).visibility == View.GONE }

    /**
     * Read at each use to build the expected share, web and video URLs from TestMall's address, as
     * in "${server}webview/en/promotion/11".
     */
    protected val server: String get() = TestMall.start()
    /**
     * Dates are taken relative to today so expected texts match data given as offsets from the day
     * the tests run.
     */
    protected fun day(offset: Long): LocalDate = LocalDate.now().plusDays(offset)
    /**
     * English month names with no leading zero: the fifth of March comes out as "5 Mar" followed
     * by the four-digit year.
     */
    protected fun fmt(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
}

@RunWith(RobolectricTestRunner::class)
class ContentJobsTest : ContentTestBase() {

    @Test
    fun B1_happeningsShowPromotionsAndEventsAndATileOpensItsDetail() {
        // The list loads after the activity is set up, so every check below waits for the roadshow
        // titles first.
        val a = open(PromotionActivity::class.java)
        a.awaitShown(R.id.tv_roadshow_item_title, "Street Magic Show", "Kids' Drawing Corner")
        assertEquals("Promotions", a.title())
        assertEquals("Summer Lantern Walk", a.textOf(R.id.tv_happenings_top_info))
        // Scoped to one tile's container, so only that tile's text is read and not the same id in
        // other tiles.
        assertEquals(listOf("Bakery Week"), shown(a.findViewById(R.id.ll_happenings_item1), R.id.tv_item_text))
        assertEquals(listOf("Shoe Swap Day"), shown(a.findViewById(R.id.ll_happenings_item2), R.id.tv_item_text))
        assertEquals(listOf("Atrium Stage, G/F", "Annex G/F"), a.shown(R.id.tv_roadshow_item_venue))
        // the drawing corner has no organizer, so only the magic show's is shown
        assertEquals(listOf("Oblalio Walk"), a.shown(R.id.tv_roadshow_item_organizer))

        // The tile click and the banner click each start one detail screen, checked in the order
        // they were started.
        a.clickRow(R.id.tv_item_text, "Shoe Swap Day", R.id.ll_item_container)
        assertEquals("13", startedScreen(PromotionDetailActivity::class.java).getStringExtra("bundle_promo_ID"))
        a.click(R.id.iv_happenings_top)
        assertEquals("11", startedScreen(PromotionDetailActivity::class.java).getStringExtra("bundle_promo_ID"))
    }

    @Test
    fun B2_shopOffersExpandToTermsFavouriteAndShare() {
        val a = open(PromotionActivity::class.java)
        a.click(R.id.btn_promo_tab_offers)
        a.awaitShown(R.id.tv_offer_item_title, "15% off kids' shoes", "Free eye check", "Skin care gift set",
                "Second pot of tea free", "Buy 5 buns, get 1")
        assertEquals(listOf("Fashion & Sports", "Lifestyle", "Cafe & Bakery"), a.shown(R.id.tv_offer_item_subheader))
        // Terms stay hidden until a row is expanded, so none count as shown yet.
        assertEquals(emptyList<String>(), a.shown(R.id.tv_offer_item_tnc))
        // each row fills the list's width, its favourite and share on screen
        val row = a.inRow(R.id.tv_offer_item_title, "Free eye check", R.id.ll_item_container)
        // The row must be exactly as wide as the list that holds it.
        assertEquals((row.parent as View).width, row.width)
        // getGlobalVisibleRect returns true only when some part of the icon is visible on screen.
        assertTrue(a.inRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_favourite).getGlobalVisibleRect(Rect()))

        // Expands only the clicked row: afterwards exactly one terms text is shown.
        a.clickRow(R.id.tv_offer_item_title, "Free eye check", R.id.ll_item_offer)
        assertEquals(listOf("Booking needed."), a.shown(R.id.tv_offer_item_tnc))

        a.clickRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_favourite)
        a.awaitFavouriteSent()
        // The favourite request ends before the icon is swapped, so the icon is waited for on its
        // own.
        TestMall.waitFor { a.inRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_favourite).resId() == R.drawable.offer_add_favourite_added }

        a.clickRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_share)
        // The share text is the prefix line, then the title, the description and the offer page
        // URL, each separated by one space.
        assertEquals("Take a look at this offer:\nFree eye check A free eye check with any frame. ${server}webview/en/offer/504", sharedText())

        // the favourite was stored: the tab opened again shows it set
        val b = open(PromotionActivity::class.java)
        b.click(R.id.btn_promo_tab_offers)
        // Waits for all five offers before reading icons, so no row is checked before the list has
        // loaded.
        TestMall.waitFor { b.shown(R.id.tv_offer_item_title).size == 5 }
        assertEquals(R.drawable.offer_add_favourite_added, b.inRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_favourite).resId())
        // A row that was never favourited keeps the plain icon, which shows the set state comes
        // from the store and not from every row.
        assertEquals(R.drawable.offer_add_favourite, b.inRow(R.id.tv_offer_item_title, "Skin care gift set", R.id.iv_offer_item_favourite).resId())
    }

    @Test
    fun B3_promotionDetailShowsThePromotionAndItsActions() {
        val a = open(PromotionDetailActivity::class.java, "bundle_promo_ID" to "11")
        // Waiting on the title means the detail answer has arrived; the checks after it read the
        // same answer.
        TestMall.waitFor { a.textOf(R.id.tv_promo_detail_title) == "Summer Lantern Walk" }
        assertEquals("Paper lanterns light up the atrium every evening.", a.textOf(R.id.tv_promo_detail_desc))
        assertEquals(3, a.findViewById<ViewPager>(R.id.vp_promo_detail).adapter!!.count)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.icon_indicator).visibility)
        // Two date rows in layout order: a range from tomorrow to three days ahead, then a single
        // day two days ahead, matched by the two time rows below.
        assertEquals(listOf("${fmt(day(1))} - ${fmt(day(3))}", fmt(day(2))), a.shown(R.id.tv_promo_detail_date))
        assertEquals(listOf("6:00 PM - 9:30 PM", "3:00 PM - 5:00 PM"), a.shown(R.id.tv_promo_detail_time))
        assertEquals(listOf("Lantern workshop"), a.shown(R.id.tv_sub_event_title))
        // The terms label appears later than the rest, so it gets its own wait.
        TestMall.waitFor { a.shown(R.id.tv_promo_detail_tnc_label) == listOf("Terms and Conditions") }

        // Target equals textId, so inRow returns the venue text itself, which carries the click.
        a.clickRow(R.id.tv_promo_detail_venue, "Atrium Stage, G/F", R.id.tv_promo_detail_venue)
        assertEquals("EP_MB_G_ATRIUM", startedScreen(MallNaviLandingMapActivity::class.java).getStringExtra("bundle_navi_from_promo"))
        a.click(R.id.iv_promo_detail_share)
        assertEquals("Summer Lantern Walk\n${server}webview/en/promotion/11", sharedText())
        a.click(R.id.btn_promo_detail_more)
        assertEquals("${server}webview/en/promotion/11", startedScreen(InAppBrowserActivity::class.java).getStringExtra("bundle_web_url"))

        // add to calendar: the dates of the run, then the chosen date at the start time
        a.click(R.id.iv_add_to_calendar)
        val dates = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ListView
        // The dialog lists each day of the run as LocalDate.toString() gives it, i.e.
        // year-month-day.
        assertEquals(listOf(day(1), day(2), day(3)).map { it.toString() }, (0 until dates.count).map { dates.adapter.getItem(it) })
        // Position 1 is day(2); the event begins on that day at 18:00 local time, matching the
        // first time row "6:00 PM".
        dates.performItemClick(null, 1, 1)
        val insert = started()
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("Summer Lantern Walk", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Atrium Stage, G/F", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // Converted with the system's default zone, the same zone the app must use for the begin
        // time to match.
        assertEquals(day(2).atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun B4_shopDirectoryListsCategoriesPerTabAndOpensTheirShops() {
        val a = open(ShopDirectoryActivity::class.java)
        a.awaitShown(R.id.tv_shop_cat_name, "Fashion & Sports", "Books & Toys", "Lifestyle")
        assertEquals("SHOP DIRECTORY", a.title())
        // A category row opens the shop list with the category's id and name as extras.
        a.clickRow(R.id.tv_shop_cat_name, "Books & Toys", R.id.cl_shop_cat_container)
        val list = startedScreen(ShopListActivity::class.java)
        assertEquals("2", list.getStringExtra("bundle_shop_cat_id"))
        assertEquals("Books & Toys", list.getStringExtra("bundle_shop_cat_name"))

        a.click(R.id.btn_shop_tab_dining)
        a.awaitShown(R.id.tv_shop_cat_name, "Cafe & Bakery", "Restaurants")
        a.click(R.id.btn_shop_tab_new_shops)
        a.awaitShown(R.id.tv_shop_name, "Blue Pebble Shoes", "Harbour Noodle Bar", "Green Leaf Grocer")
        // After switching to new shops, that tab button must be the selected one.
        assertTrue(a.findViewById<View>(R.id.btn_shop_tab_new_shops).isSelected)
        a.clickRow(R.id.tv_shop_name, "Harbour Noodle Bar", R.id.cl_item_container)
        assertEquals("S004", startedScreen(ShopDetailActivity::class.java).getStringExtra("bundle_shop_ID"))
    }

    @Test
    fun B5_shopListOfACategoryFavouritesAndOpensAShop() {
        val a = open(ShopListActivity::class.java, "bundle_shop_cat_id" to "2", "bundle_shop_cat_name" to "Books & Toys")
        a.awaitShown(R.id.tv_shop_name, "Paper Lantern Books", "Little Sprout Toys")
        assertEquals("Books & Toys", a.title())

        // Marks one shop as favourite and waits for the request and then the icon.
        a.clickRow(R.id.tv_shop_name, "Little Sprout Toys", R.id.iv_shop_item_favourite)
        a.awaitFavouriteSent()
        TestMall.waitFor { a.inRow(R.id.tv_shop_name, "Little Sprout Toys", R.id.iv_shop_item_favourite).resId() == R.drawable.offer_add_favourite_added }
        // the shop's own page shows it as a favourite
        val detail = open(ShopDetailActivity::class.java, "bundle_shop_ID" to "S005")
        TestMall.waitFor { detail.textOf(R.id.tv_shop_detail_name) == "Little Sprout Toys" }
        assertEquals(R.drawable.offer_add_favourite_added, detail.findViewById<View>(R.id.iv_shop_detail_favourite).resId())

        a.clickRow(R.id.tv_shop_name, "Paper Lantern Books", R.id.cl_item_container)
        assertEquals("S003", startedScreen(ShopDetailActivity::class.java).getStringExtra("bundle_shop_ID"))
    }

    @Test
    fun B6_shopDetailShowsTheShopTagsLocationAndRelatedShops() {
        val a = open(ShopDetailActivity::class.java, "bundle_shop_ID" to "S001")
        TestMall.waitFor { a.textOf(R.id.tv_shop_detail_name) == "Maple Tea House" }
        assertEquals("G/F G01", a.textOf(R.id.tv_shop_detail_location))
        assertEquals("08:00 - 21:00", a.textOf(R.id.tv_shop_detail_opening_hour))
        assertEquals("3000 0001", a.textOf(R.id.tv_shop_detail_phone))
        assertEquals("Loose-leaf teas and light meals.", a.textOf(R.id.tv_shop_detail_desc))
        assertEquals(2, a.findViewById<ViewPager>(R.id.vp_shop_detail).adapter!!.count)
        assertEquals(listOf("Takeaway"), a.shown(R.id.tv_tag))
        assertEquals(listOf("Sunrise Bakery"), a.shown(R.id.tv_related_shop_name))

        // Tag row clicked on its own text, as inRow returns that text view when target equals
        // textId.
        a.clickRow(R.id.tv_tag, "Takeaway", R.id.tv_tag)
        // Kept in a variable: started() has removed it from the queue, and it is opened again at
        // the end of the test.
        val byTag = startedScreen(ShopListActivity::class.java)
        assertEquals("t2", byTag.getStringExtra("bundle_shop_list_tag"))
        assertEquals("Takeaway", byTag.getStringExtra("bundle_shop_list_tag_name"))
        // The location text opens the map with the shop's navigation id.
        a.click(R.id.tv_shop_detail_location)
        assertEquals("shop-S001", startedScreen(MallNaviLandingMapActivity::class.java).getStringExtra("bundle_navi_to_uuid"))
        a.clickRow(R.id.tv_related_shop_name, "Sunrise Bakery", R.id.tv_related_shop_name)
        assertEquals("S007", startedScreen(ShopDetailActivity::class.java).getStringExtra("bundle_shop_ID"))
        a.click(R.id.iv_shop_detail_share)
        assertEquals("Maple Tea House\n${server}webview/en/shop/S001", sharedText())

        // the tag's list shows the shops with that tag
        val tagList = open(byTag, ShopListActivity::class.java)
        tagList.awaitShown(R.id.tv_shop_name, "Maple Tea House", "Harbour Noodle Bar", "Sunrise Bakery")
        assertEquals("Takeaway", tagList.title())
    }

    @Test
    fun B7_beautyByExplicitIntentShowsPicksAndBeautyOffers() {
        val a = open(BeautyActivity::class.java)
        a.awaitShown(R.id.tv_beauty_choice_item_name, "Blue-light lenses", "Cucumber face mist")
        assertEquals(listOf("Cloud Nine Optics", "Green Leaf Grocer"), a.shown(R.id.tv_beauy_choice_shop_name))
        a.clickRow(R.id.tv_beauty_choice_item_name, "Cucumber face mist", R.id.cl_beauty_choice_item_container)
        assertEquals("S008", startedScreen(ShopDetailActivity::class.java).getStringExtra("bundle_shop_ID"))
        // The share icon in one pick's row shares that pick's name and its shop page.
        a.clickRow(R.id.tv_beauty_choice_item_name, "Blue-light lenses", R.id.iv_beauty_choice_share)
        assertEquals("Blue-light lenses\n${server}webview/en/shop/S006", sharedText())

        a.click(R.id.btn_tab_beauty_gift)
        a.awaitShown(R.id.tv_offer_item_title, "Free eye check", "Skin care gift set")
        // Beauty offers are listed without the category subheaders the promotion screen shows.
        assertEquals(emptyList<String>(), a.shown(R.id.tv_offer_item_subheader))
        a.clickRow(R.id.tv_offer_item_title, "Skin care gift set", R.id.iv_offer_item_favourite)
        a.awaitFavouriteSent()
        TestMall.waitFor { a.inRow(R.id.tv_offer_item_title, "Skin care gift set", R.id.iv_offer_item_favourite).resId() == R.drawable.offer_add_favourite_added }
        a.clickRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_share)
        assertTrue(sharedText().startsWith("Take a look at this offer:\nFree eye check"))
    }

    /** The movie list up to the tap on a poster; returns the intent that opens the movie. */
    private fun movieIntent(title: String): Intent {
        // Opens the list, waits for both posters, and clicks the row with this title; the intent
        // is returned to be read or opened.
        val a = open(MovieListActivity::class.java)
        a.awaitShown(R.id.tv_movie_item_title, "The Paper Lighthouse", "Comet Garden")
        a.clickRow(R.id.tv_movie_item_title, title, R.id.ll_item_container)
        return startedScreen(MovieDetailActivity::class.java)
    }

    @Test
    fun B8_movieListShowsThePostersAndOpensAMovie() {
        // The movie is handed on as a Serializable extra; its film id and cinema list must survive
        // the trip.
        val item = movieIntent("Comet Garden").getSerializableExtra("MovieListItem") as ApiResponseObject.MovieListItem
        assertEquals("F2", item.film_detail.id)
        assertEquals(1, item.film_detail.cinema_list.size)
    }

    @Test
    fun B9_movieDetailShowsTheFilmPlaysTheTrailerAndBuysATicket() {
        val a = open(movieIntent("The Paper Lighthouse"), MovieDetailActivity::class.java)
        TestMall.waitFor { a.textOf(R.id.tv_movie_detail_title) == "The Paper Lighthouse" }
        assertEquals("A keeper and a storm.", a.textOf(R.id.tv_movie_detail_desc).trim())
        assertEquals("Duration: 104mins", a.textOf(R.id.tv_movie_detail_duration))
        assertEquals("Category: I", a.textOf(R.id.tv_movie_detail_level))
        // Only the end is checked: the show time and the venue of the first show.
        assertTrue(a.textOf(R.id.tv_movie_detail_date_venue).endsWith("19:30  Oblalio Cinema House 1"))

        a.click(R.id.iv_movie_trailer)
        assertEquals("${server}video/F1.mp4", startedScreen(VideoPlayerActivity::class.java).getStringExtra("bundle_web_url"))
        a.click(R.id.btn_buy_ticket)
        // Buying starts an intent with a ticket URL as its data, naming the film, the cinema and
        // the current show.
        assertEquals("${server}webview/en/ticket?film=F1&cinema=C1&show=SH11", started().dataString)

        // another show picked from the date and venue list
        a.click(R.id.tv_movie_detail_date_venue)
        // The date and venue dialog lists three shows; position 2 is the third, in cinema C2.
        val shows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ListView
        assertEquals(3, shows.count)
        shows.performItemClick(null, 2, 2)
        // Picking a show changes the shown time and venue and the show the ticket URL names.
        assertTrue(a.textOf(R.id.tv_movie_detail_date_venue).endsWith("21:00  Oblalio Cinema House 2"))
        a.click(R.id.btn_buy_ticket)
        assertEquals("${server}webview/en/ticket?film=F1&cinema=C2&show=SH13", started().dataString)
    }

    @Test
    fun B10_kidsClubIntroByExplicitIntent() {
        val a = open(OCKidsActivity::class.java)
        TestMall.waitFor { a.textOf(R.id.tv_kids_desc) == "A free club for children aged 3 to 12 with events and gifts." }
        assertEquals("Kids Club", a.title())
        assertEquals("Sign up in the kids club app.", a.textOf(R.id.tv_kids_how_to_join))
        assertEquals("Little Sprout Toys, L102", a.textOf(R.id.tv_kids_location))
        a.click(R.id.tv_kids_location)
        // The location text opens the map at the club's shop.
        assertEquals("shop-S005", startedScreen(MallNaviLandingMapActivity::class.java).getStringExtra("bundle_navi_from_promo"))
        // the club's app is not installed: its download link opens
        a.click(R.id.btn_kids_download)
        // Only the data string of the started intent is checked, not which app opens it.
        assertEquals("http://goo.gl/GNTd1y", started().dataString)
    }

    /** The kids club up to the tap on a gift: the gift tab, the group expanded, the gift opened. */
    private fun giftIntent(): Intent {
        val a = open(OCKidsActivity::class.java)
        // The gift tab lists groups; a group row expands to its items, and an item row opens the
        // detail.
        a.click(R.id.btn_ockids_tab3)
        a.awaitShown(R.id.tv_gift_item_title, "Drawing Kit", "Puzzle Box")
        a.clickRow(R.id.tv_gift_item_title, "Drawing Kit", R.id.cl_item_container)
        a.awaitShown(R.id.tv_subitem_title, "Sketch book", "Crayon set")
        a.clickRow(R.id.tv_subitem_title, "Crayon set", R.id.rl_subitem_container)
        return startedScreen(OCKidsDetailActivity::class.java)
    }

    @Test
    fun B11_kidsEventAndGiftTabsListTheirGroupsAndOpenAnItem() {
        val a = open(OCKidsActivity::class.java)
        a.click(R.id.btn_ockids_tab2)
        a.awaitShown(R.id.tv_gift_item_title, "Story Time")
        a.clickRow(R.id.tv_gift_item_title, "Story Time", R.id.cl_item_container)
        // The detail screen receives the item as a Serializable extra, not as an id.
        val event = startedScreen(OCKidsDetailActivity::class.java).getSerializableExtra("SinoIDGiftDetailObject") as ApiResponseObject.SinoIDGiftDetailObject
        assertEquals("Story Time (Saturday)", event.nameEn)

        val gift = giftIntent().getSerializableExtra("SinoIDGiftDetailObject") as ApiResponseObject.SinoIDGiftDetailObject
        assertEquals("Crayon set", gift.nameEn)
        // The points come through the extra as the number 300.
        assertEquals(300, gift.point)
    }

    @Test
    fun B12_kidsGiftDetailShowsTheGiftAndOpensTheClubApp() {
        val a = open(giftIntent(), OCKidsDetailActivity::class.java)
        TestMall.waitFor { a.textOf(R.id.tv_kids_detail_title) == "Crayon set" }
        assertEquals("Twelve crayons.", a.textOf(R.id.tv_kids_detail_about))
        assertEquals("5", a.textOf(R.id.tv_gift_item_qty))
        assertEquals("300", a.textOf(R.id.tv_gift_item_pts))
        // The gift runs from today to thirty days ahead, joined by " - ".
        assertEquals("${fmt(day(0))} - ${fmt(day(30))}", a.textOf(R.id.tv_gift_item_date))
        a.click(R.id.btn_kids_event_detail_more)
        // The more button starts an intent with a custom-scheme URI naming the gift.
        assertEquals("oblaliokids://gift/1-0", started().dataString)
    }

    @Test
    fun B13_stemLabByExplicitIntentListsActivitiesForMembersAndShoppers() {
        val a = open(StemLabActivity::class.java)
        a.awaitShown(R.id.tv_stem_activity_title, "Build a Rover", "Paper Circuits")
        assertEquals("STEM Lab", a.title())
        assertEquals("Hands-on science and building for children.", a.textOf(R.id.tv_title_desc))
        // Age texts follow the activities in layout order.
        assertEquals(listOf("6 - 12", "8+"), a.shown(R.id.tv_age))
        a.click(R.id.tv_stemlab_location)
        assertEquals("fp-ax-g", startedScreen(MallNaviLandingMapActivity::class.java).getStringExtra("bundle_navi_from_promo"))

        // Switching to the general shoppers tab replaces the list with its own activities.
        a.click(R.id.btn_stemlab_general_shoppers)
        a.awaitShown(R.id.tv_stem_activity_title, "Water Rockets")
        a.clickRow(R.id.tv_stem_activity_title, "Water Rockets", R.id.rl_item_container)
        // The row starts the detail with the activity id as a String extra.
        assertEquals("7", startedScreen(StemLabDetailActivity::class.java).getStringExtra("bundle_stemlab_Activity_ID"))
    }

    @Test
    fun B14_stemLabDetailShowsTheActivity() {
        val a = open(StemLabDetailActivity::class.java, "bundle_stemlab_Activity_ID" to "5")
        TestMall.waitFor { a.textOf(R.id.tv_stemlab_detail_title) == "Build a Rover" }
        // The activity's two dates, two and nine days ahead, are joined by ", ".
        assertEquals("${fmt(day(2))}, ${fmt(day(9))}", a.textOf(R.id.tv_stemlab_detail_date))
        assertEquals("45 mins", a.textOf(R.id.tv_stemlab_detail_duration))
        assertEquals("10:30 - 11:15", a.textOf(R.id.tv_stemlab_detail_time))
        assertEquals("Age 6 - 12", a.textOf(R.id.tv_stemlab_detail_age))
        assertEquals("Service Counter, G/F", a.textOf(R.id.tv_redemption_venue))
        assertEquals("Annex G/F", a.textOf(R.id.tv_stemlab_detail_location))
        a.click(R.id.tv_stemlab_detail_location)
        assertEquals("fp-ax-g", startedScreen(MallNaviLandingMapActivity::class.java).getStringExtra("bundle_navi_from_promo"))
        a.click(R.id.tv_how_to_join_link)
        // The how-to-join link opens the in-app browser at the STEM lab page.
        assertEquals("${server}webview/en/stemLab", startedScreen(InAppBrowserActivity::class.java).getStringExtra("bundle_web_url"))
    }
}
