/*
 * Builds a mall landing screen from three separate network requests: landing info (promotions, hot
 * shops, campaign banner, thumbnails), a movie list and car park vacancy. onActivityCreated starts
 * all three requests, and each request's callback fills view fields that connectViews looked up.
 * Each request is kept in a field so that a repeated call, or onDestroyView, can cancel it. All
 * three share one progress bar. Most clicks go to the host activity, taken as a click listener in
 * onAttach, and mall configuration flags decide which sections and labels are shown.
 */
package com.oblalio.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.MallConfigure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.adapter.recyclerview.LandingHotShopAdapter
import com.oblalio.android.adapter.recyclerview.LandingMovieListAdapter
import com.oblalio.android.adapter.viewpager.LandingPromotionAdapter
import com.oblalio.android.api.ApiResponseObject.CarparkVacancyResponse
import com.oblalio.android.api.ApiResponseObject.CarparkVacancySlot
import com.oblalio.android.api.ApiResponseObject.GetMovieResponse
import com.oblalio.android.api.ApiResponseObject.LandingInfoData
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.viewpager.IconIndicator

class LandingFragment: BaseFragment() {
    var vpPromotion: ViewPager? = null
    var iconIndicator: IconIndicator? = null
    var rvHot: RecyclerView? = null
    var rvMovie: RecyclerView? = null
    var ivBeauty: ImageView? = null
    var ivOCLab: ImageView? = null
    var ivKids: ImageView? = null
    /**
     * Holds the host activity when it implements View.OnClickListener, set in onAttach. Otherwise
     * it stays null, and every view given this listener has no click handler.
     */
    var activityClickCallback: View.OnClickListener?= null
    var llOCPlus: LinearLayout? = null
    var tvOCPlusLabel: TextView? = null

    var pb: ProgressBar? = null
    var ivCampaignBanner: ImageView? = null
    var tvCarVacancy1: TextView? = null
    var tvCarVacancy2 : TextView? = null
    var tvCarVacancy3 : TextView? = null
    var llCarVacancy3 : LinearLayout? = null

    /**
     * Each task field holds the latest request of its kind, so the matching get method or
     * onDestroyView can cancel it before it is replaced.
     */
    var getLandingTask: GeneralAsyncTask<LandingInfoData>? = null
    var getCarVacancyTask: GeneralAsyncTask<CarparkVacancyResponse>? = null
    var getMovieListTask: GeneralAsyncTask<com.oblalio.android.api.ApiResponseObject.GetMovieResponse>?= null

