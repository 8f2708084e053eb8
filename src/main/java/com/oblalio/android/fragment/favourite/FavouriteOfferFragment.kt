/*
 * Shows the user's favourite offers as one flat list grouped by category, and lets each offer be
 * toggled on or off. Every onResume starts a new request through ConnectionMgr.GeneralAsyncTask
 * for the URL from getURL and first cancels any request still held. onDestroyView cancels the
 * pending request. The reply reaches getListCallback, which either passes it to setupContent or
 * shows the server's error message in a dialog. setupContent refills favouriteOfferList in place
 * and hands that same list to a new FavouriteOffersListAdapter, so the positions carried by click
 * tags index into it.
 */
package com.oblalio.android.fragment.favourite

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.FavouriteOffersListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFavouriteFragment

import java.util.ArrayList

class FavouriteOfferFragment : BaseFavouriteFragment() {
    var rvList: RecyclerView? = null
    var pb: ProgressBar? = null
    var tvNoResult: TextView? = null
    /**
     * Owned by this fragment and shared with the adapter; setupContent clears and refills it
     * rather than replacing it.
     */
    var favouriteOfferList = ArrayList<ApiResponseObject.OfferItem>()
    /**
     * Only the newest list request is kept, so that a later load or onDestroyView can cancel it.
     */
    var getListTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.OffersResponse>? = null
    override fun connectViews() {
        rvList = view(R.id.rv_landing_favourite) as RecyclerView?
        tvNoResult = view(R.id.tv_no_result) as TextView?
        pb = view(R.id.pb) as ProgressBar?
        tvNoResult?.setText(resources.getString(R.string.no_favourite_offer_items))
    }

    override fun getLayoutID(): Int = R.layout.fragment_landing_favourite

    /**
     * Throws through context!! if called while the fragment is detached; the URL is built from the
     * current API language and the device id from PreferenceUtils.
     */
    fun getURL(): String = Configure.getFavouriteOffer(
        AppConstants.getCurrAPILanguage(),
        PreferenceUtils.getUDID(
            context!!
        )
    )

    var getListCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.OffersResponse> =
        object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.OffersResponse>() {
            override fun onSuccess(result: ApiResponseObject.OffersResponse?) {
                // A null reply, or a failed one whose errorMsg is null or empty, is ignored, and
                // the previous list and visibility stay as they were.
                if (result != null && result.isStatusOK) {
                    setupContent(result)
                } else if (result?.errorMsg != null && result.errorMsg.length > 0) {
                    val errorMsg: CharSequence = result.errorMsg
                    AlertDialog.Builder(getContext())
                        .setMessage(errorMsg)
                        .setPositiveButton(
                            getString(R.string.button_ok),
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setCancelable(true)
                        .show()
                }
            }
        }

    private fun getData() {
        // The older task is cancelled before its reference is overwritten, because only one task
        // is tracked.
        if (getListTask != null) getListTask!!.cancel(true)
        getListTask = ConnectionMgr.GeneralAsyncTask<ApiResponseObject.OffersResponse>(
            getURL(),
            null,
            ApiResponseObject.OffersResponse::class.java,
            getListCallback
        )
        getListTask!!.setProgressBar(pb)
        getListTask!!.execute()
    }

    fun setupContent(result: ApiResponseObject.OffersResponse) {
        favouriteOfferList.clear()
        // Flattens categories in order, and each offer gets its category's position: categories of
        // 2 and 3 offers give ids 0,0,1,1,1, and an empty category still uses up an index.
        var category_index = 0
        for (categoryItem in result.data.categoryList) {
            for (i in categoryItem.offerList) {
                i.cat_header_id = category_index
                i.cat_header_title = categoryItem.name
                // Forced to true for every item, since this endpoint returns only the user's
                // favourites.
                i.isFavorite = true
                favouriteOfferList.add(i)
            }
            category_index++
        }
        if (favouriteOfferList.size == 0) {
            if (tvNoResult != null) tvNoResult!!.visibility = View.VISIBLE
            if (rvList != null) rvList!!.visibility = View.GONE
            // Returns before building an adapter, so any earlier adapter stays attached to the
            // hidden list.
            return
        } else {
            if (tvNoResult != null) tvNoResult!!.visibility = View.GONE
            if (rvList != null) rvList!!.visibility = View.VISIBLE
        }
        val adapter = FavouriteOffersListAdapter(
            context!!, favouriteOfferList,
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The tag carries the item's position in favouriteOfferList; views without a
                    // tag are ignored.
                    if (view.getTag() == null) return
                    when (view.getId()) {
                        R.id.iv_offer_item_favourite -> {
                            val index: Int = view.getTag() as Int
                            val item: ApiResponseObject.OfferItem = favouriteOfferList.get(index)
                            // The flag is flipped locally before the update is sent; the offer
                            // stays listed, shown as not favourite, until the next onResume reload
                            // replaces the list.
                            item.isFavorite = !item.isFavorite
                            doUpdateFavourite(
                                pb, item.shopOfferId.toString(), item.isFavorite, false)
                            if (rvList != null) {
                                if (rvList!!.adapter != null) rvList!!.adapter!!.notifyItemChanged(
                                    index
                                )
                            }
                        }
                    }
                }
            })
        if (rvList != null) rvList!!.layoutManager = LinearLayoutManager(
            context!!
        )
        if (rvList != null) rvList!!.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list is fetched again each time the fragment returns to
        // the foreground.
        getData()
    }

    override fun onDestroyView() {
        // Cancels the pending load as the view goes away; the view fields set in connectViews are
        // not cleared here.
        if (getListTask != null) getListTask!!.cancel(true)
        super.onDestroyView()
    }

    companion object {
        fun newInstance(args: Bundle?): FavouriteOfferFragment {
            val fragment = FavouriteOfferFragment()
            // Arguments are never left null; an empty Bundle is used when args is null.
            if (args != null) fragment.arguments = args else fragment.arguments = Bundle()
            return fragment
        }
    }
}
