/*
 * Robolectric tests that open the app's content screens against the TestMall server and check how
 * they present its data: error dialogs for unknown ids, favourite state carried between screens,
 * empty lists, reloads on resume, and the formatting of dates, points and stock. Most tests open a
 * screen with intent extras through the base class's open helper and wait with TestMall.waitFor
 * until loaded text appears. They then click rows or feed a fragment's callback a hand-built
 * ApiResponseObject to drive a case the server data does not cover. Within one test, later screens
 * read back what earlier screens sent to the server.
 */
package com.oblalio.android

import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.oblalio.android.activity.BeautyActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.MovieDetailActivity
import com.oblalio.android.activity.MovieListActivity
import com.oblalio.android.activity.OCKidsActivity
import com.oblalio.android.activity.PromotionActivity
import com.oblalio.android.activity.PromotionDetailActivity
import com.oblalio.android.activity.ShopDetailActivity
import com.oblalio.android.activity.ShopDirectoryActivity
import com.oblalio.android.activity.ShopListActivity
import com.oblalio.android.activity.StemLabActivity
import com.oblalio.android.activity.StemLabDetailActivity
import com.oblalio.android.activity.YoutubePlayerActivity
import com.oblalio.android.adapter.recyclerview.StemActivitiesAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.fragment.movie.MovieListFragment
import com.oblalio.android.fragment.ockids.KidsGiftFragment
import com.oblalio.android.fragment.promotion.PromotionDetailFragment
import com.oblalio.android.fragment.shops.ShopCatsFragment
import com.oblalio.android.fragment.stemLab.StemLabDetailFragment
import com.oblalio.android.fragment.stemLab.StemLabFragment
import com.oblalio.android.widget.TagView
import com.oblalio.android.widget.ViewPagerImageViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs on Robolectric, so activities, fragments and views are built in the JVM; setup and the
 * screen helpers come from ContentTestBase.
 */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest : ContentTestBase() {

    /**
     * Each screen, given an id the server does not know, shows the server's message in a dialog.
     * The four expected messages differ per screen, so a screen showing one generic text would
     * fail here.
     */
    @Test
    fun unknownIdsShowTheServersErrorMsg() {
        // The screen's request is still running when open returns, so the dialog text is awaited
        // rather than asserted at once.
        open(PromotionDetailActivity::class.java, "bundle_promo_ID" to "99")
        TestMall.waitFor { dialogMessage() == "This promotion has ended." }
        open(ShopDetailActivity::class.java, "bundle_shop_ID" to "S999")
        TestMall.waitFor { dialogMessage() == "No such shop." }
        open(StemLabDetailActivity::class.java, "bundle_stemlab_Activity_ID" to "99")
        TestMall.waitFor { dialogMessage() == "No such activity." }
        open(ShopListActivity::class.java, "bundle_shop_cat_id" to "99", "bundle_shop_cat_name" to "None")
        TestMall.waitFor { dialogMessage() == "No such category." }
    }

    /**
     * Favourite state is kept on the server, so a flag set or cleared through one screen must show
     * on other screens once they load.
     */
    @Test
    fun favouritesSetOnOneScreenShowOnTheOthers() {
        val detail = open(ShopDetailActivity::class.java, "bundle_shop_ID" to "S002")
        TestMall.waitFor { detail.textOf(R.id.tv_shop_detail_name) == "Blue Pebble Shoes" }
        detail.click(R.id.iv_shop_detail_favourite)
        // The later screens are opened only after the favourite request has gone out, so they load
        // the changed state.
        detail.awaitFavouriteSent()
        assertEquals(R.drawable.offer_add_favourite_added, detail.findViewById<View>(R.id.iv_shop_detail_favourite).resId())

        val dir = open(ShopDirectoryActivity::class.java)
        dir.click(R.id.btn_shop_tab_new_shops)
        // The new-shops tab holds three shops; waiting for that count makes sure each named row
        // exists before inRow looks it up.
        TestMall.waitFor { dir.shown(R.id.tv_shop_name).size == 3 }
        // Only the shop favourited above shows the added icon, while an untouched shop shows the
        // plain one, so the icon follows the shop and not the tab.
        assertEquals(R.drawable.offer_add_favourite_added, dir.inRow(R.id.tv_shop_name, "Blue Pebble Shoes", R.id.iv_shop_item_favourite).resId())
        assertEquals(R.drawable.offer_add_favourite, dir.inRow(R.id.tv_shop_name, "Harbour Noodle Bar", R.id.iv_shop_item_favourite).resId())

        // unset in a list: the shop's page, loaded again on resume, shows it unset
        val list = open(ShopListActivity::class.java, "bundle_shop_cat_id" to "1", "bundle_shop_cat_name" to "Fashion & Sports")
        list.awaitShown(R.id.tv_shop_name, "Blue Pebble Shoes", "Northwind Sports")
        list.clickRow(R.id.tv_shop_name, "Blue Pebble Shoes", R.id.iv_shop_item_favourite)
        list.awaitFavouriteSent()
        // A fresh detail screen for the same shop loads again, so its plain icon reflects the
        // unset made from the list row.
        val again = open(ShopDetailActivity::class.java, "bundle_shop_ID" to "S002")
        TestMall.waitFor { again.textOf(R.id.tv_shop_detail_name) == "Blue Pebble Shoes" }
        assertEquals(R.drawable.offer_add_favourite, again.findViewById<View>(R.id.iv_shop_detail_favourite).resId())

        // an offer favourited among the beauty offers is a favourite among the shop offers
        val beauty = open(BeautyActivity::class.java)
        beauty.click(R.id.btn_tab_beauty_gift)
        beauty.awaitShown(R.id.tv_offer_item_title, "Free eye check", "Skin care gift set")
        beauty.clickRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_favourite)
        beauty.awaitFavouriteSent()
        val promo = open(PromotionActivity::class.java)
        promo.click(R.id.btn_promo_tab_offers)
        // The shop-offers tab lists five offers, including the one favourited on the beauty
        // screen, so both screens read the same offer's flag.
        TestMall.waitFor { promo.shown(R.id.tv_offer_item_title).size == 5 }
        assertEquals(R.drawable.offer_add_favourite_added, promo.inRow(R.id.tv_offer_item_title, "Free eye check", R.id.iv_offer_item_favourite).resId())
    }

    /**
     * Clicks on the share icon and on the row body of the same offer row have separate effects;
     * the spinner with id pb staying GONE shows that neither click started a favourite request.
     */
    @Test
    fun offerRowClicksAreToldApart() {
        val a = open(PromotionActivity::class.java)
        a.click(R.id.btn_promo_tab_offers)
        TestMall.waitFor { a.shown(R.id.tv_offer_item_title).size == 5 }
        // share shares and leaves the favourite alone
        a.clickRow(R.id.tv_offer_item_title, "Second pot of tea free", R.id.iv_offer_item_share)
        // The shared text joins the offer's title and its description with one space.
        assertTrue(sharedText().contains("Second pot of tea free Order one pot of tea and get the second free."))
        assertEquals(View.GONE, a.findViewById<View>(R.id.pb).visibility)
        // expanding shows the terms and sends no favourite; collapsing hides them
        a.clickRow(R.id.tv_offer_item_title, "Second pot of tea free", R.id.ll_item_offer)
        // Only the expanded row's terms are visible, so the list has one entry; after the second
        // click on the same row it is empty again.
        assertEquals(listOf("One per table. While stock lasts."), a.shown(R.id.tv_offer_item_tnc))
        assertEquals(View.GONE, a.findViewById<View>(R.id.pb).visibility)
        a.clickRow(R.id.tv_offer_item_title, "Second pot of tea free", R.id.ll_item_offer)
        assertEquals(emptyList<String>(), a.shown(R.id.tv_offer_item_tnc))

        // A second promotion screen loads the offers again, and the plain icon shows that the
        // clicks above set no favourite on the server.
        val b = open(PromotionActivity::class.java)
        b.click(R.id.btn_promo_tab_offers)
        TestMall.waitFor { b.shown(R.id.tv_offer_item_title).size == 5 }
        assertEquals(R.drawable.offer_add_favourite, b.inRow(R.id.tv_offer_item_title, "Second pot of tea free", R.id.iv_offer_item_favourite).resId())
    }

    /**
     * Category 2 alone would list only its own shops. With a tag also given, the list shows the
     * tag's five shops from several categories and the title is the tag name, not the category
     * name.
     */
    @Test
    fun aTagWinsOverACategoryAndTheDiningEntryOpensDining() {
        val a = open(ShopListActivity::class.java, "bundle_shop_cat_id" to "2", "bundle_shop_cat_name" to "Books & Toys",
                "bundle_shop_list_tag" to "t1", "bundle_shop_list_tag_name" to "Family")
        a.awaitShown(R.id.tv_shop_name, "Blue Pebble Shoes", "Paper Lantern Books", "Little Sprout Toys", "Sunrise Bakery", "Copper Pot Kitchen")
        assertEquals("Family", a.title())

        // The dine flag makes the directory open on the dining tab with the dining categories,
        // while the shops tab is not selected.
        val dine = open(ShopDirectoryActivity::class.java, "bundle_shop_dir_show_dine" to true)
        dine.awaitShown(R.id.tv_shop_cat_name, "Cafe & Bakery", "Restaurants")
        assertTrue(dine.findViewById<View>(R.id.btn_shop_tab_dining).isSelected)
        assertFalse(dine.findViewById<View>(R.id.btn_shop_tab_shops).isSelected)
    }

    /**
     * After a normal load, the fragment's list callback is fed an answer with status 1 and an
     * empty list, which must swap the list for the no-result view.
     */
    @Test
    fun emptyListsShowTheNoResultText() {
        val movies = open(MovieListActivity::class.java)
        movies.awaitShown(R.id.tv_movie_item_title, "The Paper Lighthouse", "Comet Garden")
        val mf = movies.supportFragmentManager.findFragmentById(R.id.fl_content) as MovieListFragment
        // getListCallback is the callback the fragment's request reports to; calling onSuccess
        // directly plays a server answer without sending a request.
        mf.getListCallback.onSuccess(ApiResponseObject.GetMovieResponse().apply {
            status = 1; data = ApiResponseObject.MovieData().apply { movieList = ArrayList() }
        })
        assertEquals(View.VISIBLE, movies.findViewById<View>(R.id.tv_no_result).visibility)
        assertEquals(View.GONE, movies.findViewById<View>(R.id.recyclerview).visibility)

        val dir = open(ShopDirectoryActivity::class.java)
        dir.awaitShown(R.id.tv_shop_cat_name, "Fashion & Sports", "Books & Toys", "Lifestyle")
        val cf = dir.supportFragmentManager.findFragmentById(R.id.fl_content) as ShopCatsFragment
        cf.getListCallback.onSuccess(ApiResponseObject.ShopCategoryResponse().apply {
            status = 1; data = ApiResponseObject.ShopCategoryData().apply { categoryList = ArrayList() }
        })
        // The directory's no-result view shows the literal text "No result", and the list view is
        // hidden.
        assertEquals(listOf("No result"), dir.shown(R.id.tv_no_result))
        assertEquals(View.GONE, dir.findViewById<View>(R.id.recyclerview).visibility)
    }

    /**
     * The API language is changed while the screen is open; pause then resume must fetch the
     * roadshow list again, and the traditional Chinese titles show that the new request used the
     * new language.
     */
    @Test
    fun happeningsReloadedOnResumeShowTheRefreshedEvents() {
        // Built through a controller rather than open, so that the same activity instance can be
        // paused and resumed later.
        val c = Robolectric.buildActivity(PromotionActivity::class.java, intent(PromotionActivity::class.java)).setup()
        c.get().awaitShown(R.id.tv_roadshow_item_title, "Street Magic Show", "Kids' Drawing Corner")
        AppConstants.updateCurrentApiLanguage(LocaleHelper.LANG_TC)
        c.pause().resume()
        c.get().awaitShown(R.id.tv_roadshow_item_title, "街頭魔術表演", "兒童繪畫角")
    }

    /**
     * The adapter fills the first two activity dates into month and day views: the month as a
     * three-letter English name and the day without its leading zero, so the second date's day
     * shows as 5.
     */
    @Test
    fun stemActivityMonthsAreTheDatesMonths() {
        val item = ApiResponseObject.StemLabActivity().apply {
            name = "Build a Rover"; ageMin = "6"; ageMax = "12"; activityTime = "10:30"
            lastestActivityDate = arrayListOf("2025-02-10", "2025-04-05")
        }
        // The adapter is driven by hand, with no RecyclerView: a holder is created against a bare
        // FrameLayout parent and bound at position 0.
        val adapter = StemActivitiesAdapter(app, arrayListOf(item), null)
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf("Feb", "10", "Apr", "5"), listOf(holder.tvMonth1, holder.tvDay1, holder.tvMonth2, holder.tvDay2).map { it.text.toString() })
    }

    /**
     * Two short tags handed to the TagView constructor, before any layout pass, must end up in a
     * single row, so the view has one child.
     */
    @Test
    fun tagsGivenToTheirViewBeforeLayoutShareARow() {
        val tags = arrayListOf("Takeaway", "Family").map { n -> ApiResponseObject.TagObj().apply { name = n } }
        assertEquals(1, TagView(app, ArrayList(tags), View.OnClickListener {}).childCount)
    }

    /**
     * The movie row click starts MovieDetailActivity, and that started intent is then opened for
     * real. The trailer tap passes the watch URL on, and the player rewrites it to the embed form
     * with autoplay=1 before loading it.
     */
    @Test
    fun aYoutubeTrailerOpensTheYoutubePlayer() {
        val list = open(MovieListActivity::class.java)
        list.awaitShown(R.id.tv_movie_item_title, "The Paper Lighthouse", "Comet Garden")
        list.clickRow(R.id.tv_movie_item_title, "Comet Garden", R.id.ll_item_container)
        val a = open(startedScreen(MovieDetailActivity::class.java), MovieDetailActivity::class.java)
        TestMall.waitFor { a.textOf(R.id.tv_movie_detail_title) == "Comet Garden" }
        a.click(R.id.iv_movie_trailer)
        val trailer = startedScreen(YoutubePlayerActivity::class.java)
        assertEquals("https://www.youtube.com/watch?v=CometGarden", trailer.getStringExtra("bundle_web_url"))
        val player = open(trailer, YoutubePlayerActivity::class.java)
        assertEquals("https://www.youtube.com/embed/CometGarden?autoplay=1", shadowOf(player.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    /**
     * The first gift's points show as its lowest value with a trailing "+" and the second's as a
     * plain number. A gift out of stock puts "Out of stock" on a new line after the label.
     */
    @Test
    fun giftRowsShowTheLowestPointsAndTheStockLeft() {
        val a = open(OCKidsActivity::class.java)
        a.click(R.id.btn_ockids_tab3)
        a.awaitShown(R.id.tv_gift_item_title, "Drawing Kit", "Puzzle Box")
        assertEquals(listOf("200+", "500"), a.shown(R.id.tv_gift_item_pts))
        assertEquals(listOf("Available: 5", "Available: \nOut of stock"), a.shown(R.id.tv_gift_item_qty))
        // Clicking a gift row expands its sub-items, each showing its own stock; here the
        // out-of-stock one comes first.
        a.clickRow(R.id.tv_gift_item_title, "Drawing Kit", R.id.cl_item_container)
        a.awaitShown(R.id.tv_subitem_qty, "Available: \nOut of stock", "Available: 5")

        // a group with no details is left out, and the groups after it still show
        (a.supportFragmentManager.findFragmentById(R.id.fl_content) as KidsGiftFragment).setupContent(ApiResponseObject.SinoOCKidsResponse().apply {
            // setupContent gets two category 2 groups. The first has an empty giftDetail list and
            // must be skipped without stopping the loop, so the second, "Kite", still shows as a
            // row.
            giftGroup = arrayListOf(ApiResponseObject.SinoIDGiftGroupObject().apply { category = 2; giftDetail = ArrayList() },
                ApiResponseObject.SinoIDGiftGroupObject().apply { category = 2; nameEn = "Kite"; giftDetail = arrayListOf(ApiResponseObject.SinoIDGiftDetailObject().apply {
                    // An end date far in the future keeps the Kite detail inside its redeem
                    // window.
                    submitType = "all"; quantity = 2; point = 100; redeemEndDate = "2999-01-01 00:00:00" }) })
        })
        a.awaitShown(R.id.tv_gift_item_title, "Kite")
    }

    /**
     * Four venue links are tried: the promotion's place, its sub-promotion's place, the STEM lab's
     * place and the activity's place. Each PlaceObj carries only placeStr and no map id, and each
     * click must still start the map screen.
     */
    @Test
    fun placesWithoutAMapIdOpenTheMapWithNoTarget() {
        fun place(s: String) = ApiResponseObject.PlaceObj().apply { placeStr = s }
        val promo = open(PromotionDetailActivity::class.java, "bundle_promo_ID" to "11")
        TestMall.waitFor { promo.textOf(R.id.tv_promo_detail_title) == "Summer Lantern Walk" }
        (promo.supportFragmentManager.findFragmentById(R.id.fl_content) as PromotionDetailFragment).getPromoDetailCallback.onSuccess(
            ApiResponseObject.PromotionDetailResponse().apply { status = 1; data = ApiResponseObject.PromotionDetail().apply {
                // This answer replaces the loaded promotion with one whose own place and
                // sub-promotion place have text only.
                place = place("Atrium"); subPromotionList = arrayListOf(ApiResponseObject.SubPromotion().apply { place = place("Annex") }) } })
        val lab = open(StemLabActivity::class.java)
        lab.awaitShown(R.id.tv_stem_activity_title, "Build a Rover", "Paper Circuits")
        (lab.supportFragmentManager.findFragmentById(R.id.fl_content) as StemLabFragment).getStemLabCallback.onSuccess(
            ApiResponseObject.StemLabResponse().apply { status = 1; data = ApiResponseObject.StemLabData().apply { place = place("Lab") } })
        val stem = open(StemLabDetailActivity::class.java, "bundle_stemlab_Activity_ID" to "5")
        TestMall.waitFor { stem.textOf(R.id.tv_stemlab_detail_title) == "Build a Rover" }
        (stem.supportFragmentManager.findFragmentById(R.id.fl_content) as StemLabDetailFragment).getStemLabDetailCallback.onSuccess(
            ApiResponseObject.StemLabDetailResponse().apply { status = 1; data = ApiResponseObject.StemLabDetail().apply { ageMax = "0"; place = place("Lab") } })
        // clickRow finds the venue view showing the given text and clicks that same view, so both
        // venue rows are clicked.
        promo.clickRow(R.id.tv_promo_detail_venue, "Atrium", R.id.tv_promo_detail_venue)
        promo.clickRow(R.id.tv_promo_detail_venue, "Annex", R.id.tv_promo_detail_venue)
        lab.click(R.id.tv_stemlab_location)
        stem.click(R.id.tv_stemlab_detail_location)
        // startedScreen is read once for each of the four clicks above. Every intent must carry
        // the promo key with a null value, which hasExtra and a null getStringExtra together
        // check.
        for (i in 1..4) assertTrue(startedScreen(MallNaviLandingMapActivity::class.java).run { hasExtra("bundle_navi_from_promo") && getStringExtra("bundle_navi_from_promo") == null })
    }

    /**
     * The tab chosen on the lab screen before the detail opens decides the detail's more-detail
     * button: hidden after the general-shoppers tab, visible after the member tab. Its click
     * starts a view intent on a fixed link.
     */
    @Test
    fun stemDetailHidesEmptyRowsAndOffersTheClubAppToMembersOnly() {
        val lab = open(StemLabActivity::class.java)
        lab.awaitShown(R.id.tv_stem_activity_title, "Build a Rover", "Paper Circuits")
        lab.click(R.id.btn_stemlab_general_shoppers)
        val shopper = open(StemLabDetailActivity::class.java, "bundle_stemlab_Activity_ID" to "6")
        TestMall.waitFor { shopper.textOf(R.id.tv_stemlab_detail_title) == "Paper Circuits" }
        // This activity's age row reads "Age 8+", and its redemption venue row, having nothing to
        // show, is GONE.
        assertEquals("Age 8+", shopper.textOf(R.id.tv_stemlab_detail_age))
        assertEquals(View.GONE, shopper.findViewById<View>(R.id.ll_redemption_venue).visibility)
        assertEquals(View.GONE, shopper.findViewById<View>(R.id.btn_stemlab_more_detail).visibility)

        lab.click(R.id.btn_stemlab_oc_member)
        val member = open(StemLabDetailActivity::class.java, "bundle_stemlab_Activity_ID" to "6")
        TestMall.waitFor { member.findViewById<View>(R.id.btn_stemlab_more_detail).visibility == View.VISIBLE }
        member.click(R.id.btn_stemlab_more_detail)
        assertEquals("http://goo.gl/GNTd1y", started().dataString)
    }

    /**
     * A promotion with one image hides the page indicator. With a start date and no end, it shows
     * one formatted date and no time row.
     */
    @Test
    fun oneImageHidesTheIndicatorAndAStartOnlyDateItsTime() {
        val promo = open(PromotionDetailActivity::class.java, "bundle_promo_ID" to "12")
        TestMall.waitFor { promo.textOf(R.id.tv_promo_detail_title) == "Bakery Week" }
        assertEquals(View.GONE, promo.findViewById<View>(R.id.icon_indicator).visibility)
        assertEquals(listOf(fmt(day(0))), promo.shown(R.id.tv_promo_detail_date))
        assertEquals(emptyList<String>(), promo.shown(R.id.tv_promo_detail_time))
        // no end time: the calendar insert opens with the title only
        promo.click(R.id.iv_add_to_calendar)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ListView).performItemClick(null, 0, 0)
        val insert = started()
        assertEquals("Bakery Week", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertFalse(insert.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME))
        // no image list at all: an empty pager
        (promo.supportFragmentManager.findFragmentById(R.id.fl_content) as PromotionDetailFragment).getPromoDetailCallback.onSuccess(
            ApiResponseObject.PromotionDetailResponse().apply { status = 1; data = ApiResponseObject.PromotionDetail().apply { imageList = null } })
        assertEquals(0, promo.findViewById<ViewPager>(R.id.vp_promo_detail).adapter!!.count)

        val shop = open(ShopDetailActivity::class.java, "bundle_shop_ID" to "S002")
        TestMall.waitFor { shop.textOf(R.id.tv_shop_detail_name) == "Blue Pebble Shoes" }
        assertEquals(View.GONE, shop.findViewById<View>(R.id.icon_indicator).visibility)
        // ViewPager creates page views during layout, so the single page view is awaited before it
        // is clicked.
        TestMall.waitFor { (shop.findViewById<ViewPager>(R.id.vp_shop_detail) as ViewGroup).childCount == 1 }
        // Clicking the page opens the image viewer at index 0 with the shop's one image path and
        // the imageList flag set.
        assertTrue(shop.findViewById<View>(R.id.rl_item_container).performClick())
        val viewer = startedScreen(ViewPagerImageViewerActivity::class.java)
        assertTrue(viewer.getBooleanExtra("imageList", false))
        assertEquals(0, viewer.getIntExtra("selected_image", -1))
        assertEquals(listOf("${server}img/shop-S002-0.png"), viewer.getStringArrayListExtra("imagePathArray"))
    }
}
