/*
 * Shows a list of shops fetched from a URL passed in the fragment's arguments. onActivityCreated
 * reads the URL, and each onResume cancels any running request and starts a new GeneralAsyncTask.
 * Its callback either fills the RecyclerView or shows the server's error message in a dialog.
 * Tapping a shop's favourite icon flips its flag locally, redraws that row and sends the change
 * through doUpdateFavourite. Other clicks go to the hosting activity if it implements
 * View.OnClickListener.
 */
package com.oblalio.android.fragment.shops

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.ShopListAdapter
import com.oblalio.android.api.ApiResponseObject.BaseResponseObj
import com.oblalio.android.api.ApiResponseObject.ShopListResponse
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFavouriteFragment

class ShopsFragment : BaseFavouriteFragment() {

    var tvNoResult: TextView? = null
    var rvList: RecyclerView? = null
    var pb: ProgressBar? = null
    var activityClickCallback: View.OnClickListener? = null
    var url : String? = null
    /**
     * Kept so a newer request, or tearing down the view, can cancel the one still running.
     */
    var getListTask: ConnectionMgr.GeneralAsyncTask<ShopListResponse>? = null
    /**
     * Last non-empty list shown. doAddFavourite indexes into it by row position, so it must match
     * the adapter's data.
     */
    var resultResponse: ShopListResponse? = null

    override fun getLayoutID(): Int = R.layout.fragment_shoplist

    override fun connectViews() {
        rvList = view?.findViewById(R.id.recyclerview)
        pb = view?.findViewById(R.id.pb)
        tvNoResult = view?.findViewById(R.id.tv_no_result)
    }

    private fun getData() {
        // url stays null until onActivityCreated reads the "url" argument. Until then no request
        // is made and the list is left as it was.
        if( url == null ){
            return
        }

        // Cancelling first keeps an older response from landing after a newer one, for example
        // when the fragment resumes twice in quick succession.
        getListTask?.cancel(true)
        getListTask = ConnectionMgr.GeneralAsyncTask(url!!, null, ShopListResponse::class.java,

            getListCallback)
        getListTask?.setProgressBar(pb)
        getListTask?.execute()
    }

    fun setupContent(result: ShopListResponse) {

        // A missing or empty list shows the no-result text and leaves resultResponse holding the
        // previous result.
        if(result.data?.shopList == null || result.data?.shopList?.size == 0 ){
            tvNoResult?.visibility = View.VISIBLE
            rvList?.visibility = View.GONE
            return
        }

        tvNoResult?.visibility = View.GONE
        rvList?.visibility = View.VISIBLE
        resultResponse = result

        // The adapter and layout manager are built only for the first content. Later results reuse
        // the adapter through setData, so the click listener is created once.
        if(rvList?.adapter == null){
            val context = context!!
            val adapter = ShopListAdapter(
                context,
                result.data?.shopList,
                View.OnClickListener { view ->
                    // The favourite icon carries the item position as its tag
                    if(view.id == R.id.iv_shop_item_favourite){
                        doAddFavourite(view.tag as Int)
                    }else{
                        activityClickCallback?.onClick(view)
                    }
                }
            )

            rvList?.layoutManager = LinearLayoutManager(context)
            rvList?.adapter = adapter
            adapter.notifyDataSetChanged()

        }else{
            val adapter = rvList?.adapter as ShopListAdapter
            adapter.setData(result.data?.shopList)
            rvList?.adapter?.notifyDataSetChanged()
        }
    }

    fun doAddFavourite(pos: Int){

        // Does nothing until a non-empty list has been shown. The flag is flipped before the
        // request is sent, so the row shows the new state at once: false at position 3 becomes
        // true and row 3 redraws. The local flag is not rolled back here if the request fails.
        resultResponse?.let {
            val result = it.data!!
            result.shopList[pos].isFavorite = !result.shopList[pos].isFavorite
            rvList?.adapter?.notifyItemChanged(pos)

            val shopId = result.shopList[pos].shopId
            doUpdateFavourite(pb, shopId, result.shopList[pos].isFavorite, true)
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            // If the host is not a View.OnClickListener, the cast throws and the exception is
            // swallowed. activityClickCallback then stays null, so clicks other than the favourite
            // icon are ignored.
            activityClickCallback = context as View.OnClickListener
        }catch(e: Exception){}

    }

    var getListCallback: ConnectionMgr.OnGettingDataDone<ShopListResponse> = object: ConnectionMgr.OnGettingDataDone<ShopListResponse>() {
        override fun onSuccess(result: ShopListResponse?) {

            // Success needs both a non-null result and isStatusOK. Otherwise a dialog appears only
            // when errorMsg is non-empty, so a null result fails silently.
            if (result != null && result.isStatusOK()) {
                setupContent(result)
                return
            }

            val msg = result?.errorMsg
            if (msg != null && msg.isNotEmpty()) {
                val b = AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(
                        getString(R.string.button_ok),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .setCancelable(true)

                b.show()
            }
        }
    }

    var setFavouriteCallback: ConnectionMgr.OnGettingDataDone<BaseResponseObj> = object: ConnectionMgr.OnGettingDataDone<BaseResponseObj>() {
        override fun onSuccess(result: BaseResponseObj?) {
            // A successful favourite update needs no UI change. A failure shows the same error
            // dialog as the list callback.
            if (result != null && result.isStatusOK()) {
                return
            }
            val msg = result?.errorMsg
            if (msg != null && msg.isNotEmpty()) {
                val b = AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(
                        getString(R.string.button_ok),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .setCancelable(true)
                b.show()
            }
        }
    }

    override fun onResume() {

        super.onResume()
        // The list is fetched again on every resume, not only the first.
        getData()
    }

    override fun onDestroyView() {
        // Stops the pending list request when the view is torn down; the next onResume starts a
        // new one.
        getListTask?.cancel(true)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        url = arguments?.getString("url")
    }

    companion object {

        /**
         * Stores url under "url", the key onActivityCreated reads back.
         */
        fun newInstance(url: String): ShopsFragment {
            val frag = ShopsFragment()
            val argu = Bundle()
            argu.putString("url", url)
            frag.arguments = argu
            return frag
        }
    }
}
