/*
 * Loads one promotion's details from the API each time the fragment resumes and fills the screen
 * with them: title, description, a remark that can be expanded, a main date and venue block, one
 * inflated row per sub-promotion, and an image pager. onResume calls getPromoDetail, which runs a
 * GeneralAsyncTask. On success, getPromoDetailCallback hands the response to setupContent, which
 * stores it in promoResult. The share, terms, More, calendar and venue click handlers read
 * promoResult or view tags only when tapped. setupContent depends on the view fields that
 * connectViews assigns. Calendar icons open showDatePicker, and picking a date calls
 * doAddToCalendar, which launches a calendar insert intent.
 */
package com.oblalio.android.fragment.promotion

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.PromotionDetailTnCActivity
import com.oblalio.android.adapter.viewpager.ImageUrlVPAdapter
import com.oblalio.android.api.ApiResponseObject.PromotionDetailResponse
import com.oblalio.android.api.ApiResponseObject.PromotionEventDateTime
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFavouriteFragment
import com.oblalio.android.fragment.LandingFragment
import com.oblalio.android.viewpager.IconIndicator

import java.util.GregorianCalendar

/**
 * Shows a single promotion details by passing a promotionID through [newInstance]
 */
class PromotionDetailFragment : BaseFavouriteFragment() {
    /**
     * Handed to the async task in getPromoDetail so the task can show loading progress.
     */
    var pb: ProgressBar? = null
    var llDates: LinearLayout? = null
    var vpMain: ViewPager? = null
    var tvRemark: TextView? = null
    var tvButtonMore: TextView? = null
    var tvTnCLabel: TextView? = null
    var btnMore: Button? = null
    var iconIndicator: IconIndicator? = null
    var llMainDateVenue: LinearLayout? = null
    /**
     * Last response that reached setupContent, or null until the first successful load. It is
     * assigned at the start of setupContent, and the click handlers read it with safe calls
     * because they can fire before any response has arrived.
     */
    var promoResult: PromotionDetailResponse? = null
    /**
     * Holds the request in flight. getPromoDetail cancels any earlier task before starting a new
     * one, and onDestroyView cancels it too.
     */
    var getPromoDetailTask: GeneralAsyncTask<PromotionDetailResponse>? = null
    override fun getLayoutID(): Int {
        return R.layout.fragment_promotion_detail
    }

