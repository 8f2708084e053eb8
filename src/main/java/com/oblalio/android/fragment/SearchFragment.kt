/*
 * Runs a live search screen in which every edit of the search field starts a shop search request,
 * and each successful shop result starts a facility search with the latest search text. Facility
 * results are appended after the shops in one shared list, which is shown in a RecyclerView only
 * once the facility search finishes. Each new search cancels the shop request still running, and
 * each shop result cancels the facility search still running. Clearing the text or destroying the
 * view cancels both tasks. The host's click listener, taken in onAttach, serves both the cancel
 * button and the adapter's items.
 */
package com.oblalio.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.ShopSearchListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.mallNavi.MallFacilityDataObj
import com.oblalio.android.mallNavi.MallNavigationDataManager
import java.net.URLEncoder

/**
 * A simple [Fragment] subclass.
 * Use the [SearchFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
open class SearchFragment : BaseFragment() {
    var etSearch: EditText? = null
    var ivSearchIcon: ImageView? = null
    var btnCancel: Button? = null
    var rvSearchResult: RecyclerView? = null
    var pb: ProgressBar? = null
    /**
     * Holds the text of the latest non-empty search, which the facility search reads when a shop
     * result arrives.
     */
    var searchString: String? = null

    /**
     * Stays null when the host context does not implement View.OnClickListener, because the failed
     * cast at onAttach is swallowed; the cancel button and adapter then get no click handler.
     */
    var activityClickCallback: View.OnClickListener? = null

    override fun getLayoutID(): Int = R.layout.fragment_search

    /**
     * One list reused for every search: it is cleared and refilled on each shop result, and it is
     * handed to the adapter itself rather than copied.
     */
    var alSearchResult = ArrayList<ApiResponseObject.BaseObj>()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            activityClickCallback = context as View.OnClickListener
        } catch (ignored: Exception) {

        }
    }

    override fun connectViews() {
        etSearch = view(R.id.et_search)
        this.btnCancel = view(R.id.btn_search_cancel)
        rvSearchResult = view(R.id.recyclerview_search)
        rvSearchResult?.visibility = View.GONE
        pb = view(R.id.pb)
        if (ivSearchIcon != null) {
            ivSearchIcon?.requestFocus()
        }
        // connectViews must run after onAttach, or the listener passed here is still null.
        this.btnCancel?.setOnClickListener(activityClickCallback)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Fires on every edit, so each keystroke issues a new request.
            override fun afterTextChanged(editable: Editable) {
                doSearch(editable.toString())

            }
        })
    }

    fun doSearch(text: String) {
        // Empty text empties and hides the list and stops both searches, so a late result cannot
        // show results for text that is gone.
        if (TextUtils.isEmpty(text)) {
            setupContent(null)
            this.getShopSearchListTask?.cancel(true)
            facilitySearchTask?.cancel(true)
            return
        }
        searchString = text
        // Stops the previous shop request before a new one starts, so only the latest text's
        // request keeps running.
        this.getShopSearchListTask?.cancel(true)
        // Encoded here, as getShopSearchApi asks, so '&', '#' and '+' in the text stay part of the word.
        val url = Configure.getShopSearchApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!), URLEncoder.encode(text, "UTF-8"))

        // The response goes to getShopListCallback, which starts the facility search on success.
        getShopSearchListTask = ConnectionMgr.GeneralAsyncTask(url, null, ApiResponseObject.ShopListResponse::class.java, getShopListCallback)
        getShopSearchListTask?.setProgressBar(pb)
        getShopSearchListTask?.execute()
    }

    /**
     * Open so a subclass can supply another adapter; setupContent calls it only while the
     * RecyclerView has no adapter yet.
     */
    open fun getAdapter(result: ArrayList<ApiResponseObject.BaseObj>): ShopSearchListAdapter {
        return ShopSearchListAdapter(context!!, result, activityClickCallback)

    }

    var getShopSearchListTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ShopListResponse>? = null
    var getShopListCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ShopListResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ShopListResponse>() {
        override fun onSuccess(result: ApiResponseObject.ShopListResponse?) {
            // On failure, a dialog shows only for a non-empty errorMsg; in either failure case the
            // list keeps its previous content.
            if (result != null && result.isStatusOK) {

                onShopSearchComplete(result)
            } else {
                val errMsg = result?.errorMsg
                if (errMsg != null && errMsg.isNotEmpty()) {
                    AlertDialog.Builder(context!!).setMessage(result?.errorMsg).setPositiveButton(getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).setCancelable(true).show()
                }
            }
        }
    }
    var facilitySearchTask: MallNavigationDataManager.SearchFacilityTask? = null

    /**
     * Nothing is shown until the facility search reports back: with 3 shops and 2 facilities,
     * onFinish shows a list of 5, shops first.
     */
    open fun onShopSearchComplete(result: ApiResponseObject.ShopListResponse?) {
        alSearchResult.clear()
        alSearchResult.addAll(result?.data?.shopList ?: ArrayList())

        // Stops a facility search from an earlier shop result so that it cannot append its
        // facilities to the list just rebuilt.
        facilitySearchTask?.cancel(true)
        facilitySearchTask = MallNavigationDataManager.SearchFacilityTask()
        facilitySearchTask?.setProgressBar(pb)
        facilitySearchTask?.searchStr = searchString
        facilitySearchTask?.listener = object : MallNavigationDataManager.SearchFacilityTask.OnSearchFacilityComplete {
            override fun onFinish(result: ArrayList<MallFacilityDataObj>?) {
                alSearchResult.addAll(result ?: ArrayList())
                setupContent(alSearchResult)
            }
        }
        facilitySearchTask?.execute()
    }

    /**
     * A null or empty list hides the list and progress bar and empties any adapter. Otherwise, the
     * first call creates the adapter and layout manager, and later calls pass the list through
     * setData. The casts hold because getAdapter returns a ShopSearchListAdapter.
     */
    fun setupContent(result: ArrayList<ApiResponseObject.BaseObj>?) {
        if (result == null || result.size == 0) {
            pb?.visibility = View.GONE
            this.rvSearchResult?.visibility = View.GONE
            if (this.rvSearchResult?.adapter != null) {
                (this.rvSearchResult?.adapter as ShopSearchListAdapter).setData(ArrayList())
                this.rvSearchResult?.adapter?.notifyDataSetChanged()
            }
            return
        }
        rvSearchResult?.visibility = View.VISIBLE
        if (rvSearchResult?.adapter == null) {
            val adapter = getAdapter(result)
            rvSearchResult?.layoutManager = LinearLayoutManager(context!!)
            rvSearchResult?.adapter = adapter
            adapter.notifyDataSetChanged()
            return
        }
        (rvSearchResult?.adapter as ShopSearchListAdapter).setData(result)
        rvSearchResult?.adapter?.notifyDataSetChanged()
    }

    /**
     * Both tasks are stopped here because their callbacks update this fragment's views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        facilitySearchTask?.cancel(true)
        this.getShopSearchListTask?.cancel(true)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SearchFragment.
         */
        fun newInstance(args: Bundle?): SearchFragment {
            val fragment = SearchFragment()
            // A null argument becomes an empty Bundle, so the fragment's arguments are never null.
            val bundle = args ?: Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
