/*
 * Loads a list of offers grouped into categories, flattens them into one row list and shows it in
 * a RecyclerView, with per-row favourite toggling and text sharing. Each onResume starts a fresh
 * request built from getUrl and getType; the callback passes a successful response to
 * setupContent, which fills resultList and attaches a new adapter. The adapter's listener calls
 * back into doAddFavourite and doSharing with a row position that indexes resultList. getUrl,
 * getType and setupContent are open so a subclass can change the endpoint and the parsing
 * together.
 */
package com.oblalio.android.fragment.promotion

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.OffersListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFavouriteFragment
import com.oblalio.android.fragment.beauty.ListAdapterListener

import java.lang.reflect.Type

open class ShopOffersFragment() : BaseFavouriteFragment() {
    var rvOffers: RecyclerView? = null;
    var pb: ProgressBar? = null
    var smoothScroller: LinearSmoothScroller? = null
    /**
     * Flattened rows in adapter order, so a position from the listener indexes straight into this
     * list; setupContent clears and refills it on every successful load.
     */
    var resultList = ArrayList<ApiResponseObject.OfferItem>()

    /**
     * Holds the running request so a new load or onDestroyView can cancel it.
     */
    var getOffersTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.BaseResponseObj?>? = null

    override fun connectViews() {
        rvOffers = view?.findViewById(R.id.rv_offers);
        pb = view?.findViewById(R.id.pb)
    }

    /**
     * Needs the fragment to be attached, because the non-null assertion on context throws
     * otherwise.
     */
    open fun getUrl(): String {
        return Configure.getOffersListApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))
    }

    /**
     * The class returned here must be what setupContent casts to, so a subclass that changes one
     * has to change the other.
     */
    open fun getType(): Type {
        return ApiResponseObject.OffersResponse::class.java
    }

    fun getOffersData() {
        // Cancels any earlier request before starting a new one, so repeated loads do not leave
        // two tasks running.
        getOffersTask?.cancel(true)
        getOffersTask = ConnectionMgr.GeneralAsyncTask(getUrl(), null, getType(), getOfferListCallback)
        getOffersTask?.setProgressBar(pb)
        getOffersTask?.execute()
    }

    var getOfferListCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.BaseResponseObj?> =
        object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.BaseResponseObj?>() {
            override fun onSuccess(result: ApiResponseObject.BaseResponseObj?) {
                if (result != null && result.isStatusOK()) {
                    setupContent(result)
                } else {
                    // A null response, or one with a null or empty message, fails silently with no
                    // dialog.
                    if (result?.errorMsg != null && result.errorMsg.length > 0) {
                        AlertDialog.Builder(context)
                            .setMessage(result.errorMsg)
                            .setPositiveButton(getString(R.string.button_ok)) { dialog, _ -> dialog.dismiss() }
                            .setCancelable(true)
                            .show()
                    }
                }
            }
        }

    override fun getLayoutID(): Int {
        return R.layout.fragment_promotion_offers
    }

    open fun setupContent(baseResult: ApiResponseObject.BaseResponseObj) {
        // Throws ClassCastException if getType was overridden to a different class without
        // overriding this method too.
        val response: ApiResponseObject.OffersResponse = baseResult as ApiResponseObject.OffersResponse

        resultList.clear()
        // Counts categories, not offers: for categories A with two offers and B with one, the rows
        // get ids 0, 0, 1. A category with no offers still uses up an id.
        var cat_header_id: Int = 0
        for (catItem in response.data.categoryList) {
            for (item in catItem.offerList) {
                item.cat_header_id = cat_header_id
                item.cat_header_title = catItem.name
                resultList.add(item)
            }
            cat_header_id++
        }

        // Clicked rows carry their list position in the view tag; the listener tells the
        // favourite icon, the share icon and an expanded row apart by view id.
        val adapter = OffersListAdapter(context!!, resultList, ListAdapterListener(this))
        rvOffers?.layoutManager = LinearLayoutManager(context!!)
        rvOffers?.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Flips the flag and redraws the row first, then reports the new state through the base class,
     * so the icon changes before the server call completes.
     */
    fun doAddFavourite(pos: Int) {
        resultList[pos].isFavorite =
            !resultList[pos].isFavorite
        rvOffers?.adapter?.notifyItemChanged(pos)
        doUpdateFavourite(
            pb,
            resultList[pos].shopOfferId.toString(),
            resultList[pos].isFavorite,
            false
        )
    }

    /**
     * Any exception, such as a position outside resultList, is swallowed and nothing is shared.
     */
    fun doSharing(pos: Int) {
        try {
            shareText(
                getString(R.string.offer_share_title) + "\n" + resultList[pos].name + " " + resultList[pos].description + " " + resultList[pos].shareUrl
            )
        } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        // Reloads on every resume, so returning to the fragment refetches and rebuilds the list.
        getOffersData()
    }

    override fun onDestroyView() {
        // Cancels before the view is torn down so the callback does not try to update views that
        // no longer exist.
        getOffersTask?.cancel(true)
        super.onDestroyView()
    }

    companion object {
        fun newInstance(bundle: Bundle?): ShopOffersFragment {
            val fragment = ShopOffersFragment()
            // Always sets a non-null arguments bundle, empty when none is given.
            if (bundle != null) {
                fragment.arguments = bundle
            } else {
                fragment.arguments = Bundle()
            }
            return fragment
        }
    }

}
