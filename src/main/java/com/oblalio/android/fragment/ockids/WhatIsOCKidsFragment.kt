/*
 * Shows a kids-program info screen: the image, description, location and how-to-join text come
 * from a server request made each time the fragment resumes. onAttach keeps the host context as a
 * click listener, and connectViews finds the views that setupContent later fills. getOCKidsData
 * cancels any earlier request and starts a GeneralAsyncTask whose callback either fills the views
 * or shows the server's error message in a dialog. onDestroyView cancels the pending request so
 * that a late reply does not target views that are gone.
 */
package com.oblalio.android.fragment.ockids

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

import java.lang.reflect.Type

class WhatIsOCKidsFragment : BaseFragment() {

    companion object {

        /**
         * Always gives the fragment a non-null arguments bundle, using an empty one when none is
         * passed in.
         */
        fun newInstance(bundle: Bundle?): WhatIsOCKidsFragment {
            val fragment = WhatIsOCKidsFragment()
            if (bundle != null) {
                fragment.arguments = bundle
            }
            else {
                val b: Bundle = Bundle();
                fragment.arguments = b;
            }
            return fragment
        }
    }

    /**
     * The host context's click listener, shared by the location text and the download button, so
     * both clicks reach the same handler.
     */
    var activityClickCallback: View.OnClickListener? = null

    var ivMain: ImageView? = null
    var tvWhatIsOCKids: TextView? = null
    var tvLocation: TextView? = null
    var tvHowToJoin: TextView? = null
    var btnDownload: Button? = null

    var pb:ProgressBar? = null
    /**
     * Kept so that a new fetch or onDestroyView can cancel the request still running.
     */
    var getOCKidsTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.GetOCKidsResponse>? = null

    override fun connectViews() {
        ivMain = view?.findViewById(R.id.iv_what_is_ockids)
        tvWhatIsOCKids = view?.findViewById(R.id.tv_kids_desc)
        tvLocation = view?.findViewById(R.id.tv_kids_location)
        tvHowToJoin = view?.findViewById(R.id.tv_kids_how_to_join)
        btnDownload = view?.findViewById(R.id.btn_kids_download)

        pb = view?.findViewById(R.id.pb)

    }

    /**
     * Cancelling first means repeated onResume calls leave only one request filling the views;
     * context!! throws if the fragment is not attached.
     */
    fun getOCKidsData() {
        getOCKidsTask?.cancel(true)
        val api: String = Configure.getOCKidsApi(
            AppConstants.getCurrAPILanguage(),
            PreferenceUtils.getUDID(context!!)
        )
        val parseType: Type = ApiResponseObject.GetOCKidsResponse::class.java
        getOCKidsTask = ConnectionMgr.GeneralAsyncTask(api, null, parseType, getOCKidsCallback)
        getOCKidsTask?.setProgressBar(pb)
        getOCKidsTask?.execute()
    }

    /**
     * Only a non-null OK result fills the screen; a failed result shows a dialog only when
     * errorMsg is non-empty, and a null result is ignored.
     */
    var getOCKidsCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.GetOCKidsResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.GetOCKidsResponse>() {
        override fun onSuccess(result: ApiResponseObject.GetOCKidsResponse?) {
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
     * Nothing is filled when data is null; the banner goes through a custom Glide target that sets
     * the loaded drawable on ivMain.
     */
    fun setupContent(result: ApiResponseObject.GetOCKidsResponse) {
        if(result.data == null) return

        val target = object : SimpleTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                ivMain?.setImageDrawable(resource)
            }
        }

        Glide.with(context!!).load(result.data?.banner).into(target)

        // The place text is wrapped in an HTML underline tag so that it looks like a link, and it
        // is left unchanged when placeStr is null.
        if(result.data?.place?.placeStr != null) {
            tvLocation?.setText(Html.fromHtml("<u>" + result.data!!.place!!.placeStr + "</u>"))
        }

        // The mall navigation id rides on the view's tag, so the listener that receives this view
        // can read it from there.
        tvLocation?.tag = result.data?.place?.mallNavId
        tvLocation?.setOnClickListener(activityClickCallback)

        tvWhatIsOCKids?.setText(result.data?.whatIsOlympianKids)

        tvHowToJoin?.setText(result.data?.howToJoin)

        btnDownload?.setOnClickListener(activityClickCallback)
    }

    /**
     * If the context does not implement View.OnClickListener, the cast throws, the exception is
     * swallowed and the listener stays null, so those clicks do nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityClickCallback = context as View.OnClickListener?
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        getOCKidsData()
    }

    /**
     * The request is cancelled before the view is torn down.
     */
    override fun onDestroyView() {
        getOCKidsTask?.cancel(true)
        super.onDestroyView()
    }

    override fun getLayoutID(): Int {
        return R.layout.fragment_what_is_ockids
    }
}
