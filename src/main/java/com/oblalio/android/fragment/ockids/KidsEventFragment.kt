/*
 * Loads a gift list from the server, filters and reorders its gift groups, and shows them in a
 * RecyclerView or, when nothing is left, a no-result text. onActivityCreated calls getData, which
 * starts a GeneralAsyncTask whose result goes to getListCallback. An OK result with giftList
 * status 0 goes on to setupContent. setupContent keeps the matching groups, computes their stock
 * and point fields, moves out-of-stock groups last, sorts their details and hands dataList to
 * setupAdapter. Item clicks are forwarded to the host activity captured in onAttach, and
 * onDestroyView cancels any request still held.
 */
package com.oblalio.android.fragment.ockids

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.OCKidsGiftListAdapter
import com.oblalio.android.api.ApiResponseObject.OCKidsGiftResponse
import com.oblalio.android.api.ApiResponseObject.SinoIDGiftGroupObject
import com.oblalio.android.api.ApiResponseObject.SinoOCKidsResponse
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.base.BaseFragment

open class KidsEventFragment : BaseFragment() {
    var rvList: RecyclerView? = null
    var pb: ProgressBar? = null
    var tvNoResult: TextView? = null
    var activityClickCallback: OnClickListener? = null
    var getListTask: GeneralAsyncTask<OCKidsGiftResponse>? = null
    /**
     * Rebuilt by each setupContent call; the adapter is given this same list instance.
     */
    var dataList = ArrayList<SinoIDGiftGroupObject>()
    var smoothScroller: LinearSmoothScroller? = null
    override fun connectViews() {
        rvList = view?.findViewById(R.id.recyclerview)
        pb = view?.findViewById(R.id.pb)
        tvNoResult = view?.findViewById(R.id.tv_no_result)
    }

    var getListCallback: ConnectionMgr.OnGettingDataDone<OCKidsGiftResponse> = object : ConnectionMgr.OnGettingDataDone<OCKidsGiftResponse>() {
        override fun onSuccess(result: OCKidsGiftResponse?) {
            // A null or non-OK result stops here; a dialog appears only for a non-empty errorMsg,
            // and in every such case the views stay as they were.
            if (result == null || !result.isStatusOK()) {
                if (result != null && result.errorMsg != null && result.errorMsg.length > 0) {
                    AlertDialog.Builder(context)
                            .setMessage(result.errorMsg)
                            .setPositiveButton(getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                            .setCancelable(true).show()
                }
                return
            }
            // Missing data or a giftList status other than 0 also leaves the views untouched.
            if (result.data != null) {
                if (result.data.giftList != null) {
                    if (result.data.giftList.status == 0) {
                        setupContent(result.data.giftList)
                    }
                }
            }
        }
    }

    private fun getData() {
        if (getListTask != null) getListTask!!.cancel(true)
        // context!! throws if the fragment has no context; getData is only called from
        // onActivityCreated.
        getListTask = GeneralAsyncTask(Configure.getOCKidsGift(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!)), null, OCKidsGiftResponse::class.java, getListCallback)
        getListTask!!.setProgressBar(pb)
        getListTask!!.execute()
    }



