/*
 * Shows a list of shop categories in an expandable list, where each category's shops are loaded
 * only when the adapter asks for them. In onActivityCreated the URL is read from the arguments and
 * getData starts the category request. getListCallback then hands the response to setupContent,
 * which builds the groups and the adapter. The adapter's request for a group calls getShopData,
 * and getShopListSuccess stores the returned shops under that group. getShopForGroup carries the
 * group index from the shop request to its response, so only one shop request may run at a time.
 */
package com.oblalio.android.fragment.mallnavigation

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.ProgressBar

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.expAdapter.ShopCatExpListAdapter
import com.oblalio.android.api.ApiResponseObject.ShopCategoryListItem
import com.oblalio.android.api.ApiResponseObject.ShopCategoryResponse
import com.oblalio.android.api.ApiResponseObject.ShopListItem
import com.oblalio.android.api.ApiResponseObject.ShopListResponse
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

import java.util.ArrayList
import java.util.Hashtable

class MallNaviShopCategoryFragment : BaseFragment() {

    var url: String? = null

    var listView: ExpandableListView? = null
    var expAdapter: ShopCatExpListAdapter? = null
    var dataSetCat = ArrayList<ShopCategoryListItem>()
    /**
     * Every category is a key here, starting with an empty list that is replaced once that
     * category's shops arrive.
     */
    var dataSetChild = Hashtable<ShopCategoryListItem, MutableList<ShopListItem>>()

    var pb: ProgressBar? = null
    var getListTask: ConnectionMgr.GeneralAsyncTask<ShopCategoryResponse>? = null
    var getShopListTask: ConnectionMgr.GeneralAsyncTask<ShopListResponse>? = null
    /**
     * Taken from the parent fragment in onActivityCreated and passed to the adapter; it stays null
     * if the parent is missing or is not a click listener.
     */
    var activityClickCallback: View.OnClickListener? = null

    override fun connectViews() {
        listView = view?.findViewById(R.id.expandable_listview)
        pb = view?.findViewById(R.id.pb)
    }

    override fun getLayoutID(): Int = R.layout.fragment_expandable_listview

    private fun getData() {
        // Without a URL nothing is requested and the list stays empty.
        val url = url ?: return
        // Cancels any earlier category request so only the newest response reaches setupContent.
        getListTask?.cancel(true)
        getListTask = ConnectionMgr.GeneralAsyncTask<ShopCategoryResponse>(url, null, ShopCategoryResponse::class.java, getListCallback)
        getListTask?.setProgressBar(pb)
        getListTask?.execute()
    }

