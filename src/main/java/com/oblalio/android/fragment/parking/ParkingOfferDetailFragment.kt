/*
 * Shows one parking offer's details, fetched by the offer ID found in the fragment arguments. The
 * request starts once in onActivityCreated, and its callback either fills the screen or shows the
 * server's error message. setupContent sets the title and image, loads the offer HTML into a
 * styled web view, and fills the terms text. A short delayed check shows the more button only when
 * the terms are cut off, and tapping that button expands the text for good. onDestroyView cancels
 * a request that is still pending.
 */
package com.oblalio.android.fragment.parking

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

import java.lang.reflect.Type

class ParkingOfferDetailFragment : BaseFragment() {

    companion object {

        /**
         * Always sets a non-null arguments bundle, using an empty one when none is passed in.
         */
        fun newInstance(bundle: Bundle?): ParkingOfferDetailFragment {
            val fragment = ParkingOfferDetailFragment()
            if (bundle != null) {
                fragment.arguments = bundle
            }
            else {
                fragment.arguments = Bundle();
            }
            return fragment
        }
    }

    var alertDialg: AlertDialog? = null
    var pb: ProgressBar? = null

    var tvTnC: TextView? = null
    var tvButtonMore: TextView? = null

    var getParkingOfferDetailTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ParkingOfferDetailResponse>? = null
    /**
     * Keeps the last successful response after setupContent runs.
     */
    var offerDetail: ApiResponseObject.ParkingOfferDetailResponse? = null

    /**
     * The fetch happens here once per activity creation, not on each resume, since onResume adds
     * nothing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getParkingOfferDetail()
    }

    override fun connectViews() {
        pb = view?.findViewById(R.id.pb)

        tvTnC = view(R.id.tv_parking_offer_detail_tnc) as TextView?
        tvButtonMore = view(R.id.tv_parking_offer_detail_more_info) as TextView?

        tvButtonMore?.setOnClickListener(object : View.OnClickListener {
            // Expanding is one-way: the line limit becomes Integer.MAX_VALUE and the button is
            // removed from the layout.
            override fun onClick(view: View?) {
                tvTnC?.setMaxLines(Integer.MAX_VALUE)
                tvButtonMore?.visibility = View.GONE
            }
        })
    }

    /**
     * The offer ID is read from the "bundle_parking_offer_ID" argument; any earlier request is
     * cancelled so that only one callback fills the views.
     */
    fun getParkingOfferDetail() {
        getParkingOfferDetailTask?.cancel(true)
        val api: String = Configure.getParkingOfferDetailApi(
            AppConstants.getCurrAPILanguage(),
            PreferenceUtils.getUDID(context!!),
            arguments?.getString("bundle_parking_offer_ID")
            )
        val parseType: Type = ApiResponseObject.ParkingOfferDetailResponse::class.java
        getParkingOfferDetailTask = ConnectionMgr.GeneralAsyncTask(api, null, parseType, getPromoDetailCallback)
        getParkingOfferDetailTask?.setProgressBar(pb)
        getParkingOfferDetailTask?.execute()
    }

    var getPromoDetailCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingOfferDetailResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingOfferDetailResponse>() {
        // Same handling as the other screens: OK results are shown, non-empty error messages go to
        // a dialog, and a null result is ignored.
        override fun onSuccess(result: ApiResponseObject.ParkingOfferDetailResponse?) {
            if(result != null && result.isStatusOK()) {
                setupContent(result)
            }
            else {
                if(result?.errorMsg != null && result?.errorMsg!!.length > 0) {
                    AlertDialog.Builder(context)
                        .setMessage(result?.errorMsg)
                        .setPositiveButton(getString(R.string.button_ok), { _, _ -> })
                        .setCancelable(true)
                        .show()
                }
            }
        }

    };

    /**
     * The web view gets the offer HTML inside a page with a fixed device-width viewport and CSS
     * that wraps long words and stretches tables to full width.
     */
    fun setupContent(result: ApiResponseObject.ParkingOfferDetailResponse) {
        offerDetail = result
        (view(R.id.tv_parking_offer_detail_title) as TextView?)?.setText(result.data?.name)

        Glide.with(context!!)
            .load(result.data?.imageUrl)
            .into(
                view(R.id.iv_parking_offer_detail) as ImageView
            )

        (view(R.id.webview) as WebView?)?.loadData("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><style>*{word-wrap: break-word;font-family: -apple-system !important;}table{width: 100% !important;}</style></head><body>"
                + result.data?.offerDetail
                + "</body></html>", "text/html", "utf-8")

        tvTnC?.setText(result.data?.termsNConditions)

        // Show the "more" button once the terms text has been laid out and is ellipsized
        Handler().postDelayed({
            // A non-zero ellipsis count on the last visible line means the terms were truncated;
            // for example, with three visible lines, line index 2 reports the hidden characters.
            // The 100 ms delay gives the TextView time to lay out, and if the layout is still null
            // the button stays hidden.
            if(tvTnC?.layout != null && tvTnC!!.layout.getEllipsisCount(tvTnC!!.layout.lineCount-1) > 0)
                tvButtonMore?.visibility = View.VISIBLE
        }, 100)

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Cancels the pending detail request before the views are destroyed.
     */
    override fun onDestroyView() {

        getParkingOfferDetailTask?.cancel(true)

        super.onDestroyView()
    }

    override fun getLayoutID(): Int {
        return R.layout.fragment_parking_offer_detail
    }
}
