/*
 * Loads the promotions feed each time the fragment resumes and lays it out as a top banner, two
 * alternating columns of promotion cards and a two-column grid of events. getPromotionData starts
 * a ConnectionMgr request whose callback, getPromotionCallback, hands a successful response to
 * setupContent or shows the server's error message in a dialog. setupContent picks the banner
 * item, then passes the remaining promotions to setupHappeningPromotionItem and the events to a
 * HappeningEventItemAdapter. Clicks go to the host activity's OnClickListener, which receives the
 * tapped view; each clickable view carries the promotion id as its tag and the tracking name under
 * R.id.tag_tracking_name.
 */
package com.oblalio.android.fragment.promotion

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.State

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.HappeningEventItemAdapter
import com.oblalio.android.api.ApiResponseObject.LandingHighlightPromotion
import com.oblalio.android.api.ApiResponseObject.PromotionEventItem
import com.oblalio.android.api.ApiResponseObject.PromotionResponse
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFragment

class HappeningFragment : BaseFragment() {
    var ivMain: ImageView? = null
    var tvDetail: TextView? = null
    var llRoadShow1: LinearLayout? = null
    var llRoadShow2: LinearLayout? = null
    /**
     * Set in onAttach only when the host activity implements OnClickListener; otherwise it stays
     * null, and the views wired to it get null as their click listener.
     */
    var activityClickCallback: OnClickListener? = null
    var pb: ProgressBar? = null
    /**
     * Holds the latest request so it can be cancelled before a new one starts or when the view is
     * torn down.
     */
    var getPromoTask: ConnectionMgr.GeneralAsyncTask<PromotionResponse?>? = null
    var rvRoadShows: RecyclerView? = null

    override fun getLayoutID(): Int {
        return R.layout.fragment_promotion_happenings
    }

    /**
     * Reads from the fragment's root view, so it must run after that view exists; before then
     * every field stays null.
     */
    override fun connectViews() {
        ivMain = view?.findViewById(R.id.iv_happenings_top)
        tvDetail = view?.findViewById(R.id.tv_happenings_top_info)
        rvRoadShows = view?.findViewById(R.id.rv_happenings_roadshows)
        pb = view?.findViewById(R.id.pb)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement OnClickListener makes this cast throw, and the catch
            // below swallows the failure.
            activityClickCallback = context as OnClickListener
        } catch (e: Exception) {
            // The host activity may not handle item clicks
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume fetches again, so coming back to the screen refreshes the banner, columns
        // and events.
        getPromotionData()
    }

    override fun onDestroyView() {
        // Cancels any pending request as the views go away.
        if (getPromoTask != null) {
            getPromoTask!!.cancel(true)
        }
        super.onDestroyView()
    }

    fun getPromotionData() {
        // Cancels the previous request first, so each call leaves at most one request from this
        // fragment in getPromoTask.
        if (getPromoTask != null) {
            getPromoTask!!.cancel(true)
        }
        val url = Configure.getPromotionListApi(
            AppConstants.getCurrAPILanguage(),
            PreferenceUtils.getUDID(context!!)
        )
        getPromoTask = ConnectionMgr.GeneralAsyncTask<PromotionResponse?>(
            url, null,
            PromotionResponse::class.java,
            getPromotionCallback
        )
        getPromoTask!!.setProgressBar(pb)
        getPromoTask!!.execute()
    }

    /**
     * Only a non-null result with isStatusOK fills the content; a failed status with a non-empty
     * errorMsg shows a dialog, and a null result or a failure without a message changes nothing.
     */
    var getPromotionCallback: OnGettingDataDone<PromotionResponse?> =
        object : OnGettingDataDone<PromotionResponse?>() {
            override fun onSuccess(result: PromotionResponse?) {
                if (result != null && result.isStatusOK) {
                    setupContent(result)
                } else if (result?.errorMsg != null && result.errorMsg.length > 0) {
                    AlertDialog.Builder(context)
                        .setMessage(result.errorMsg)
                        .setPositiveButton(
                            getString(R.string.button_ok),
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setCancelable(true).show()
                }
            }
        }

    /**
     * The banner prefers whatsHotPromotionDetail; without it, the first promotionList entry
     * becomes the banner and is dropped from the list. With no detail and 5 promotions, 1 goes to
     * the banner and 4 to the columns; with a detail, all 5 go to the columns.
     */
    fun setupContent(result: PromotionResponse) {
        // Glide delivers the loaded drawable to this callback, which sets it on ivMain if that
        // view is still bound.
        val target: SimpleTarget<Drawable> = object : SimpleTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                glideAnimation: Transition<in Drawable>?
            ) {
                ivMain?.setImageDrawable(resource)
            }
        }