    var getListCallback: ConnectionMgr.OnGettingDataDone<ShopCategoryResponse> = object : ConnectionMgr.OnGettingDataDone<ShopCategoryResponse>() {
        override fun onSuccess(result: ShopCategoryResponse?) {
            // A failed response with a null or empty errorMsg shows nothing at all.
            if (result != null && result.isStatusOK) {
                // PARSE RESULT
                this@MallNaviShopCategoryFragment.setupContent(result)
            } else {
                // SHOW ERROR
                if (result?.errorMsg != null && result.errorMsg.length > 0){
                    val alertDialog = AlertDialog.Builder(context).setMessage(result.errorMsg)
                            .setPositiveButton(getString(R.string.button_ok),DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                            .setCancelable(true)
                    alertDialog.show()
                }
            }
        }
    }

    fun setupContent(result: ShopCategoryResponse) {
        // With no categories the list is hidden, but dataSetCat, dataSetChild and any earlier
        // adapter are left as they were.
        if (result.data == null || result.data?.categoryList == null || result.data?.categoryList?.size == 0) {
            listView?.visibility = View.GONE
        } else {
            listView?.visibility = View.VISIBLE

            dataSetCat.clear()
            result.data?.categoryList?.let {
                dataSetCat.addAll(it)
            }

            // Each category gets an empty child list, so its group can be shown before its shops
            // load.
            dataSetChild = Hashtable<ShopCategoryListItem, MutableList<ShopListItem>>()
            for (item : ShopCategoryListItem in dataSetCat){
                dataSetChild.put(item,ArrayList<ShopListItem>())
            }

            expAdapter = ShopCatExpListAdapter(context!!,dataSetCat,dataSetChild, object:ShopCatExpListAdapter.ExpListRequestDataUpdate() {
                override fun requestUpdateForGroupPos(pos: Int) {
                    try {
                        // Any exception here, such as pos outside dataSetCat, drops the request
                        // without any feedback to the user.
                        val url = Configure.getShopListApi(AppConstants.getCurrAPILanguage(),PreferenceUtils.getUDID(context!!),"category",dataSetCat[pos].shopCategoryId)
                        this@MallNaviShopCategoryFragment.getShopData(url,pos)
                    } catch (e: Exception) {
                    }
                }
            },activityClickCallback)
            listView?.setAdapter(expAdapter)
            expAdapter?.notifyDataSetChanged()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // Both requests are cancelled before the views go away.
        getListTask?.cancel(true)
        getShopListTask?.cancel(true)
        super.onDestroyView()
    }

    // Group whose shop list is being loaded, -1 if none
    var getShopForGroup = -1
    /**
     * Starts loading the shops of group pos with the URL built by the adapter callback in
     * setupContent.
     */
    private fun getShopData(url: String?, pos: Int) {
        val url = url ?: return
        // A second group request made while one is running is ignored, not queued. For example,
        // expanding group 2 while group 0 loads leaves group 2 unloaded. This keeps
        // getShopForGroup matched to the request in flight.
        if (getShopListTask?.status === AsyncTask.Status.RUNNING) return
        this.getShopForGroup = pos
        getShopListTask?.cancel(true)
        getShopListTask = ConnectionMgr.GeneralAsyncTask<ShopListResponse>(url, null, ShopListResponse::class.java, getShopListCallback)
        getShopListTask?.setProgressBar(pb)
        getShopListTask?.execute()
    }

    var getShopListCallback: ConnectionMgr.OnGettingDataDone<ShopListResponse> = object : ConnectionMgr.OnGettingDataDone<ShopListResponse>() {
        override fun onSuccess(result: ShopListResponse?) {
            if (result != null && result.isStatusOK) {
                // PARSE RESULT
                this@MallNaviShopCategoryFragment.getShopListSuccess(result)
            } else {
                // SHOW ERROR
                if (result?.errorMsg != null && result.errorMsg.length > 0){
                    val alertDialog = AlertDialog.Builder(context).setMessage(result.errorMsg)
                            .setPositiveButton(getString(R.string.button_ok),DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                            .setCancelable(true)
                    alertDialog.show()
                }
            }
        }
    }

    /**
     * Stores the shop list under the category at getShopForGroup and refreshes the adapter even
     * when nothing was stored.
     */
    fun getShopListSuccess(result: ShopListResponse) {
        try {
            // With -1 the response has no group to go to and is dropped.
            if (this@MallNaviShopCategoryFragment.getShopForGroup !=-1) {
                this@MallNaviShopCategoryFragment.dataSetChild.put(
                    this@MallNaviShopCategoryFragment.dataSetCat[this@MallNaviShopCategoryFragment.getShopForGroup],
                    result.data!!.shopList
                )
            }
        } catch (e: Exception) {
            // A null data field or an index no longer valid, for example after setupContent
            // replaced dataSetCat, clears the target group. After a successful store the index is
            // kept.
            this@MallNaviShopCategoryFragment.getShopForGroup =-1
        }
        expAdapter?.notifyDataSetChanged()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        try {
            // The cast throws if there is no parent fragment or it is not a View.OnClickListener;
            // the error is only printed.
            activityClickCallback = parentFragment as View.OnClickListener
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The key must match the one written by newInstance.
        this.url = arguments?.getString("url")
        this.getData()
    }

    companion object {
        /**
         * Puts the URL into the arguments so onActivityCreated can read it back under the key
         * "url".
         */
        fun newInstance(url: String): MallNaviShopCategoryFragment {
            val frag = MallNaviShopCategoryFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            frag.arguments = bundle
            return frag
        }
    }
}