    fun setupContent(result: SinoOCKidsResponse) {
        // Returns before dataList is cleared, so its previous contents stay in memory while the
        // no-result text shows.
        if (result.giftGroup == null || result.giftGroup.size == 0) {
            tvNoResult?.visibility = View.VISIBLE
            rvList?.visibility = View.GONE
            return
        }
        dataList.clear()
        try {
            // Keeps a group only when its category equals categoryIDForFiltering and it is within
            // publish time.
            for (`object` in result.giftGroup!!) {
                if (`object`.category == categoryIDForFiltering) {
                    if (`object`.isWithinPublishTime) {
                        // Only the first detail's submitType decides, matched without case; a
                        // group whose giftDetail is null or empty has none, so it is left out and
                        // the loop goes on with the next group.
                        if ("all".equals(`object`.giftDetail?.firstOrNull()?.submitType, ignoreCase = true)) {
                            dataList.add(`object`)
                        } else if ("mobile".equals(`object`.giftDetail?.firstOrNull()?.submitType, ignoreCase = true)) {
                            dataList.add(`object`)
                        }
                    }
                }
            }
            // removeInvalidDateGifts can empty a group's details; a group with null or empty
            // details is skipped, so its stock, point and total fields are not set here.
            for (`object` in dataList) {
                if (`object`.giftDetail == null) continue
                `object`.removeInvalidDateGifts()
                if (`object`.giftDetail!!.size == 0) continue
                // Stays true only when no detail has a positive quantity, e.g. quantities 0, 0, 3
                // give false.
                var isAllGone = true
                for (temp in `object`.giftDetail!!) {
                    if (temp.quantity > 0) {
                        isAllGone = false
                    }
                }
                `object`.isAllOutOfStock = isAllGone
                // Starts from the first detail, then the loop lowers it, so point ends as the
                // smallest detail point, e.g. 30, 20, 50 gives 20. Any detail whose point differs
                // from the first makes the shown point a minimum, whatever the order (300, 200 too).
                `object`.point = `object`.giftDetail!!.get(0).point
                for (temp in `object`.giftDetail!!) {
                    if (temp.point < `object`.point) `object`.point = temp.point
                    if (temp.point != `object`.giftDetail!!.get(0).point) `object`.isMiniumPoint = true
                    // total_quantity is added to rather than assigned, e.g. quantities 2 and 5 add
                    // 7 to its starting value.
                    `object`.total_quantity += temp.quantity
                }
            }
            // move fully out-of-stock groups to the end of the list
            var iterator = dataList.iterator()
            val temp = ArrayList<SinoIDGiftGroupObject>()
            while (iterator.hasNext()) {
                val `object` = iterator.next()
                if (`object`.isAllOutOfStock) {
                    iterator.remove()
                    temp.add(`object`)
                }
            }
            dataList.addAll(temp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (dataList.size == 0) {
            tvNoResult?.visibility = View.VISIBLE
            rvList?.visibility = View.GONE
            return
        }
        // The sort is stable and false orders before true, so in-stock groups keep their relative
        // order ahead of out-of-stock ones.
        dataList.sortWith(compareBy { it.isAllOutOfStock })

        // detail sorting...
        for (`object` in dataList) {
            // Orders each group's details by ascending point, e.g. 50, 20, 30 becomes 20, 30, 50.
            `object`.giftDetail!!.sortWith(compareBy { it.point })
        }
        tvNoResult?.visibility = View.GONE
        rvList?.visibility = View.VISIBLE
        setupAdapter()
    }

    fun setupAdapter() {
        // A new adapter is made on every call; clicks reach activityClickCallback, and while that
        // is null they do nothing.
        val adapter = OCKidsGiftListAdapter(context!!, dataList, OnClickListener { v -> activityClickCallback?.onClick(v) })
        rvList?.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        rvList?.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Subclasses override this to run the same filtering for another category.
     */
    open val categoryIDForFiltering: Int
        get() = SinoIDGiftGroupObject.Group_Category_Event

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement OnClickListener makes the cast fail; the error is
            // ignored and the callback stays null.
            activityClickCallback = context as OnClickListener
        } catch (e: Exception) {
        }
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // A request still running is cancelled as the views it would update are torn down.
        if (getListTask != null) getListTask!!.cancel(true)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // SNAP_TO_START makes a smooth scroll align the target item with the top of the list.
        smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        getData()
    }

    override fun getLayoutID(): Int = R.layout.fragment_kids_event

    companion object {
        fun newInstance(bundle: Bundle?): KidsEventFragment {
            val fragment = KidsEventFragment()
            // A null bundle is replaced with an empty Bundle, so arguments is always set.
            if (bundle != null) fragment.arguments = bundle else fragment.arguments = Bundle()
            return fragment
        }
    }
}