        if (result.promotionData.whatsHotPromotionDetail == null) {
            if (result.promotionData.promotionList != null && result.promotionData.promotionList.size > 0) {
                Glide.with(context!!).load(result.promotionData.promotionList[0].imageUrl)
                    .into(target)
                // The id and tracking name stored on the banner let the shared click listener tell
                // which promotion was tapped.
                ivMain?.tag = result.promotionData.promotionList[0].promotionId
                ivMain?.setTag(
                    R.id.tag_tracking_name,
                    result.promotionData.promotionList[0].trackingName
                )
                ivMain?.setOnClickListener(activityClickCallback)
                tvDetail?.text = result.promotionData.promotionList[0].name
                // Removing the banner entry from the response's list is what keeps it out of the
                // columns built below, so this must run before the check that follows.
                result.promotionData.promotionList.removeAt(0)
            }
        } else {
            Glide.with(context!!).load(result.promotionData.whatsHotPromotionDetail.imageUrl)
                .into(target)
            ivMain?.tag = result.promotionData.whatsHotPromotionDetail.promotionId
            ivMain?.setTag(
                R.id.tag_tracking_name,
                result.promotionData.whatsHotPromotionDetail.trackingName
            )
            ivMain?.setOnClickListener(activityClickCallback)
            tvDetail?.text = result.promotionData.whatsHotPromotionDetail.name
        }
        // When the list is empty here, for example after a single promotion became the banner, the
        // columns are not cleared, so views added by an earlier load remain.
        if (result.promotionData.promotionList != null && result.promotionData.promotionList.size > 0) {
            setupHappeningPromotionItem(result.promotionData.promotionList)
        }
        if (result.promotionData.eventList != null && result.promotionData.eventList.size > 0) {
            // A new adapter is built on each load and replaces the previous one below.
            val eventItemAdapter = HappeningEventItemAdapter(
                context!!,
                result.promotionData.eventList, activityClickCallback
            )
            if (rvRoadShows?.adapter == null) {
                // The layout manager is attached only when the list has no adapter yet; every
                // reload attaches its new adapter, so refreshed events show.
                rvRoadShows?.layoutManager = GridLayoutManager(context!!, 2)
            }
            rvRoadShows?.adapter = eventItemAdapter
            eventItemAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Clears both columns and inflates one card per promotion, alternating columns: with 3 items,
     * the 1st and 3rd go to the first column and the 2nd to the second.
     */
    fun setupHappeningPromotionItem(promotionList: ArrayList<LandingHighlightPromotion>) {
        val ll1 = view(R.id.ll_happenings_item1) as LinearLayout?
        val ll2 = view(R.id.ll_happenings_item2) as LinearLayout?
        ll1?.removeAllViews()
        ll2?.removeAllViews()
        // Items alternate between the two columns
        var addLL1 = true
        for (promoItem in promotionList) {
            val inflater = LayoutInflater.from(context!!)
            val item = inflater.inflate(R.layout.item_happening_promo_list, null)
            val ivPromo = item.findViewById<View>(R.id.iv_item_image) as ImageView
            val tvName = item.findViewById<View>(R.id.tv_item_text) as TextView
            val llContainer = item.findViewById<View>(R.id.ll_item_container) as LinearLayout
            Glide.with(context!!).load(promoItem.imageUrl).into(ivPromo)
            tvName.text = promoItem.name
            // The tags and listener sit on the inner container, so that container is the view the
            // host's listener receives on a tap.
            llContainer.tag = promoItem.promotionId
            llContainer.setTag(R.id.tag_tracking_name, promoItem.trackingName)
            llContainer.setOnClickListener(activityClickCallback)
            if (addLL1) {
                ll1?.addView(item)
                addLL1 = false
            } else {
                ll2?.addView(item)
                addLL1 = true
            }
        }
    }

    /**
     * Fills llRoadShow1 and llRoadShow2 with event rows using the same alternation as the
     * promotion columns, resolving the venue text for the current API language.
     */
    private fun setUpRoadShowEvents(result: ArrayList<PromotionEventItem>) {
        llRoadShow1?.removeAllViews()
        llRoadShow2?.removeAllViews()
        var addToLL1 = true
        for (item in result) {
            val inflater = LayoutInflater.from(context!!)
            val eventItem = inflater.inflate(R.layout.item_happening_roadshow, null)
            val llContainer =
                eventItem.findViewById<View>(R.id.ll_item_container) as LinearLayout
            val title = eventItem.findViewById<View>(R.id.tv_roadshow_item_title) as TextView
            val date = eventItem.findViewById<View>(R.id.tv_roadshow_item_date) as TextView
            val time = eventItem.findViewById<View>(R.id.tv_roadshow_item_time) as TextView
            val place = eventItem.findViewById<View>(R.id.tv_roadshow_item_venue) as TextView

            title.text = item.name
            date.text = item.eventDate
            time.text = item.eventTime
            place.text = item.place.getPlace(AppConstants.getCurrAPILanguage(), context)
            if (addToLL1) {
                llRoadShow1?.addView(eventItem)
                addToLL1 = false
            } else {
                llRoadShow2?.addView(eventItem)
                addToLL1 = true
            }
        }
    }

    /**
     * Gives each grid item bottom and horizontal insets. Even positions (left column) get the full
     * space on the left and half on the right; odd positions get the reverse. With space 16, the
     * outer edges get 16 and the gap between columns is 8 + 8 = 16.
     */
    inner class SpacesItemDecoration(private val space: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView,
            state: State
        ) {
            outRect.left = space
            // Integer division rounds down: a space of 15 yields 7.
            outRect.right = space / 2
            outRect.bottom = space
            // Items in the right column mirror the horizontal insets
            if (parent.getChildLayoutPosition(view) % 2 == 1) {
                outRect.left = space / 2
                outRect.right = space
            }
        }
    }

    companion object {
        fun newInstance(bundle: Bundle?): HappeningFragment {
            val f = HappeningFragment()
            // A null bundle is replaced with an empty one, so the arguments are always set.
            f.arguments = bundle ?: Bundle()
            return f
        }
    }
}
