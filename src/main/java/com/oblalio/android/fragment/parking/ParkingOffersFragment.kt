/*
 * Shows a list of parking offers fetched from the server. Once the host activity exists, a
 * background task requests the offers for the current API language and device id. Its callback
 * either fills the RecyclerView or shows the server's error message in a dialog. Starting a new
 * fetch cancels any earlier one, and the task is cancelled again in onDestroyView.
 */
package com.oblalio.android.fragment.parking

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.ParkingOfferAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

class ParkingOffersFragment : BaseFragment() {
    var pb: ProgressBar? = null
    var recyclerView: RecyclerView? = null
    var getParkingOfferTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ParkingOfferResponse>? = null
    var activityClickCallback: View.OnClickListener? = null

    override fun getLayoutID(): Int = R.layout.fragment_parking_offers

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fetch starts here, once the fragment is attached, because getParkingOffers reads
        // context with !!.
        getParkingOffers()
    }

    override fun connectViews() {
        pb = view(R.id.pb) as ProgressBar?
        recyclerView = view(R.id.recyclerview) as RecyclerView?
    }

    fun getParkingOffers() {
        // Cancels a request that is still running, so only one fetch is active at a time.
        if (getParkingOfferTask != null)
            getParkingOfferTask!!.cancel(true)
        val api = Configure.getParkingOfferApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))
        val type = ApiResponseObject.ParkingOfferResponse::class.java
        getParkingOfferTask = ConnectionMgr.GeneralAsyncTask(api, null, type, getOfferCallback)
        // The progress bar is handed to the task and is null if connectViews has not yet run.
        getParkingOfferTask!!.setProgressBar(pb)
        getParkingOfferTask!!.execute()
    }

    var getOfferCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingOfferResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingOfferResponse>() {
        override fun onSuccess(result: ApiResponseObject.ParkingOfferResponse?) {
            // A null result, or a failed status with a null or empty errorMsg, is ignored without
            // any feedback.
            if (result != null && result.isStatusOK) {
                //setup data
                setupContent(result)
            } else if (result?.errorMsg != null && result.errorMsg.length > 0) {
                AlertDialog.Builder(context)
                        .setMessage(result.errorMsg)
                        .setPositiveButton(getString(R.string.button_ok)) { dialog, _ -> dialog.dismiss() }
                        .setCancelable(true)
                        .show()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the activity does not implement View.OnClickListener, the cast throws and is
            // swallowed, so the adapter receives a null listener.
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {
        }

    }

    fun setupContent(result: ApiResponseObject.ParkingOfferResponse) {
        // A missing or empty offer list leaves the RecyclerView unchanged, so any earlier content
        // stays on screen.
        if (result.data != null && result.data.parkingOfferList != null && result.data.parkingOfferList.size > 0) {
            val adapter = ParkingOfferAdapter(context!!, result.data.parkingOfferList, activityClickCallback)
            recyclerView?.adapter = adapter
            recyclerView?.layoutManager = LinearLayoutManager(context!!)
            adapter.notifyDataSetChanged()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a pending request once the views it would fill are gone.
        getParkingOfferTask?.cancel(true)
    }

    companion object {

        fun newInstance(args: Bundle?): ParkingOffersFragment {
            val fragment = ParkingOffersFragment()
            // Always sets non-null arguments, using an empty Bundle when none are passed.
            if (args != null) {
                fragment.arguments = args
            } else {
                fragment.arguments = Bundle()
            }
            return fragment
        }
    }
}
