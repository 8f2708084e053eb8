/*
 * Shows the user's favourite shops as one flat list grouped by category, lets each shop be
 * toggled, and forwards other row clicks to the host. The flow matches the favourite-offer screen:
 * onResume starts a request through ConnectionMgr.GeneralAsyncTask, and getListCallback passes a
 * good reply to setupContent or shows the server error. onDestroyView cancels the pending request.
 * onAttach stores the host as activityClickCallback when it implements View.OnClickListener.
 * setupContent refills favouriteShopList in place and shares it with a new
 * FavouriteShopListAdapter, whose click tags give positions in that list.
 */
package com.oblalio.android.fragment.favourite

import android.app.AlertDialog
import android.content.Context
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
import com.oblalio.android.adapter.recyclerview.FavouriteShopListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFavouriteFragment

import java.util.ArrayList

class FavouriteShopFragment : BaseFavouriteFragment() {
    var rvList: RecyclerView? = null
    var pb: ProgressBar? = null
    var tvNoResult: TextView? = null
    /**
     * Refilled in place by setupContent and shared with the adapter, so the tag positions from
     * clicks index into it.
     */
    var favouriteShopList = ArrayList<ApiResponseObject.ShopListItem>()
    var getListTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.FavouriteShopResponse>? = null
    /**
     * Set to the host in onAttach; stays null when the host does not implement
     * View.OnClickListener.
     */
    var activityClickCallback: View.OnClickListener? = null
    override fun connectViews() {
        rvList = view(R.id.rv_landing_favourite) as RecyclerView?
        tvNoResult = view(R.id.tv_no_result) as TextView?
        pb = view(R.id.pb) as ProgressBar?
    }

    override fun getLayoutID(): Int = R.layout.fragment_landing_favourite

    /**
     * Throws through context!! if called while detached; the URL is built from the API language
     * and the device id.
     */
    fun getURL(): String = Configure.getFavouriteShop(
        AppConstants.getCurrAPILanguage(),
        PreferenceUtils.getUDID(
            context!!
        )
    )

    var getListCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.FavouriteShopResponse> =
        object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.FavouriteShopResponse>() {
            override fun onSuccess(result: ApiResponseObject.FavouriteShopResponse?) {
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
        // Only the newest task is referenced, so the older one is cancelled before its reference
        // is overwritten.
        if (getListTask != null) getListTask!!.cancel(true)
        getListTask = ConnectionMgr.GeneralAsyncTask<ApiResponseObject.FavouriteShopResponse>(
            getURL(),
            null,
            ApiResponseObject.FavouriteShopResponse::class.java,
            getListCallback
        )
        getListTask!!.setProgressBar(pb)
        getListTask!!.execute()
    }

    fun setupContent(result: ApiResponseObject.FavouriteShopResponse) {
        favouriteShopList.clear()
        // Each shop gets its category's position: categories holding 1 and 2 shops yield ids
        // 0,1,1, and an empty category still advances the counter.
        var category_index = 0
        for (categoryItem in result.data.categoryList) {
            for (i in categoryItem.shopList) {
                i.cat_header_id = category_index
                i.cat_header_title = categoryItem.name
                // Forced to true, since everything this endpoint returns is a favourite.
                i.isFavorite = true
                favouriteShopList.add(i)
            }
            category_index++
        }
        if (favouriteShopList.size == 0) {
            if (tvNoResult != null) tvNoResult!!.visibility = View.VISIBLE
            if (rvList != null) rvList!!.visibility = View.GONE
            // No adapter is built for an empty result, so an earlier adapter stays set on the
            // hidden list.
            return
        } else {
            if (tvNoResult != null) tvNoResult!!.visibility = View.GONE
            if (rvList != null) rvList!!.visibility = View.VISIBLE
        }
        val adapter = FavouriteShopListAdapter(
            context!!, favouriteShopList,
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Any click that is not a tagged favourite icon goes to the host instead of
                    // being dropped.
                    if (view.getTag() != null && view.getId() == R.id.iv_shop_item_favourite) {
                        val index: Int = view.getTag() as Int
                        favouriteShopList.get(index).isFavorite = !favouriteShopList[index].isFavorite
                        // Sends the new state right after flipping it; the shop stays listed,
                        // shown as not favourite, until the next reload.
                        doUpdateFavourite(pb, favouriteShopList[index].shopId.toString(), favouriteShopList[index].isFavorite, true)
                        if (rvList != null) if (rvList!!.adapter != null) rvList!!.adapter!!.notifyItemChanged(
                            index
                        )
                    } else {
                        // Nothing happens when the host did not implement View.OnClickListener.
                        if (activityClickCallback != null) activityClickCallback!!.onClick(view)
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
        // Fetches again on every resume, so the list is refreshed each time the screen returns to
        // the foreground.
        getData()
    }

    override fun onDestroyView() {
        // Cancels the pending load as the view is torn down; the fields set in connectViews are
        // not cleared.
        if (getListTask != null) getListTask!!.cancel(true)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that is not a View.OnClickListener makes the cast throw, and the catch leaves
            // activityClickCallback unchanged.
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {
            // the host does not handle clicks; keep the current callback
        }
    }

    companion object {
        fun newInstance(args: Bundle?): FavouriteShopFragment {
            val fragment = FavouriteShopFragment()
            // Arguments are never left null; an empty Bundle is used when none is given.
            if (args != null) fragment.arguments = args else fragment.arguments = Bundle()
            return fragment
        }
    }
}
