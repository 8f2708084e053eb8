/*
 * Fetches shop categories from a URL passed in the fragment arguments and shows them in a list, or
 * a no-result message when there are none. The URL is read and the request started once, in
 * onActivityCreated, not on each resume. The parsed response reaches setupContent through
 * getListCallback, and row clicks go to the host activity through the listener captured in
 * onAttach. The running task is cancelled when the view is destroyed.
 */
package com.oblalio.android.fragment.shops

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.ShopCatListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

import java.lang.reflect.Type

class ShopCatsFragment : BaseFragment() {

    var rvList : RecyclerView? = null
    var tvNoResult : TextView? = null
    var pb : ProgressBar? = null
    var getListTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ShopCategoryResponse?>? = null
    /**
     * Copied from the "url" argument set by newInstance; stays null if that argument is missing.
     */
    var url: String? = null

    companion object {
        fun newInstance(url: String): ShopCatsFragment {
            val fragment = ShopCatsFragment()
            val args = Bundle().apply {
                putString("url", url)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The host activity, when it implements View.OnClickListener; otherwise this stays null and
     * the adapter gets no click handler.
     */
    var activityClickCallback: View.OnClickListener? = null

    override fun connectViews() {
        rvList = view?.findViewById(R.id.recyclerview)
        pb = view?.findViewById(R.id.pb)
        tvNoResult = view?.findViewById(R.id.tv_no_result)
    }


    override fun getLayoutID(): Int {
        return R.layout.fragment_shopcat
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast fails with ClassCastException for a host that is not a click listener, and that
        // exception is caught so attaching still succeeds.
        try {
            activityClickCallback = context as View.OnClickListener
        } catch(_:Exception) {}
    }


    private fun getData() {
        // Without a URL no request is made, so the list and the no-result message keep their
        // layout defaults.
        if (url == null)
            return

        getListTask?.cancel(true)
        val parseType: Type = ApiResponseObject.ShopCategoryResponse::class.java
        getListTask = ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ShopCategoryResponse?>(url!!, null, parseType, getListCallback)
        getListTask?.setProgressBar(pb)
        getListTask?.execute()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        getListTask?.cancel(true)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Read here rather than in onResume, so the data is loaded once per activity creation and
        // not again when the fragment resumes.
        url = arguments?.getString("url")
        getData()
    }

    var getListCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ShopCategoryResponse?> =
        object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ShopCategoryResponse?>() {
            override fun onSuccess(result: ApiResponseObject.ShopCategoryResponse?) {
                if (result != null && result.isStatusOK()) {
                    setupContent(result)
                } else {
                    // Same rule as on success: only a non-empty server message produces a dialog;
                    // a null result shows nothing.
                    if (result?.errorMsg != null && result?.errorMsg!!.length > 0) {
                        AlertDialog.Builder(context)
                            .setMessage(result.errorMsg)
                            .setPositiveButton(getString(R.string.button_ok)) { dialog, _ -> dialog.dismiss() }
                            .setCancelable(true)
                            .show()
                    }
                }
            }
        }

    fun setupContent(result: ApiResponseObject.ShopCategoryResponse) {
        // A missing data object, a null category list and an empty list are all treated alike and
        // show the no-result view.
        if (result.data == null || result.data.categoryList == null || result.data.categoryList.size == 0) {
            tvNoResult?.visibility = View.VISIBLE
            rvList?.visibility = View.GONE
        } else {
            tvNoResult?.visibility = View.GONE
            rvList?.visibility = View.VISIBLE

            // A new adapter is built on each call, replacing any earlier one instead of updating
            // it.
            val adapter = ShopCatListAdapter(context!!, result.data?.categoryList, activityClickCallback)
            rvList?.layoutManager = LinearLayoutManager(context!!)
            rvList?.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }
}