    /**
     * Requests start here, after attachment, so the context!! calls in the three get methods have
     * a context to read the device UDID from.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getLandingInfo()
        getMovieData()
        getCarVacancySlot()

        ivOCLab?.setOnClickListener(activityClickCallback)
        ivKids?.setOnClickListener(activityClickCallback)
    }

    override fun getLayoutID() : Int {
        return R.layout.fragment_landing
    }

    override fun connectViews() {
        vpPromotion = view?.findViewById<ViewPager>(R.id.vp_landing)
        iconIndicator = view?.findViewById<IconIndicator>(R.id.icon_indicator)
        rvHot = view?.findViewById<RecyclerView>(R.id.recyclerview_hot)
        rvMovie = view?.findViewById<RecyclerView>(R.id.recyclerview_movie)
        ivOCLab = view?.findViewById<ImageView>(R.id.iv_oclab)
        ivKids = view?.findViewById<ImageView>(R.id.iv_ockids)
        tvCarVacancy1 = view?.findViewById<TextView>(R.id.tv_parking_oc1_quota)
        tvCarVacancy2 = view?.findViewById<TextView>(R.id.tv_parking_oc2_quota)
        tvCarVacancy3 = view?.findViewById<TextView>(R.id.tv_parking_oc3_quota)
        llCarVacancy3 = view?.findViewById<LinearLayout>(R.id.ll_landing_parking_section3)
        // The third car park row is shown only for three-park malls other than TMTP. Otherwise it
        // keeps its layout visibility, and TMTP shows site 3 in the second row instead.
        if ( MallConfigure.carParkNum == 3 && MallConfigure.mallName != Configure.Mall.TMTP){
            llCarVacancy3?.visibility = View.VISIBLE
        }

        ivCampaignBanner = view?.findViewById<ImageView>(R.id.iv_landing_banner)
        // Hidden until landing info returns with at least one campaign banner.
        ivCampaignBanner?.visibility = View.GONE

        pb = view?.findViewById<ProgressBar>(R.id.pb)

        llOCPlus = view?.findViewById<LinearLayout>(R.id.ll_landing_ocplus)
        ivBeauty = view?.findViewById<ImageView>(R.id.iv_landing_beauty_banner)
        tvOCPlusLabel = view?.findViewById<TextView>(R.id.tv_landing_ocplus_label)

        // The pager height follows the screen width. For example, 1080 px wide gives 1080 * 0.752
        // = 812.16, which is truncated to 812.
        vpPromotion?.layoutParams?.height = (Configure.SCREEN_WIDTH *  PROMOTION_IMG_RATIO).toInt()

        (view(R.id.tv_oc1_parking_label) as TextView?)?.text = this.resources.getString(R.string.parking_phase1)
        (view(R.id.tv_oc2_parking_label) as TextView?)?.text = this.resources.getString(R.string.parking_phase2)
        (view(R.id.tv_oc3_parking_label) as TextView?)?.text = this.resources.getString(R.string.parking_phase3)

        if (MallConfigure.mallName == Configure.Mall.TMTP){  //TMTP: the second label uses the phase 3 name
            (view(R.id.tv_oc2_parking_label) as TextView?)?.text = this.resources.getString(R.string.parking_phase3)
        }

        (view(R.id.ll_landing_parking) as LinearLayout?)?.setOnClickListener(activityClickCallback)
        // The parking section and the beauty banner both send their clicks to the host activity.
        ivBeauty?.setOnClickListener(activityClickCallback)
    }

    /**
     * Cancels any earlier landing request, then builds the URL from the current API language and
     * the device UDID. The result is delivered to landingTaskCallback.
     */
    fun getLandingInfo(){
        if (getLandingTask != null) {
            getLandingTask!!.cancel(true)
        }

        val apiCode = AppConstants.getCurrAPILanguage()
        val url = Configure.getLandingInfoApi(apiCode, PreferenceUtils.getUDID(context!!))
        val typeInfo = LandingInfoData::class.java
        getLandingTask = GeneralAsyncTask<LandingInfoData>(url, null, typeInfo, landingTaskCallback)
        getLandingTask?.setProgressBar(pb)
        getLandingTask?.execute()
    }

    /**
     * Same pattern as getLandingInfo, with the result going to getVacancyCallback.
     */
    fun getCarVacancySlot() {
        if (getCarVacancyTask != null) {
            getCarVacancyTask!!.cancel(true)
        }

        val apiCode = AppConstants.getCurrAPILanguage()
        val url: String = Configure.getParkingVacancyApi(apiCode, PreferenceUtils.getUDID(context!!))
        val typeInfo = CarparkVacancyResponse::class.java

        getCarVacancyTask = GeneralAsyncTask<CarparkVacancyResponse>(url, null, typeInfo, getVacancyCallback)

        getCarVacancyTask?.setProgressBar(pb)
        getCarVacancyTask?.execute()
    }

    /**
     * Same pattern again, with the result going to getMovieListCallback.
     */
    private fun getMovieData() {
        if (getMovieListTask != null) getMovieListTask!!.cancel(true)

        val apiCode = AppConstants.getCurrAPILanguage()
        val url: String = Configure.getMovieListApi(apiCode, PreferenceUtils.getUDID(context!!))

        val typeInfo = GetMovieResponse::class.java
        getMovieListTask = GeneralAsyncTask<GetMovieResponse>(url, null, typeInfo, getMovieListCallback)

        getMovieListTask!!.setProgressBar(pb)
        getMovieListTask!!.execute()
    }

    /**
     * With an OK status the landing UI is built. Otherwise a dialog appears only when the error
     * message is non-empty, so a null result, or a failure with no message, leaves the screen
     * unchanged. The OK button's listener is empty and only closes the dialog.
     */
    private var landingTaskCallback = object : OnGettingDataDone<LandingInfoData>() {
        override fun onSuccess(result: LandingInfoData?) {
            if (result != null && result.isStatusOK) getLandingInfoSuccess(result) else if (result?.errorMsg != null && result.errorMsg.length > 0) {
                AlertDialog.Builder(context)
                    .setMessage(result!!.errorMsg)
                    .setPositiveButton(getString(R.string.button_ok),
                        DialogInterface.OnClickListener { _, _ -> })
                    .setCancelable(true)
                    .show()
            }
        }
    }