    /**
     * The handlers wired here read promoResult when tapped, not when attached, so they always act
     * on the most recent response.
     */
    override fun connectViews() {
        pb = view?.findViewById<View>(R.id.pb) as ProgressBar?
        llDates = view(R.id.ll_promo_detail_dates) as LinearLayout?
        vpMain = view(R.id.vp_promo_detail) as ViewPager?
        iconIndicator =
            view(R.id.icon_indicator) as IconIndicator?
        llMainDateVenue =
            view(R.id.ll_promo_detail_date_venue) as LinearLayout?
        llMainDateVenue?.visibility = View.GONE
        tvRemark = view(R.id.tv_promo_detail_remark) as TextView?
        tvButtonMore =
            view(R.id.tv_promo_detail_more_info) as TextView?
        tvTnCLabel =
            view(R.id.tv_promo_detail_tnc_label) as TextView?
        btnMore = view(R.id.btn_promo_detail_more) as Button?
        tvButtonMore?.visibility = View.GONE
        // Expands the remark to unlimited lines and hides this control. The terms label is
        // revealed only afterwards, and only if there is terms text, because TextUtils.isEmpty
        // treats null and an empty string alike.
        tvButtonMore?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                tvRemark?.maxLines = Int.MAX_VALUE
                tvButtonMore?.visibility = View.GONE
                val s = promoResult?.data?.termsNConditions
                if (!TextUtils.isEmpty(s)) {
                    tvTnCLabel?.visibility = View.VISIBLE
                }
            }
        })
        tvTnCLabel?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(context, PromotionDetailTnCActivity::class.java)
                // Existing <br> tags are removed first and newlines are then turned into <br>. For
                // example, "A<br>\nB" becomes "A<br>B", so a break written both ways is not
                // doubled. The result goes out as the "data" extra.
                var s = promoResult?.data?.termsNConditions
                s = s?.replace("<br>", "")
                s = s?.replace("\n", "<br>")
                i.putExtra("data", s)
                startActivity(i)
            }
        })
        // The label starts hidden. Either the delayed ellipsis check in setupContent or the More
        // handler above makes it visible.
        tvTnCLabel = view(R.id.tv_promo_detail_tnc_label) as TextView?
        tvTnCLabel?.visibility = View.GONE
        // Underlined through an HTML <u> tag so the label reads as a link.
        tvTnCLabel?.text = Html.fromHtml("<u>" + getString(R.string.terms_and_conditions) + "</u>")
        // Sets the pager height to screen width times the ratio, truncated by toInt. For example,
        // a width of 1080 with a ratio of 0.5 gives 540.
        vpMain?.layoutParams?.height =
            (Configure.SCREEN_WIDTH * LandingFragment.Companion.PROMOTION_IMG_RATIO).toInt()
        // Opens the in-app browser on the promotion's shareUrl as it stands when tapped. Before
        // any response arrives, that value is null.
        btnMore?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(context!!, InAppBrowserActivity::class.java)
                intent.putExtra(
                    "bundle_web_url",
                    promoResult?.data?.shareUrl
                )
                startActivity(intent)
            }
        })
    }

    /**
     * Only results with an OK status reach setupContent. A non-OK result shows its errorMsg in a
     * dialog only when that message is non-empty. A null result, or a null or empty message,
     * changes nothing on screen.
     */
    var getPromoDetailCallback: OnGettingDataDone<PromotionDetailResponse> =
        object : OnGettingDataDone<PromotionDetailResponse>() {
            override fun onSuccess(result: PromotionDetailResponse?) {
                if (result != null) {
                    if (result.isStatusOK) {
                        setupContent(result)
                    } else {
                        val errorMsg = result.errorMsg
                        if (errorMsg != null) {
                            if (errorMsg.length > 0) {      // Error detail
                                AlertDialog.Builder(context)
                                    .setMessage(errorMsg)
                                    .setPositiveButton(
                                        getString(R.string.button_ok)
                                    ) { dialog, _ -> dialog.dismiss() }
                                    .setCancelable(true).show()
                            }
                        }
                    }
                }
            }
        }

    /**
     * Builds the URL from the current API language, the device UDID and the "bundle_promo_ID"
     * argument. That argument is null when newInstance was given no bundle, because the empty
     * replacement Bundle lacks the key.
     */
    fun getPromoDetail() {
        if (getPromoDetailTask != null) {
            getPromoDetailTask!!.cancel(true)
        }
        val apiLang = AppConstants.getCurrAPILanguage()
        val udid = PreferenceUtils.getUDID(context!!)
        val url = Configure.getPromoDetailApi(
            apiLang,
            udid, arguments?.getString("bundle_promo_ID")
        )
        getPromoDetailTask = GeneralAsyncTask<PromotionDetailResponse>(
            url, null,
            PromotionDetailResponse::class.java, getPromoDetailCallback
        )
        getPromoDetailTask!!.setProgressBar(pb)
        getPromoDetailTask!!.execute()
    }

    /**
     * Set all details of passed result here
     */
    fun setupContent(result: PromotionDetailResponse) {
        // Stored before anything else so the listeners and the delayed ellipsis check below see
        // this response.
        promoResult = result
        (view(R.id.tv_promo_detail_title) as TextView?)?.text =
            result.data?.name
        (view(R.id.tv_promo_detail_desc) as TextView?)?.text =
            result.data?.description

        // setup share button
        (view(R.id.iv_promo_detail_share) as ImageView?)?.setOnClickListener {
            // Log Event
            val eventName: String = FirebaseAnalyticsHelper.EVENT_Promotion_Detail_Page
            val eventVar: String = FirebaseAnalyticsHelper.BUTTON_Share
            FirebaseAnalyticsHelper.getInstance().logClickEvent(eventName, eventVar)
            doSharing()
        }
        // The ellipsis check below depends on this text having been laid out.
        tvRemark?.text = result.data?.remark

        /**
         * Check the remark for ellipsis after a short delay, once its layout is available
         */
        Handler().postDelayed({
            // The 100 ms delay leaves the TextView time to lay out. If the layout is still null,
            // neither the More control nor the terms label appears. Only the last visible line is
            // tested, because a count above zero there means the text was cut at maxLines.
            val layout = tvRemark?.layout
            if (layout != null) {
                val lines = layout.lineCount
                val ellipsisCount = layout.getEllipsisCount(lines - 1)
                if (ellipsisCount > 0) {       // Remark is ellipsized
                    // Display a "More" button
                    tvButtonMore?.visibility = View.VISIBLE
                    tvTnCLabel?.visibility = View.GONE
                } else {
                    val tnc = promoResult?.data?.termsNConditions
                    /**
                     * Show Term & Conditions only if tnc is available
                     */
                    if (!TextUtils.isEmpty(tnc)) {
                        // No ellipsized lines, display TnC
                        tvTnCLabel?.visibility = View.VISIBLE
                    }
                }
            }
        }, 100)

        // Setup Date
        val dateLayout =
            llMainDateVenue?.findViewById<LinearLayout>(R.id.ll_promo_detail_date_venue_date)
        // The date row stays hidden unless eventDatetime has at least one entry.
        dateLayout?.visibility = View.GONE
        // Any exception while building the main date and venue block is swallowed. Whatever was
        // set before the failure stays on screen, and the sub-promotion rows are still built.
        try {
            if (result.data != null) {
                val eventDetailDates = result.data.eventDatetime
                if (eventDetailDates != null) {
                    // Every entry writes into the same single set of views inside llMainDateVenue,
                    // so the date, time and calendar tags of the last entry are what remain on
                    // screen.
                    for (dateTime in eventDetailDates) {
                        llMainDateVenue?.visibility = View.VISIBLE
                        val dateLayout =
                            llMainDateVenue?.findViewById<LinearLayout>(R.id.ll_promo_detail_date_venue_date)
                        dateLayout?.visibility = View.VISIBLE
                        // For a start-only entry, the right part holding the time is hidden.
                        // Otherwise the time text is filled from the time_range format with the
                        // start and end times.
                        if (dateTime.isDateStartOnly) {
                            // If only concern start date
                            // Remove right part
                            val rightLayout =
                                llMainDateVenue?.findViewById<LinearLayout>(R.id.ll_promo_detail_right)
                            rightLayout?.visibility = View.GONE
                        } else {
                            val tvTime =
                                llMainDateVenue?.findViewById<TextView>(R.id.tv_promo_detail_time)
                            if (tvTime != null) {
                                var timeRange =
                                    String.format(
                                        getString(R.string.time_range),
                                        dateTime.formattedStartTime, dateTime.formattedEndTime
                                    )
                                tvTime.text = timeRange
                            }
                        }
                        val tvDate =
                            llMainDateVenue?.findViewById<TextView>(R.id.tv_promo_detail_date)
                        tvDate?.text = dateTime.dateDisplay
                        val imageViewAddToCalendar =
                            llMainDateVenue!!.findViewById<View>(R.id.iv_add_to_calendar) as ImageView
                        // The calendar icon carries its data in tags. The default tag holds the
                        // PromotionEventDateTime, and R.id.promo_sub_event_venue holds the venue
                        // string, or "" when there is no place. The listener reads these back when
                        // tapped, which lets the same handler serve the main block and every
                        // sub-promotion row.
                        imageViewAddToCalendar.tag = dateTime
                        imageViewAddToCalendar.setTag(
                            R.id.promo_sub_event_venue,
                            if (promoResult?.data?.place?.placeStr === null) "" else promoResult!!.data.place.placeStr
                        )
                        imageViewAddToCalendar.setOnClickListener(object : OnClickListener {
                            override fun onClick(v: View) {
                                // Log Event
                                val eventName: String =
                                    FirebaseAnalyticsHelper.EVENT_Promotion_Detail_Page
                                val eventVar: String = FirebaseAnalyticsHelper.BUTTON_Calendar
                                FirebaseAnalyticsHelper.getInstance()
                                    .logClickEvent(eventName, eventVar)
                                // These casts rely on the two tags set just above, the venue
                                // always as a non-null String.
                                val dateTime = v.tag as PromotionEventDateTime
                                val strVenue = v.getTag(R.id.promo_sub_event_venue) as String
                                showDatePicker(dateTime, strVenue)
                            }
                        })
                    }
                }
            }
            // The location row stays hidden unless the main place has a non-null place string.
            llMainDateVenue?.findViewById<LinearLayout>(R.id.ll_location)?.visibility = View.GONE
            if (promoResult != null &&
                promoResult!!.data != null &&
                promoResult!!.data.place != null &&
                promoResult!!.data.place.placeStr != null
            ) {
                llMainDateVenue?.visibility = View.VISIBLE
                llMainDateVenue?.findViewById<LinearLayout>(R.id.ll_location)?.visibility = View.VISIBLE
                val venue =
                    llMainDateVenue?.findViewById<TextView>(R.id.tv_promo_detail_venue)
                venue?.text = Html.fromHtml("<u>" + promoResult!!.data.place.placeStr + "</u>")
                // The mall navigation id, null when the place has none, is stored on the view and
                // read back as a String when the view is tapped.
                llMainDateVenue?.findViewById<TextView>(R.id.tv_promo_detail_venue)?.tag =
                    promoResult!!.data.place.mallNavId
                llMainDateVenue?.findViewById<TextView>(R.id.tv_promo_detail_venue)
                    ?.setOnClickListener(object : OnClickListener {
                        override fun onClick(v: View) {
                            // Open the venue on the mall map
                            val intent =
                                Intent(context, MallNaviLandingMapActivity::class.java)
                            // The mallNavId stored in the tag is passed as
                            // "bundle_navi_from_promo" and may be null.
                            intent.putExtra(
                                "bundle_navi_from_promo",
                                v.tag as String?
                            )
                            startActivity(intent)
                        }
                    })
            }
        } catch (e: Exception) {
            // Do Nothing
        }
        // Cleared before rebuilding, so reloading on every onResume does not stack duplicate
        // sub-promotion rows.
        llDates?.removeAllViews()
        if (result.data != null &&
            result.data.subPromotionList != null
        ) {
            var view: View
            var ll_sub_event_dates: LinearLayout?
            for (subPromoItem in result.data.subPromotionList) {
                // Each sub-promotion gets its own inflated row, and llDates supplies its layout
                // params when it is added at the end of the loop.
                view = LayoutInflater.from(context!!).inflate(
                    R.layout.layout_promotion_detail_subitem, null
                )
                ll_sub_event_dates =
                    view.findViewById<LinearLayout>(R.id.ll_sub_event_dates)
                if (subPromoItem.eventDatetime != null) {
                    var date: View
                    for (dateTime in subPromoItem.eventDatetime) {
                        // Inflated against ll_sub_event_dates for its layout params but not
                        // attached, since it is added explicitly once filled.
                        date = LayoutInflater.from(context!!).inflate(
                            R.layout.layout_promo_detail_date, ll_sub_event_dates, false
                        )
                        if (dateTime.isDateStartOnly) {
                            // If only concern start date
                            // Remove right part
                            date.findViewById<LinearLayout>(R.id.ll_promo_detail_right).visibility =
                                View.GONE
                        } else {
                            val tvTime = date.findViewById<View>(R.id.tv_promo_detail_time) as TextView
                            var timeRange =
                                String.format(
                                    getString(R.string.time_range),
                                    dateTime.formattedStartTime, dateTime.formattedEndTime
                                )
                            tvTime.text = timeRange
                        }
                        val tvDate =
                            date.findViewById<View>(R.id.tv_promo_detail_date) as TextView
                        tvDate.text = dateTime.dateDisplay
                        val imageViewAddToCalendar =
                            date.findViewById<View>(R.id.iv_add_to_calendar) as ImageView
                        imageViewAddToCalendar.tag = dateTime
                        // A row uses its own sub-promotion's place, not the main promotion's
                        // place. The tag is "" when that place is missing.
                        imageViewAddToCalendar.setTag(
                            R.id.promo_sub_event_venue,
                            if (subPromoItem.place?.placeStr === null) "" else subPromoItem.place.placeStr
                        )
                        imageViewAddToCalendar.setOnClickListener(object : OnClickListener {
                            override fun onClick(v: View) {
                                // Log Event
                                val eventName: String =
                                    FirebaseAnalyticsHelper.EVENT_Promotion_Detail_Page
                                val eventVar: String = FirebaseAnalyticsHelper.BUTTON_Calendar
                                FirebaseAnalyticsHelper.getInstance()
                                    .logClickEvent(eventName, eventVar)
                                val itemDate = v.tag as PromotionEventDateTime
                                val strVenue = v.getTag(R.id.promo_sub_event_venue) as String
                                showDatePicker(itemDate, strVenue)
                            }
                        })
                        ll_sub_event_dates?.addView(date)
                    }
                }
                view.findViewById<TextView>(R.id.tv_sub_event_title)?.text =
                    subPromoItem.name

                // Get venues
                view.findViewById<LinearLayout>(R.id.ll_location)?.visibility = View.GONE
                // The venue line is shown only when the sub-promotion has a non-null place string.
                // Tapping it opens the map with that place's mallNavId.
                if (subPromoItem.place != null && subPromoItem.place.placeStr != null) {
                    view.findViewById<LinearLayout>(R.id.ll_location)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tv_promo_detail_venue)?.text =
                        Html.fromHtml("<u>" + subPromoItem.place.placeStr + "</u>")
                    view.findViewById<TextView>(R.id.tv_promo_detail_venue)?.tag =
                        subPromoItem.place.mallNavId
                    view.findViewById<TextView>(R.id.tv_promo_detail_venue)
                        ?.setOnClickListener(object : OnClickListener {
                            override fun onClick(v: View) {
                                // Open the venue on the mall map
                                val intent =
                                    Intent(context, MallNaviLandingMapActivity::class.java)
                                intent.putExtra(
                                    "bundle_navi_from_promo",
                                    v.tag as String?
                                )
                                startActivity(intent)
                            }
                        })
                }
                // The sub-promotion description is placed in the row's tv_sub_item_tnc view.
                view.findViewById<TextView>(R.id.tv_sub_item_tnc)?.text =
                    subPromoItem.description
                llDates?.addView(view)
            }
        }

        // set image view pager
        val adapter = ImageUrlVPAdapter(context!!)
        // A new adapter is built on every load, replacing the previous image list.
        adapter.setValueList(result.data?.imageList)
        vpMain?.adapter = adapter
        iconIndicator?.setViewPager(vpMain)
        iconIndicator?.notifyDataSetChanged()
        // Page dots are shown only for more than one image. A null image list counts as zero.
        iconIndicator?.visibility =
            if ((result.data?.imageList?.size ?: 0) > 1) View.VISIBLE else View.GONE
    }

    /**
     * Shares promoResult's shareContent through the base class helper. That value can be null if
     * nothing has loaded yet.
     */
    fun doSharing() {
        shareText(promoResult?.data?.shareContent)
    }

    /**
     * Kept so the list item click in showDatePicker can dismiss the dialog it belongs to.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Initiate add to calendar to calendar app
     *
     * @param event
     * date, startTime, endTime can be in this format (YYYY-MM-DD | HH:mm | HH:mm) respectively
     * @param datePos
     * Index of the chosen date in event.date
     */
    fun doAddToCalendar(event: PromotionEventDateTime, datePos: Int, strVenue: String?) {
        // Parses the chosen date "YYYY-MM-DD" and the times "HH:mm" into integers. A start of
        // "14:30" gives hour 14 and minute 30, and the month part is reduced by one because
        // GregorianCalendar months count from zero. Any part that is not a number throws, and the
        // catch below logs it, so the calendar does not open. If the date, start or end is null,
        // the intent still launches with only the title set.
        try {
            val intent = Intent(Intent.ACTION_INSERT)
                .setData(Events.CONTENT_URI)
                .setType("vnd.android.cursor.item/event")
                .putExtra(Events.TITLE, promoResult?.data?.name)
            // For date
            val dates = event.date?.get(datePos)?.split("-")
                ?.map { it.toInt() }
            val startTime = event.startTime?.split(":")
                ?.map { it.toInt() }
            val endTime = event.endTime?.split(":")
                ?.map { it.toInt() }
            if (dates != null && startTime != null && endTime != null) {
                val cal = GregorianCalendar(
                    dates[0],
                    dates[1] - 1, dates[2],
                    startTime[0], startTime[1]
                )
                val startTimeMs = cal.timeInMillis
                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    startTimeMs
                )
                // Reuses the same calendar with set(year, month, day, hour, minute) for the end
                // time on the same day. Seconds stay as set by the constructor.
                cal[dates[0], dates[1] - 1, dates[2], endTime[0]] = endTime[1]
                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_END_TIME,
                    cal.timeInMillis
                )
                // For venue
                intent.putExtra(
                    Events.EVENT_LOCATION,
                    strVenue
                )
            }
            // Runs inside the try, so a failure to start the calendar app is caught and logged
            // instead of propagating.
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            if (e.message != null) {
                Log.e("Add calendar", e.message!!)
            }
        }
    }

    /**
     * Lists every string in item.date. The tapped position is used directly as datePos, so it
     * indexes the same entry of event.date.
     */
    fun showDatePicker(item: PromotionEventDateTime, strVenue: String) {
        val builder = AlertDialog.Builder(context!!)
        val listView = ListView(context!!)
        listView.adapter =
            ArrayAdapter(
                context!!,
                android.R.layout.simple_list_item_1,
                item.date
            )
        listView.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                alertDialog?.dismiss()
                doAddToCalendar(item, position, strVenue)
            }
        builder.setView(listView)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Reloads on each resume, so coming back from the terms, browser or map screens fetches the
     * data again and rebuilds every view.
     */
    override fun onResume() {
        super.onResume()
        // Load data from API
        getPromoDetail()
    }

    /**
     * Cancels any pending detail request when the view is torn down.
     */
    override fun onDestroyView() {
        if (getPromoDetailTask != null) getPromoDetailTask!!.cancel(true)
        super.onDestroyView()
    }

    companion object {
        /**
         * A null bundle is replaced by an empty Bundle, so arguments is never null. A missing
         * promotion ID then reads as null in getPromoDetail.
         */
        fun newInstance(bundle: Bundle?): PromotionDetailFragment {
            val f = PromotionDetailFragment()
            if (bundle != null) {
                f.arguments = bundle
            } else {
                f.arguments = Bundle()
            }
            return f
        }
    }
}
