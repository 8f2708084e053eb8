/*
 * Shows a two-column grid of beauty hot-pick items fetched from the API. Each onResume cancels any
 * running request and starts a new async task. On success, setupContent copies the items into
 * resultList and attaches a fresh adapter; on failure, a non-empty server error message is shown
 * in an alert dialog. A click on a share icon shares that item's name and URL, and a click on an
 * item container is passed to the host activity's listener. The task is cancelled again in
 * onDestroyView.
 */
package com.oblalio.android.fragment.beauty

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.BeautyHotPickAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFavouriteFragment

class BeautyChoiceHotPickFragment : BaseFavouriteFragment() {

    private var rvOffers: RecyclerView? = null
    var pb: ProgressBar? = null

    var activityClickCallback: View.OnClickListener? = null
    private var getBeautyHotPickTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.BeautyHotPickResponse>? = null



    override fun getLayoutID(): Int {
        return R.layout.fragment_promotion_offers
    }

    override fun connectViews() {
        val v = view
        rvOffers = v?.findViewById(R.id.rv_offers)
        pb = v?.findViewById(R.id.pb)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host does not implement View.OnClickListener, the cast throws, the exception
            // is swallowed and activityClickCallback stays null, so item clicks are silently
            // ignored.
            activityClickCallback = context as View.OnClickListener
        } catch (ex: Exception) {
        }

    }



    var resultList: ArrayList<ApiResponseObject.BeautyHotPickItem> = ArrayList()


    private fun getData() {
        // Cancelling first stops repeated resumes from leaving several requests running against
        // the same list.
        getBeautyHotPickTask?.cancel(true)

        // The context!! call relies on getData running only from onResume, while the fragment is
        // attached.
        val api = Configure.getBeautyHotPickApi(
            AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!)
        )
        getBeautyHotPickTask = ConnectionMgr.GeneralAsyncTask(
            api, null,
            ApiResponseObject.BeautyHotPickResponse::class.java, getListCallback)
        getBeautyHotPickTask?.setProgressBar(pb)
        getBeautyHotPickTask?.execute()
    }


    private val getListCallback = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.BeautyHotPickResponse>() {
        override fun onSuccess(result: ApiResponseObject.BeautyHotPickResponse?) {
            if (result != null && result.isStatusOK()) {
                setupContent(result)
            } else {
                // A null result or a null or empty errorMsg skips the dialog, so the user sees
                // nothing.
                if (null != result?.errorMsg && result.errorMsg.length > 0) {
                    AlertDialog.Builder(context)
                        .setMessage(result.errorMsg)
                        .setPositiveButton(getString(R.string.button_ok),
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setCancelable(true)
                        .show()
                }
            }
        }
    }



    fun setupContent(result: ApiResponseObject.BeautyHotPickResponse) {
        // Clearing first means each resume replaces the list instead of appending duplicates.
        resultList.clear()

        for (i in result.data.pickList) {
            resultList.add(i)
        }


        val adapt = BeautyHotPickAdapter(
            context!!,
            resultList,
            View.OnClickListener { view ->
                when (view.id) {
                    R.id.iv_beauty_choice_share -> {
                        // The view's tag is cast to Int and used as an index into resultList.
                        doSharing(view.tag as Int)
                    }

                    R.id.cl_beauty_choice_item_container -> {
                        activityClickCallback?.onClick(view)

                    }
                }
            })

        rvOffers?.apply {
            // The 2 is the number of grid columns.
            layoutManager = GridLayoutManager(this@BeautyChoiceHotPickFragment.context!!, 2)
            adapter = adapt
        }
        adapt.notifyDataSetChanged()
    }

    fun doSharing(pos: Int) {
        try {
            // For example, a name "Lipstick" and URL "u" produce the text "Lipstick\nu"; an index
            // outside resultList throws, and the exception is swallowed.
            shareText("${resultList[pos].name}\n${resultList[pos].shareUrl}")

        } catch (ex: Exception) {
        }

    }

    override fun onResume() {
        super.onResume()
        getData()
    }

    override fun onDestroyView() {
        // Cancelling here stops a late response from calling setupContent after the views are
        // gone.
        getBeautyHotPickTask?.cancel(true)
        super.onDestroyView()
    }

    companion object {
        /**
         * A null bundle is replaced with an empty one, so arguments are never null.
         */
        fun newInstance(bundle: Bundle?): BeautyChoiceHotPickFragment {
            val fragment = BeautyChoiceHotPickFragment()
            if (bundle != null) {
                fragment.setArguments(bundle)
            } else {
                fragment.setArguments(Bundle())
            }
            return fragment
        }
    }
}