    /**
     * A null or non-OK result, or an empty vacancy list, still calls setupCarVacancy with an empty
     * list, so every row shows "--" rather than stale text.
     */
    var getVacancyCallback = object : OnGettingDataDone<CarparkVacancyResponse>() {
        override fun onSuccess(result: CarparkVacancyResponse?) {
            if (result != null && result.isStatusOK &&
                result.data?.vacancyList != null &&
                result.data.vacancyList.size > 0) {
                setupCarVacancy(result.data.vacancyList)
            }
            else {
                setupCarVacancy(ArrayList<CarparkVacancySlot>())
            }
        }
    }

    /**
     * Maps each slot's site id to its hourly vehicle count, and each row then looks up its
     * configured site. When a site id repeats, the later slot wins. For example, with one slot
     * (site A, "12") and carParkSite1 = A, row 1 shows "12" and rows 2 and 3 show "--".
     */
    fun setupCarVacancy(result : ArrayList<CarparkVacancySlot>){
        // site id -> hourly vacancy
        val hmSiteID = HashMap<String, String>()
        result.forEach {
            hmSiteID.put(it.siteId, it.numberOfHourlyVehicles)
        }

        tvCarVacancy1?.text = if (TextUtils.isEmpty(hmSiteID.get(Configure.carParkSite1))) "--" else hmSiteID.get(Configure.carParkSite1)
        tvCarVacancy2?.text = if (TextUtils.isEmpty(hmSiteID.get(Configure.carParkSite2))) "--" else hmSiteID.get(Configure.carParkSite2)
        tvCarVacancy3?.text = if (TextUtils.isEmpty(hmSiteID.get(Configure.carParkSite3))) "--" else hmSiteID.get(Configure.carParkSite3)

        // This runs after the generic assignments, so it overrides the site 2 value already
        // written to row 2.
        if (MallConfigure.mallName == Configure.Mall.TMTP){  //TMTP: the second slot shows carpark site 3
            tvCarVacancy2?.text = if (TextUtils.isEmpty(hmSiteID.get(Configure.carParkSite3))) "--" else hmSiteID.get(Configure.carParkSite3)
        }
    }

    /**
     * Same handling as landingTaskCallback: OK results build the movie list, and only non-empty
     * error messages show a dialog.
     */
    var getMovieListCallback = object : OnGettingDataDone<com.oblalio.android.api.ApiResponseObject.GetMovieResponse>() {
        override fun onSuccess(result: com.oblalio.android.api.ApiResponseObject.GetMovieResponse?) {
            if (result != null && result.isStatusOK) setupContent(result)
            else if (result?.errorMsg != null && result.errorMsg.length > 0) {
                AlertDialog.Builder(context)
                    .setMessage(result!!.errorMsg)
                    .setPositiveButton(getString(R.string.button_ok),
                        DialogInterface.OnClickListener { _, _ -> })
                    .setCancelable(true)
                    .show()
            }
        }
    }

