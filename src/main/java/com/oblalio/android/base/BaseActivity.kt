/*
 * Provides a shared shell for the app's screens: a header with back, menu, search and title, a
 * right-hand drawer menu, and a bottom tab bar, all inflated from one layout and wired in
 * onCreate. Subclasses override getLayoutID and isFullScreen to choose the layout and status-bar
 * treatment, and onMenuClicked to react before the drawer opens. Drawer rows and tabs lead to
 * other screens through a family of start...FromMenu methods, most of which clear the existing
 * task with finishAffinity and turn off the transition animation. A companion-held tabSelected
 * value is written before navigating and read by the next screen's onCreate to highlight the
 * matching bottom tab. Back handling, locale wrapping and the location-permission result are also
 * handled here for every subclass.
 */
package com.oblalio.android.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.GeoFenceHelper
import com.oblalio.android.LocaleHelper
import com.oblalio.android.ParkingHelper
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.activity.AboutUsActivity
import com.oblalio.android.activity.BeautyActivity
import com.oblalio.android.activity.MainActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.MovieListActivity
import com.oblalio.android.activity.OCKidsActivity
import com.oblalio.android.activity.ParkingActivity
import com.oblalio.android.activity.PromotionActivity
import com.oblalio.android.activity.SPlusActivity
import com.oblalio.android.activity.SearchActivity
import com.oblalio.android.activity.ServiceAndFacilityActivity
import com.oblalio.android.activity.SettingActivity
import com.oblalio.android.activity.ShopDirectoryActivity
import com.oblalio.android.activity.StemLabActivity
import com.oblalio.android.activity.TransportationActivity
import com.oblalio.android.dp

