/*
 * Shows taxi camera images: on every resume it starts a background request built from the current
 * API language and the device UDID, then fills a vertical list with the returned cameras or shows
 * the server's error message in a dialog. The host's click listener, captured in onAttach, is set
 * on the direction button and handed to the list adapter, so taps go to the activity. Only one
 * request is alive at a time, because a new request and view destruction both cancel the previous
 * task.
 */
package com.oblalio.android.fragment.transportation

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.TaxiCameraImageAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

class TaxiFragment : BaseFragment() {

    /**
     * Set in onAttach only when the host context implements View.OnClickListener; otherwise it
     * stays null and the button and adapter get no listener.
     */
    var activityClickCallback: View.OnClickListener? = null

    /** Views */
    var btnDirection: ImageView? = null
    var recyclerView: RecyclerView? = null
    var pb: ProgressBar? = null

    /** Async Tasks */
    var getTaxiCamTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.TransportTaxiResponse>? = null

    companion object {
        /**
         * Always leaves the fragment with a non-null arguments Bundle, using an empty one when
         * none is passed.
         */
        fun newInstance(bundle: Bundle?): TaxiFragment {
            val toRet = TaxiFragment()
            if (bundle != null) {
                toRet.arguments = bundle
            } else {
                toRet.arguments = Bundle()
            }
            return toRet
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that is not a listener makes this cast throw ClassCastException, which is
            // swallowed and leaves the callback null.
            activityClickCallback = context as View.OnClickListener?
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, so returning to the screen reloads the camera list.
        getTaxiCameraImage()
    }

    override fun connectViews() {
        // Relies on onAttach having already stored the listener, since the fragment lifecycle
        // attaches before the views are created.
        btnDirection = view(R.id.btn_direction) as ImageView?
        recyclerView = view(R.id.recyclerview) as RecyclerView?
        pb = view(R.id.pb) as ProgressBar?
        btnDirection?.setOnClickListener(activityClickCallback)
    }

    override fun getLayoutID(): Int {
        return R.layout.fragment_transportation_taxi
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops any pending request when the views it would fill are gone.
        getTaxiCamTask?.cancel(true)
    }

    /* ------------------------ Get Taxi Camera Images ------------------------ */


    private fun getTaxiCameraImage() {
        // Cancels the earlier request first so only the latest response fills the list.
        getTaxiCamTask?.cancel(true)
        var currLang = AppConstants.getCurrAPILanguage()
        // context!! throws if this runs while detached; here it is only called from onResume.
        var url = Configure.getTaxiCameraApi(currLang, PreferenceUtils.getUDID(context!!))
        var type = ApiResponseObject.TransportTaxiResponse::class.java
        getTaxiCamTask = ConnectionMgr.GeneralAsyncTask(url, null, type, getTaxiCamCallback)
        getTaxiCamTask?.setProgressBar(pb)
        getTaxiCamTask?.execute()
    }

    var getTaxiCamCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.TransportTaxiResponse> =
            object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.TransportTaxiResponse>() {
                override fun onSuccess(result: ApiResponseObject.TransportTaxiResponse?) {
                    // A null result or a non-OK status takes the error branch.
                    if (result != null && result.isStatusOK) {
                        setupContent(result)
                    } else {
                        // The dialog appears only when errorMsg is non-empty; a null result or an
                        // empty message fails silently.
                        if (result?.errorMsg != null && result.errorMsg.length > 0) {
                            AlertDialog.Builder(context)
                                    .setMessage(result?.errorMsg)
                                    .setPositiveButton(getString(R.string.button_ok), { dialog, _ -> dialog.dismiss() })
                                    .setCancelable(true).show()
                        }
                    }
                }
            }

    fun setupContent(result: ApiResponseObject.TransportTaxiResponse) {
        // A missing or empty camera list leaves whatever adapter was set earlier in place.
        if (result.data != null && result.data.cameraList != null && result.data.cameraList.size > 0) {
            var adapter = TaxiCameraImageAdapter(context!!, result.data.cameraList, activityClickCallback)
            recyclerView?.adapter = adapter
            recyclerView?.layoutManager = LinearLayoutManager(context!!)
            adapter?.notifyDataSetChanged()
        }
    }
}
