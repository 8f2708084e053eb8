/*
 * Runs the app's landing screen and a favourites panel that slides down over it from under the
 * title bar. onCreate highlights the home tab, puts the landing fragment in fl_content, and wires
 * the panel. It then acts on launch extras, re-registers the push token when flagged, and fetches
 * an ad at most once per process. The panel's state is its visibility plus translationY: GONE
 * means closed, 0 means fully open, and a negative value means pushed up by that many pixels. The
 * header button, the overlay, the drag handle and the show/hide/slide-down methods all change that
 * one pair of values, with the overlay shown and hidden alongside the panel.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.MallConfigure
import com.oblalio.android.ParkingHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.api.ApiRequestObject
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.fragment.LandingFragment
import com.oblalio.android.fragment.favourite.FavouriteOfferFragment
import com.oblalio.android.fragment.favourite.FavouriteShopFragment

/**
 * Serves as its own click listener: onClick picks a branch by the clicked view's id, and
 * initFavourite registers it on ivFavourite.
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * Raw screen Y of the ACTION_DOWN that began the current drag; during a drag the panel's
     * translationY is measured from this point.
     */
    var startY: Float = 0f
    /**
     * Set on ACTION_DOWN and cleared once the finger goes above the title bar; a move follows the
     * finger only while this is true.
     */
    var startDragging: Boolean = false
    /**
     * True when the latest MOVE ended lower on screen than the one before it; on release it
     * decides between reopening and closing the panel.
     */
    var isDragDown: Boolean = false
    var lastYPos: Float = 0f
    /**
     * Duration in ms for a slide that covers the panel's whole height; shorter slides get a
     * proportional share of it.
     */
    val ANIMATE_TIME_FOR_FAVOURITE: Long = 400
    var viewFavourite: View? = null
    var ivOverlay: ImageView? = null
    var ivDragButton: ImageView? = null
    var flFavourite: FrameLayout? = null
    var btnFavouriteShop: TextView? = null
    var btnFavouriteOffer: TextView? = null

    companion object {
        /**
         * Lives in the companion object, so it is shared by every MainActivity instance for as
         * long as the process lives, and the ad opens at most once per session.
         */
        var crazyAdShown: Boolean = false
    }

    ///////////////////////////////////////////////////////////////////////////
    // OnClick
    ///////////////////////////////////////////////////////////////////////////

    override fun onClick(v: View?) {
        // Each branch casts the view's tag to the type it expects: an Int promo id, a String shop
        // id, or a MovieListItem. A view with no id, or an unmatched id, does nothing.
        when (v?.id) {
        // 首頁
            R.id.cl_item_container -> { // 首頁 活動&精選
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Promotions)
                val bundle = Bundle()
                // The Int tag becomes the String extra, for example 42 becomes "42".
                val promo_ID: String = (v.tag as Int).toString()
                bundle.putString("bundle_promo_ID", promo_ID)
                val intent = Intent(this, PromotionDetailActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.ll_favourite_shop_item_container -> { // favourite shop item
                val intent = Intent(this, ShopDetailActivity::class.java)
                intent.putExtra("bundle_shop_ID", v.tag as String)
                startActivity(intent)
            }
            R.id.iv_landing_beauty_banner -> { // 首頁 Beauty
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Beauty)
                startBeautyFromMenu()
            }
            R.id.iv_oclab -> { // 首頁 OCLab
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_STEM_Lab)
                startStemFromMenu()
            }
            R.id.iv_ockids -> { // 首頁 OCKids
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_OCKids)
                startOCKidsFromMenu()
            }
            R.id.ll_landing_parking -> { // 首頁 Parking
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Car_Vacancy)
                val intentParking = Intent(this, ParkingActivity::class.java)
                intentParking.putExtra("parking", true)
                startActivity(intentParking)
            }
            R.id.rl_item_container -> { // 首頁 What's Hot
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_WhatsHot)
                val intentShop = Intent(this, ShopDetailActivity::class.java)
                intentShop.putExtra("bundle_shop_ID", v.tag as String)
                startActivity(intentShop)
            }
            R.id.ll_landing_movie_item_container -> { // 首頁 Movie item
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Movies)
                val bundle = Bundle()
                bundle.putSerializable("MovieListItem", v.tag as ApiResponseObject.MovieListItem)
                val intent_Movie = Intent(this, MovieDetailActivity::class.java)
                intent_Movie.putExtras(bundle)
                startActivity(intent_Movie)
            }

            // favourite
            R.id.iv_header_favourite -> { // toggle the favourite panel
                FirebaseAnalyticsHelper.getInstance().logSectionSelected(FirebaseAnalyticsHelper.SECTION_Favourite)

                // If the panel is visible it slides up and hides. Otherwise it is made visible,
                // translationY is set to 0, and doAnimateFavouriteDown reads that 0 as fully
                // hidden, moves the panel to -height and slides it down.
                if (viewFavourite?.visibility == View.VISIBLE) {
                    if (viewFavourite?.translationY == 0.0f) {
                        doHideFavourite()
                    } else {
                        doHideFavourite()
                    }
                } else {
                    doShowFavourite()
                    viewFavourite?.translationY = 0.0f
                    doAnimateFavouriteDown()
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Activity life cycle
    ///////////////////////////////////////////////////////////////////////////


    override fun getLayoutID(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Records HOME as the selected tab in BaseActivity's shared state and highlights only the
        // home tab button.
        BaseActivity.tabSelected = BaseActivity.TABSELECTED.HOME
        btnTabNavi?.isSelected = false
        btnTabDine?.isSelected = false
        btnTabShop?.isSelected = false
        btnTabHome?.isSelected = true

        // The landing screen shows the logo and favourite icon instead of a back arrow, with an
        // empty title.
        ivBack?.visibility = View.GONE
        ivLogo?.visibility = View.VISIBLE
        ivFavourite?.visibility = View.VISIBLE
        title = ""

        // initFavourite must run before handleIntent, because handleIntent may animate the panel
        // views that initFavourite looks up.
        startLandingFragment()

        initFavourite()

        // handle push notification
        handleIntent(intent)

        // register push token if needupdate
        if (PreferenceUtils.getNeedUpdatePushToken(this))
            // The flag is cleared only after a successful register call in updatePushToken, so a
            // failed attempt is retried on the next onCreate.
            updatePushToken()

        if (!crazyAdShown)
            // onSuccess checks the flag again, because the request is asynchronous and another
            // instance may have shown the ad in the meantime.
            checkCrazyAd()

        ParkingHelper.checkAndRequestPermissions(this, true)
    }

    /**
     * For an instance that already exists, new launch extras go through the same handling as in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // The 200 ms delay makes the slide-down run after the 100 ms GONE that initFavourite
        // posts, so that hide does not close the panel again.
        if (intent != null && intent.getBooleanExtra("bundle_show_favourite", false)) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    doAnimateFavouriteDown()
                }
            }, 200)
        }

        // Comparing with true covers a null intent, where the safe call yields null rather than
        // false.
        if (intent?.getBooleanExtra("parking_hour_reminder", false) == true){
            startParkingWithPush()
        }

        if (intent != null && intent.getBooleanExtra("bundle_show_parking_sdk", false))
            ParkingHelper.startSDK(this)


    }

    fun checkCrazyAd() {
        // The request carries the current API language and the device UDID; the response is
        // delivered to onSuccess.
        val api = Configure.getCrazyAdApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this))
        val updateTask = ConnectionMgr.GeneralAsyncTask(api, null, ApiResponseObject.CrazyAdResponse::class.java,
            object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.CrazyAdResponse>() {
                override fun onSuccess(result: ApiResponseObject.CrazyAdResponse?) {
                    try {
                        // prevent from multi show during one app session
                        if (!crazyAdShown) {
                            // A null list counts as size 0, so CrazyAdActivity starts only when
                            // the list has at least one item, and it receives the whole data
                            // object as a Serializable.
                            if (result?.data?.crazyAdList != null && (result?.data?.crazyAdList?.size ?: 0) > 0) {
                                crazyAdShown = true
                                val intentCrazyAd = Intent(this@MainActivity, CrazyAdActivity::class.java)
                                val bundle = Bundle()
                                bundle.putSerializable("CrazyAdData", result?.data)
                                intentCrazyAd.putExtras(bundle)
                                startActivity(intentCrazyAd)
                            }
                        }
                    } catch (e: Exception) {
                        // If launching the ad throws, the flag is cleared, so a later onCreate may
                        // fetch it again.
                        crazyAdShown = false
                    }
                }
            })
        // execute starts the request in the background; nothing below it waits for the result.
        updateTask.execute()

    }

    fun initFavourite() {
        viewFavourite = findViewById(R.id.view_favourite)
        ivOverlay = findViewById(R.id.iv_overlay)
        ivDragButton = findViewById(R.id.iv_landing_favourite_drag)
        flFavourite = findViewById(R.id.fl_landing_favourite)
        btnFavouriteShop = findViewById(R.id.tv_favourite_shop)
        btnFavouriteOffer = findViewById(R.id.tv_favourite_offers)

        // Tapping the dimmed overlay closes the panel with the slide-up animation.
        ivOverlay?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doHideFavourite()
            }
        })

        ivFavourite?.setOnClickListener(this)

        // Returning true consumes ACTION_DOWN, and that is what keeps the later MOVE and UP events
        // of the gesture coming to this listener.
        ivDragButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                handleDragEvent(event!!)
                return true
            }
        })

        // A tap on the tab that is already selected does nothing, so its fragment is not replaced
        // again. Otherwise this tab is bolded and selected, the other tab is unbolded and
        // deselected, and the container gets a new fragment.
        btnFavouriteShop?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!v!!.isSelected) {
                    v.isSelected = true
                    startFavouriteShop()
                    (v as TextView).typeface = Typeface.DEFAULT_BOLD
                    btnFavouriteOffer?.isSelected = false
                    btnFavouriteOffer?.typeface = Typeface.DEFAULT
                }
            }
        })

        btnFavouriteOffer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!v!!.isSelected) {
                    v.isSelected = true
                    (v as TextView).typeface = Typeface.DEFAULT_BOLD
                    startFavouriteOffer()
                    btnFavouriteShop?.isSelected = false
                    btnFavouriteShop?.typeface = Typeface.DEFAULT
                }
            }
        })
        // The shop tab starts out selected, bold and loaded.
        btnFavouriteShop?.typeface = Typeface.DEFAULT_BOLD
        btnFavouriteShop?.isSelected = true
        startFavouriteShop()
        // The panel starts out VISIBLE and is set GONE only 100 ms later; any panel opened within
        // those 100 ms would be closed by this call.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                viewFavourite?.visibility = View.GONE
            }
        }, 100)
    }

    private fun updatePushToken() {

        val api = Configure.getRegisterDeviceApi(AppConstants.getCurrAPILanguage())
        // The register parameters are built from this activity, and the API language is taken at
        // call time.
        val params = ApiRequestObject.RegisterDeviceParams(this)
        val updateTask = ConnectionMgr.GeneralAsyncTask(api, params, ApiResponseObject.RegDeviceResult::class.java,
            object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.RegDeviceResult>() {
                override fun onSuccess(result: ApiResponseObject.RegDeviceResult?) {
                    // A failed request (null or not OK) changes nothing: no stored data is wiped.
                    if (result == null || !result.isStatusOK()) return
                    // Only for the CW mall, the beacon list, car-plate data and beacon push
                    // message from the response go to ParkingHelper.
                    if (MallConfigure.mallName == Configure.Mall.CW)
                        ParkingHelper.setBeaconListAndCarNav(
                            this@MainActivity,
                            result?.data?.beaconList,
                            result?.data?.carPlateResponseData,
                            result?.data?.beaconPushMsg
                        )


                    // Clearing the flag stops later onCreate calls from registering again.
                    PreferenceUtils.setNeedUpdatePushToken(this@MainActivity, false)
                }
            })
        updateTask.execute()
    }

    fun handleDragEvent(event: MotionEvent) {
        val action: Int = event.action

        // The panel follows the finger upward from the touch-down point and never goes below its
        // open position. On release, the direction of the last move decides whether it closes or
        // reopens.
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                startDragging = true
                startY = event.rawY
                lastYPos = event.rawY
                isDragDown = false
                Log.e("Action", "Down posY=" + event.rawY)
            }
            MotionEvent.ACTION_MOVE -> {
                Log.e("Action", "Move posY=" + event.rawY)

                // Once the finger rises above the title bar's height, the drag ends and the panel
                // closes. Later moves in that gesture only set translationY back to 0.
                if (event.rawY < llTitlebar!!.height) {
                    startDragging = false
                    doHideFavourite()
                } else if (event.rawY > startY) {
                    viewFavourite?.translationY = 0.0f
                } else if (startDragging) {
                    // For example, startY 800 and rawY 650 give translationY -150, so the panel is
                    // shifted up 150 px.
                    viewFavourite?.translationY = event.rawY - startY
                } else {
                    startDragging = false
                    viewFavourite?.translationY = 0.0f
                }

                // Only the last step counts: a drag up followed by a small move down still reopens
                // the panel.
                isDragDown = lastYPos < event.rawY
                lastYPos = event.rawY
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // A release with no MOVE leaves isDragDown false, so a plain tap on the handle
                // closes the panel. A last move downward slides the panel from its current offset
                // back to 0.
                if (!isDragDown)
                    doHideFavourite()
                else
                    doAnimateFavouriteDown()
                Log.e("Action", "Cancel or Up action=" + event.actionMasked + " pos" + event.rawY)
            }
        }
    }

    /**
     * Closes the panel at once, without animation, and resets its offset.
     */
    override fun onMenuClicked() {
        if (viewFavourite?.visibility == View.VISIBLE) {
            viewFavourite?.visibility = View.GONE
            ivOverlay?.visibility = View.GONE
            viewFavourite?.translationY = 0.0f
        }
    }

    fun doHideFavourite() {
        try {

            // The panel slides up until its translation reaches -height, with the time scaled by
            // the distance left.
            val startTranslation = viewFavourite?.translationY
            val favouriteHeight = viewFavourite?.height?.toFloat()

            var animTime = ANIMATE_TIME_FOR_FAVOURITE
            if (favouriteHeight != null && favouriteHeight != 0f) {
                if (startTranslation != null) {
                    // For example, height 1000 and translation -300 give 400 × 0.7 = 280 ms and a
                    // slide of -700, ending at -1000. Translation 0 gives the full 400 ms.
                    animTime = (ANIMATE_TIME_FOR_FAVOURITE * (1 + startTranslation / favouriteHeight)).toLong()
                }
            }

            viewFavourite?.animate()
                ?.setDuration(animTime)
                ?.translationYBy(-Math.max(0.0f, favouriteHeight!! + startTranslation!!))
                ?.setInterpolator(AccelerateInterpolator())
                ?.withEndAction(object : Runnable {
                    // After the slide, the panel is hidden and its translation is reset to 0,
                    // which is the value the next open expects.
                    override fun run() {
                        viewFavourite?.visibility = View.GONE
                        ivOverlay?.visibility = View.GONE
                        viewFavourite?.translationY = 0.0f
                    }
                })?.start()
        } catch (e: Exception) {
            viewFavourite?.visibility = View.GONE
            ivOverlay?.visibility = View.GONE
            viewFavourite?.translationY = 0.0f
        }

    }

    /**
     * Puts the panel in its fully open state. It then calls onResume directly on whichever
     * favourite fragment currently sits in fl_landing_favourite.
     */
    fun doShowFavourite() {
        viewFavourite?.visibility = View.VISIBLE
        ivOverlay?.visibility = View.VISIBLE
        viewFavourite?.translationY = 0.0f
        try {
            val fragShop: BaseFragment? =
                supportFragmentManager.findFragmentById(R.id.fl_landing_favourite) as BaseFragment?
            fragShop?.onResume()
        } catch (e: Exception) {

        }

    }


    /**
     * Slides the panel down to translation 0 and then calls doShowFavourite.
     */
    fun doAnimateFavouriteDown() {

        viewFavourite?.visibility = View.VISIBLE
        ivOverlay?.visibility = View.VISIBLE
        try {
            val startTranslation: Float? = viewFavourite?.translationY
            var favouriteHeight: Float? = viewFavourite?.height?.toFloat()
            var absHeight: Float? = 0f
            // A translation of 0 is read as fully hidden. With height 1000, the panel is set to
            // -1000 and slides 1000 px in 400 ms, while a start of -250 slides 250 px in 100 ms.
            if (startTranslation == 0.0f) {
                // start from fully hidden above and slide down
                viewFavourite?.translationY = -favouriteHeight!!
                absHeight = favouriteHeight
            } else {
                absHeight = Math.abs(startTranslation!!)
            }

            var animTime = ANIMATE_TIME_FOR_FAVOURITE
            if (favouriteHeight != null && favouriteHeight != 0f) {
                if (absHeight != null) {
                    animTime = (ANIMATE_TIME_FOR_FAVOURITE * (absHeight / favouriteHeight)).toLong()
                }
            }

            viewFavourite?.animate()
                ?.setDuration(Math.abs(animTime))
                ?.translationYBy(Math.abs(absHeight!!))
                ?.setInterpolator(AccelerateInterpolator())
                ?.withEndAction(object : Runnable {
                    override fun run() {
                        // doShowFavourite pins translationY to exactly 0 and resumes the favourite
                        // fragment.
                        doShowFavourite()
                    }
                })?.start()
        } catch (e: Exception) {

            // If the animation cannot be set up, the panel opens immediately.
            doShowFavourite()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fragment
    ///////////////////////////////////////////////////////////////////////////

    fun startLandingFragment() {
        //Add Fragment
        val fragFeature = LandingFragment.newInstance(null)

        // Each call puts a new LandingFragment in fl_content, replacing whatever was there.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, fragFeature)
            .commit()
    }

    fun startFavouriteShop() {
        //Add Fragment
        val fragFavourite = FavouriteShopFragment.newInstance(null)
        // Shop and offer fragments share fl_landing_favourite, so only one is present at a time,
        // and every tab switch creates a new instance.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_landing_favourite, fragFavourite)
            .commit()
    }

    fun startFavouriteOffer() {
        //Add Fragment
        val fragFavourite = FavouriteOfferFragment.newInstance(null)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_landing_favourite, fragFavourite)
            .commit()
    }
}