/**
 * Abstract, so each screen is a subclass; every subclass layout must contain the ids connectViews
 * looks up, or the matching fields stay null and their listeners are never attached.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * These view fields stay null until connectViews runs inside onCreate after setContentView, so
     * subclasses must not read them before calling super.onCreate.
     */
    var drawer: DrawerLayout? = null
    var llTitlebar: LinearLayout? = null
    var llFrameContents: LinearLayout? = null
    var rlTitle: RelativeLayout? = null
    var ivBack: ImageView? = null
    var ivLogo: ImageView? = null
    var ivMenu: ImageView? = null
    var ivSearch: ImageView? = null
    var ivFavourite: ImageView? = null
    var tvTitle: TextView? = null
    var flContent: FrameLayout? = null
    var flSubHeader: FrameLayout? = null
    var drawerContent: RelativeLayout? = null
    var btnTabHome: Button? = null
    var btnTabNavi: Button? = null
    var btnTabDine: Button? = null
    var btnTabShop: Button? = null
    var btnTabSPlus: ImageView? = null

    /**
     * Looks up header, drawer and tab views in the inflated content and attaches all click
     * listeners; it must run after setContentView, because before that every findViewById returns
     * null.
     */
    private fun connectViews() {
        drawer = findViewById(R.id.drawer)
        drawerContent = findViewById(R.id.rl_drawer_content_container)
        llTitlebar = findViewById(R.id.ll_titlebar)
        rlTitle = findViewById(R.id.rl_title)
        llFrameContents = findViewById(R.id.ll_fl_contents)
        ivFavourite = findViewById(R.id.iv_header_favourite)
        ivBack = findViewById(R.id.iv_header_back)
        ivLogo = findViewById(R.id.iv_header_logo)
        ivSearch = findViewById(R.id.iv_header_search)
        ivMenu = findViewById(R.id.iv_header_menu)
        tvTitle = findViewById(R.id.tv_header_title)
        flContent = findViewById(R.id.fl_content)
        flSubHeader = findViewById(R.id.fl_sub_header)
        btnTabHome = findViewById(R.id.btn_bottom_tab_home)
        btnTabNavi = findViewById(R.id.btn_bottom_tab_navigation)
        btnTabDine = findViewById(R.id.btn_bottom_tab_dine)
        btnTabShop = findViewById(R.id.btn_bottom_tab_shop)
        btnTabSPlus = findViewById(R.id.iv_btm_splus)

        ivSearch?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Search)
                showSearchActivity()
            }
        })

        // The non-null assertion means the layout must contain tv_header_title or this throws; the
        // title text shrinks from 21sp down to 13sp in 1sp steps to fit its box.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle!!, 13, 21, 1, TypedValue.COMPLEX_UNIT_SP)
        btnTabHome?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startHomeFromMenu()
            }
        })
        btnTabShop?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startShopDirectoryFromMenu()
            }
        })
        btnTabDine?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startShopDirectoryDiningFromMenu()
            }
        })
        btnTabNavi?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startMallNaviFromMenu()
            }
        })
        btnTabSPlus?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startSPlusFromMenu()
            }
        })
        // The sub-header starts hidden on every screen; a subclass that needs it makes it visible
        // after super.onCreate.
        flSubHeader?.setVisibility(View.GONE)
        // Every drawer row in menuLayoutIDs shares one listener; ids absent from the current
        // layout are skipped by the safe call.
        menuLayoutIDs.forEach { id ->
            findViewById<View>(id)?.apply {
                setOnClickListener(menuClickListener)
            }
        }
        ivMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The hook runs before the drawer opens, so a subclass can update state that the
                // menu shows.
                onMenuClicked()
                // The drawer sits on the right edge; menuClickListener closes it with the same
                // gravity.
                drawer?.openDrawer(Gravity.RIGHT)
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Menu)
            }
        })

        ivBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        // These four rows are shown or hidden by Configure flags; a hidden row keeps its listener
        // but cannot be tapped.
        findViewById<TextView>(R.id.tv_menu_kids)?.apply {
            visibility = if (Configure.showOCKids) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_menu_stem_lab)?.apply {
            visibility = if (Configure.showStemLab) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_menu_beauty)?.apply {
            visibility = if (Configure.showMenuBeauty) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_menu_movie)?.apply {
            visibility = if (Configure.showMovie) View.VISIBLE else View.GONE
        }

    }

    /**
     * Ids of all drawer rows. A new row needs its id here and a branch in menuClickListener,
     * otherwise tapping it only closes the drawer and clears the tab highlight.
     */
    var menuLayoutIDs = intArrayOf(
        R.id.tv_menu_home, R.id.tv_menu_reward, R.id.tv_menu_promotion, R.id.tv_menu_kids, R.id.tv_menu_stem_lab,
        R.id.tv_menu_shop, R.id.tv_menu_dine, R.id.tv_menu_movie, R.id.tv_menu_mall_navigation, R.id.tv_menu_parking, R.id.tv_menu_transportation, R.id.tv_menu_service,
        R.id.tv_menu_about_us, R.id.tv_menu_favourite, R.id.tv_menu_settings , R.id.tv_menu_beauty
    )

    /**
     * Shared handler for drawer rows: it closes the drawer, resets tabSelected, then logs the
     * section and dispatches on the tapped view's id.
     */
    var menuClickListener = View.OnClickListener { v ->
        try {
            // Exceptions from closing the drawer are swallowed so that the navigation below still
            // runs.
            drawer?.closeDrawer(Gravity.RIGHT)
        } catch (e: Exception) {
        }
        // Resetting first means drawer entries that are not tabs leave no tab highlighted on the
        // next screen. Example: tapping the shop row sets NONE, then startShopDirectoryFromMenu
        // sets SHOP, and the new screen's onCreate selects btnTabShop.
        tabSelected = TABSELECTED.NONE
        when (v.id) {
            R.id.tv_menu_home -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Home)
                startHomeFromMenu()
            }
            R.id.tv_menu_reward -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Rewards)
                startRewardFromMenu()
            }
            R.id.tv_menu_promotion -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Promotions)
                startPromotionFromMenu()
            }
            R.id.tv_menu_shop -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Shop)
                startShopDirectoryFromMenu()
            }
            R.id.tv_menu_dine -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Dining)
                startShopDirectoryDiningFromMenu()
            }
            R.id.tv_menu_movie -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Movies)
                startMovieListFromMenu()
            }
            R.id.tv_menu_mall_navigation -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Mall_Navi)
                startMallNaviFromMenu()
            }
            R.id.tv_menu_parking -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Parking)
                startParkingFromMenu()
            }
            R.id.tv_menu_transportation -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Transportation)
                startTransportationFromMenu()
            }
            R.id.tv_menu_about_us -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_About)
                startAboutUsFromMenu()
            }
            R.id.tv_menu_service -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Service)
                startServiceAndFacilityFromMenu()
            }
            R.id.tv_menu_favourite -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Favourite)
                startFavouriteFromMenu()
            }
            R.id.tv_menu_settings -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Settings)
                startSettingsFromMenu()
            }
            R.id.tv_menu_kids -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_OCKids)
                startOCKidsFromMenu()
            }
            R.id.tv_menu_stem_lab -> {
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_STEM_Lab)
                startStemFromMenu()
            }
            R.id.tv_menu_beauty -> {
                startBeautyFromMenu()
            }
        }
    }


    /**
     * Sets HOME even on the early-return path; no onCreate follows in that case, so the visible
     * highlight does not change. Otherwise it starts MainActivity, turns off the animation and
     * finishes every activity of this task, so home becomes the only screen.
     */
    private fun startHomeFromMenu() {
        tabSelected = TABSELECTED.HOME
        if (this is MainActivity)
            return
        val intent = Intent(this@BaseActivity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        overridePendingTransition(0, 0)
        finishAffinity()
    }

    /**
     * Opens SPlusActivity on top of the current screen with no flags and no finishAffinity, so
     * Back returns here.
     */
    private fun startRewardFromMenu() {
        val intent = Intent(this@BaseActivity, SPlusActivity::class.java)
        startActivity(intent)
    }

    /**
     * Same pattern as most routes below: do nothing if already on the target, otherwise start it
     * with CLEAR_TOP, finish the current task and turn off the transition animation.
     */
    private fun startPromotionFromMenu() {
        if (this is PromotionActivity)
            return
        val intent = Intent(this@BaseActivity, PromotionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }


    /**
     * Public so that subclasses can call it directly; it never sets tabSelected, so the highlight
     * on the next screen is whatever value was last written (NONE when reached from the drawer).
     */
    fun startOCKidsFromMenu() {
        if (this is OCKidsActivity)
            return
        val intent = Intent(this@BaseActivity, OCKidsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    fun startStemFromMenu() {
        if (this is StemLabActivity)
            return
        val intent = Intent(this@BaseActivity, StemLabActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }


    /**
     * Unlike the other routes there is no early return: it launches even from
     * ShopDirectoryActivity, so switching between the shop and dine views works there, and in that
     * case the current task is not finished.
     */
    private fun startShopDirectoryFromMenu() {
        tabSelected = TABSELECTED.SHOP
        val intent = Intent(this@BaseActivity, ShopDirectoryActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        if (this !is ShopDirectoryActivity)
            finishAffinity()
        overridePendingTransition(0, 0)
    }

    /**
     * Differs from startShopDirectoryFromMenu only by the boolean extra bundle_shop_dir_show_dine
     * set to true and by DINE as the tab value.
     */
    private fun startShopDirectoryDiningFromMenu() {
        tabSelected = TABSELECTED.DINE
        val intent = Intent(this@BaseActivity, ShopDirectoryActivity::class.java)
        intent.putExtra("bundle_shop_dir_show_dine", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        if (this !is ShopDirectoryActivity)
            finishAffinity()
        overridePendingTransition(0, 0)
    }

    private fun startMovieListFromMenu() {
        if (this is MovieListActivity)
            return
        val intent = Intent(this@BaseActivity, MovieListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    /**
     * Sets MALL before the early return; MALL maps to btnTabNavi in onCreate.
     */
    private fun startMallNaviFromMenu() {
        tabSelected = TABSELECTED.MALL
        if (this is MallNaviLandingMapActivity)
            return
        val intent = Intent(this@BaseActivity, MallNaviLandingMapActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    private fun startParkingFromMenu() {
        if (this is ParkingActivity)
            return
        val intent = Intent(this@BaseActivity, ParkingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    private fun startTransportationFromMenu() {
        if (this is TransportationActivity)
            return
        val intent = Intent(this@BaseActivity, TransportationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    private fun startServiceAndFacilityFromMenu() {
        if (this is ServiceAndFacilityActivity)
            return
        val intent = Intent(this@BaseActivity, ServiceAndFacilityActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    private fun startAboutUsFromMenu() {
        if (this is AboutUsActivity)
            return
        val intent = Intent(this@BaseActivity, AboutUsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    /**
     * On MainActivity this calls its doAnimateFavouriteDown instead of navigating. Anywhere else
     * it restarts MainActivity with bundle_show_favourite set to true, and tabSelected stays NONE
     * from the drawer listener.
     */
    private fun startFavouriteFromMenu() {
        if (this is MainActivity) {
            this.doAnimateFavouriteDown()
            return
        }
        // Home
        val intent = Intent(this@BaseActivity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("bundle_show_favourite", true)
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    /**
     * Search opens on top without finishing this screen, so Back returns here.
     */
    private fun showSearchActivity() {
        startActivity(Intent(this@BaseActivity, SearchActivity::class.java))
        overridePendingTransition(0, 0)
    }

    /**
     * Empty by default; subclasses override it to act just before the drawer opens.
     */
    open fun onMenuClicked() {}
    fun showFavourite() {

    }

    // Overrides Activity.setTitle, so title = ... and setTitle(text) both reach the header.
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        tvTitle?.setText(title)
        // With the search icon visible, the title container gets a 30dp left margin, otherwise
        // none. Both casts expect rlTitle to exist inside a LinearLayout parent, or they throw.
        if (ivSearch != null && ivSearch!!.getVisibility() == View.VISIBLE) {
            (rlTitle?.layoutParams as LinearLayout.LayoutParams).setMargins(dp(30), 0, 0, 0)
        } else {
            (rlTitle?.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, 0)
        }
    }

    /**
     * Visibility is set first, then the current title is re-applied so that setTitle recomputes
     * the margin for the new state.
     */
    fun setShowSearchButton(show: Boolean) {
        ivSearch?.setVisibility(if (show) View.VISIBLE else View.GONE)
        setTitle(tvTitle?.getText())
    }

    /**
     * With the top margin of the content column at zero, the content starts under the title bar,
     * and the bar switches to the mask background; llFrameContents must sit inside a
     * RelativeLayout for the cast to succeed.
     */
    fun hideTopTitleBar() {
        (llFrameContents?.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
        llTitlebar?.setBackgroundResource(R.drawable.title_bar_bg_mask)
    }

    /**
     * Hiding search here does not recompute the title margin; that happens only on the next
     * setTitle or setShowSearchButton call.
     */
    fun hideTopBarItems() {
        ivMenu?.setVisibility(View.GONE)
        ivSearch?.setVisibility(View.GONE)
    }

    private fun startSettingsFromMenu() {
        if (this is SettingActivity) {
            return
        }
        val intent = Intent(this@BaseActivity, SettingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    fun startBeautyFromMenu() {
        if (this is BeautyActivity) {
            return
        }
        val intent = Intent(this@BaseActivity, BeautyActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    /**
     * Handler for the bottom S+ tab: it opens SPlusActivity on top of this screen and leaves
     * tabSelected as it was.
     */
    private fun startSPlusFromMenu() {
        startActivity(Intent(this@BaseActivity, SPlusActivity::class.java))
    }

    /**
     * Window flags are set before super.onCreate and setContentView: on KitKat and later the
     * status bar becomes translucent, and on Lollipop and later it also gets the status_bar_bg
     * colour.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (isFullScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = 0
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_bg)
            }

        }
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())
        connectViews()
        // Reads the static value written by the screen that launched this one; NONE, or a screen
        // opened without any route here, highlights no tab.
        when (tabSelected) {
            TABSELECTED.HOME -> btnTabHome?.isSelected = true
            TABSELECTED.MALL -> btnTabNavi?.isSelected = true
            TABSELECTED.DINE -> btnTabDine?.isSelected = true
            TABSELECTED.SHOP -> btnTabShop?.isSelected = true
            else ->{}
        }

        // With a translucent status bar the content draws under it, so the title bar and the
        // drawer menu get 24dp of top padding to sit below that area.
        if (isFullScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            llTitlebar?.setPadding(0, dp(24), 0, 0)
            findViewById<RelativeLayout>(R.id.rl_drawer_menu_container)?.setPadding(0, dp(24), 0, 0)
        }

    }

    /**
     * Subclasses return their own layout, which must still hold the header, drawer and tab ids
     * used by connectViews.
     */
    open fun getLayoutID(): Int = R.layout.activity_base


    /**
     * Defaults to false; a subclass returns true to get the translucent status bar and the extra
     * top padding set up in onCreate.
     */
    open fun isFullScreen(): Boolean {
            return false
        }

    /**
     * Same as the parking route, but it also logs the parking section itself and sets the extra
     * parking_hour_reminder to true; public so that other code can open parking in reminder mode.
     */
    fun startParkingWithPush() {
        if (this is ParkingActivity) {
            return
        }
        FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Parking)
        val intent = Intent(this@BaseActivity, ParkingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("parking_hour_reminder", true)
        startActivity(intent)
        finishAffinity()
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * One value shared by all screens for the life of the process, written by the routes
         * before they start a screen and read in onCreate; after the process restarts it begins
         * again at NONE.
         */
        var tabSelected: TABSELECTED = TABSELECTED.NONE
    }

    enum class TABSELECTED {
        HOME, MALL, DINE, SHOP, NONE
    }

    /**
     * Three cases. A non-home screen that is the task root opens MainActivity and finishes the
     * task; MainActivity finishes the task and ends the process; any other screen uses the default
     * back behaviour. Example: a screen reached through a finishAffinity route is alone in its
     * task, so Back leads home instead of leaving the app.
     */
    override fun onBackPressed() {
        Utility.hideSoftKeyboard(this)
        val isHomeActivity = this is MainActivity
        if (!isHomeActivity && isTaskRoot) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finishAffinity()
        } else if (isHomeActivity) {
            finishAffinity()
            System.exit(0)
        } else super.onBackPressed()

    }

    /**
     * The base context is wrapped by LocaleHelper.setLocale before anything else uses it, so this
     * screen's resources resolve in the locale that helper picks.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(base))
        Log.e("Base", "attachBaseContext")
    }

    override fun onResume() {
        super.onResume()
        Log.e("Base", "onResume")
    }


    /**
     * ParkingHelper asks for location from whichever screen shows (code 103): its grant is handled
     * here for every screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant marks location as allowed and starts geofencing. A denial, or an empty result
        // array when the request was interrupted, marks it as not allowed.
        if (requestCode == AppConstants.PERMISSION_REQUEST_FINE_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ParkingHelper.isLocationPermissionGranted = true
                GeoFenceHelper.startFencing()
            } else {
                ParkingHelper.isLocationPermissionGranted = false
            }
        }
    }

    override fun finish() {
        // Hides the soft keyboard whenever this screen closes itself through finish, before the
        // activity goes away.
        Utility.hideSoftKeyboard(this)
        super.finish()
    }
}