    /**
     * Lays out the movies as a horizontal list. The movie list is passed to the adapter as is,
     * even when data is null.
     */
    fun setupContent(result: GetMovieResponse){
        val adapter = LandingMovieListAdapter(context!!, result.data?.movieList, activityClickCallback)

        rvMovie?.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        rvMovie?.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * The promotion setup sits in its own try block, so if it throws, the pager is left without an
     * adapter but the sections below are still configured. The indicator is shown only for more
     * than one promotion: one promotion gives GONE, three give VISIBLE.
     */
    fun getLandingInfoSuccess(result: LandingInfoData) {
        try {
            val adapter = LandingPromotionAdapter(context!!)
            adapter.setValueList(result.data.alPromotions)
            adapter.setOnClickListener(activityClickCallback)
            vpPromotion?.adapter = adapter
            iconIndicator?.setViewPager(vpPromotion)
            iconIndicator?.notifyDataSetChanged()
            iconIndicator?.visibility = if (result.data.alPromotions.size > 1) View.VISIBLE else View.GONE
        } catch (e: Exception) {

        }

        // Hides the movie list and its label whatever the movie request returns; setupContent may
        // still fill the hidden list.
        if (Configure.showMovie == false){
            rvMovie?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.recyclerview_movie_label)?.visibility = View.GONE
        }

        // Either the OC Plus section, the beauty banner, or neither is shown
        if (Configure.showMenuBeauty == false && Configure.showLandingOCPlus == false ) {
            llOCPlus?.visibility = View.GONE
            tvOCPlusLabel?.visibility = View.GONE
        } else if (Configure.showLandingOCPlus){
            tvOCPlusLabel?.text = getString(R.string.oc_plus)
            // The thumbnails go into the lab and kids images, whose clicks were routed to the host
            // activity in onActivityCreated.
            if (ivOCLab != null) Glide.with(context!!).load(result.data.stemLabThumbnail).into(ivOCLab!!)
            if (ivKids != null) Glide.with(context!!).load(result.data.olympianKidsThumbnail).into(ivKids!!)
            ivBeauty?.visibility = View.GONE
        } else {
            ivBeauty?.visibility = View.VISIBLE
            llOCPlus?.visibility = View.GONE
            tvOCPlusLabel?.text = getString(R.string.menu_beauty)
        }

        // The hot shop list and its label are shown or hidden together, depending on the server
        // flag.
        if (!result.data.hideWhatsHotShop){
            rvHot?.visibility = View.VISIBLE
            (view(R.id.tv_whathot_label) as TextView?)?.visibility = View.VISIBLE
            // If building the hot shop adapter throws, the list stays visible but has no adapter.
            try {
                val adapter = LandingHotShopAdapter(context!!, result.data.alWhatsHotShops, activityClickCallback)
                rvHot?.adapter = adapter
                rvHot?.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {

            }
        } else {
            rvHot?.visibility = View.GONE
            (view(R.id.tv_whathot_label) as TextView?)?.visibility = View.GONE
        }

        // Only the first campaign banner is used. Its image is always loaded, but a click handler
        // is attached only when its action URL is non-empty.
        try {
            if (result.data?.campaignBanner != null &&
                    result.data.campaignBanner.size > 0) {
                ivCampaignBanner!!.visibility = View.VISIBLE

                Glide.with(context!!)
                    .load(result.data.campaignBanner.get(0).imageUrl)
                    .into(ivCampaignBanner!!)
                if (!TextUtils.isEmpty(result.data.campaignBanner.get(0).actionUrl)) {
                    // The action URL is also stored on the view under tag_string, alongside the
                    // click handler.
                    ivCampaignBanner!!.setTag(R.id.tag_string, result.data.campaignBanner.get(0).actionUrl)
                    ivCampaignBanner!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // Opens the in-app browser with the banner's action URL under the
                            // "bundle_web_url" extra.
                            val intent = Intent(context!!, InAppBrowserActivity::class.java)
                            intent.putExtra("bundle_web_url", result.data.campaignBanner.get(0).actionUrl)
                            startActivity(intent)
                        }
                    })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * If the host does not implement View.OnClickListener, the cast throws, the exception is
     * caught, and activityClickCallback stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception){

        }
    }

    /**
     * Cancels each request that was started. The fields keep their references, so a later get call
     * cancels them again before replacing them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (getLandingTask != null) getLandingTask!!.cancel(true)
        if (getCarVacancyTask != null) getCarVacancyTask!!.cancel(true)
        if (getMovieListTask  != null) getMovieListTask!!.cancel(true)
    }

    fun setupAppBanner() {
    }

    companion object {
        /**
         * The promotion pager's height as a fraction of the screen width.
         */
        val PROMOTION_IMG_RATIO = 0.752

        /**
         * The fragment always ends up with non-null arguments: the given bundle when there is one,
         * otherwise a new empty Bundle.
         */
        fun newInstance(bundle: Bundle?) : LandingFragment {
            val fragment = LandingFragment()
            if (bundle != null) fragment.arguments = bundle
            else fragment.arguments = Bundle()
            return fragment
        }
    }


}
