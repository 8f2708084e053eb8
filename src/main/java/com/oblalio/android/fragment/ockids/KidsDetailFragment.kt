/*
 * Shows the details of one SinoIDGiftDetailObject passed in the fragment arguments. It fills in
 * the image (loaded with Glide), title, description, stock quantity, redeem date range and points.
 * onAttach captures the host activity as a click listener if it implements one. onActivityCreated
 * reads the object under the key "SinoIDGiftDetailObject" and calls setupContent only when that
 * key is present. setupContent also scales a frame from its 310dp design width to the screen
 * width, and wires the More button to the host with the object as the button's tag.
 */
package com.oblalio.android.fragment.ockids

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.SinoIDGiftDetailObject
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.dp

class KidsDetailFragment : BaseFragment() {

    var btnMore: Button? = null
    /**
     * This is filled only from the arguments; it stays null when the key is absent, in which case
     * setupContent is never called.
     */
    var detailObj: SinoIDGiftDetailObject? = null
    var alertDialog: AlertDialog? = null
    var activityClickCallback: View.OnClickListener? = null


    override fun connectViews() {
        btnMore = view(R.id.btn_kids_event_detail_more) as Button?
    }

    override fun getLayoutID() = R.layout.fragment_ockids_detail

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments?.getSerializable("SinoIDGiftDetailObject") != null) {
            detailObj = arguments!!.getSerializable("SinoIDGiftDetailObject") as SinoIDGiftDetailObject
            setupContent()
        }
    }

    fun setupContent() {
        // context!! requires the fragment to be attached; this holds here because setupContent is
        // only called from onActivityCreated.
        Glide.with(context!!)
                .load(detailObj?.images)
                .into(view(R.id.iv_image) as ImageView)


        (view(R.id.tv_kids_detail_title) as TextView?)?.text = detailObj?.getName()
        (view(R.id.tv_kids_detail_about) as TextView?)?.text = detailObj?.getDescription()

        (view(R.id.tv_gift_item_qty) as TextView?)?.text = if (detailObj != null && detailObj!!.quantity == 0) resources.getString(R.string.out_of_stock) else detailObj?.quantity.toString()

        // When the two formatted dates are equal, including when both are null, the single-date
        // string is used instead of a range.
        val startDate = if (detailObj != null) detailObj!!.getFormattedRedeemStartDate(context!!) else null
        val redeemEndDate = if (detailObj != null) detailObj!!.getFormattedRedeemEndDate(context!!) else null

        if (startDate == redeemEndDate) {
            (view(R.id.tv_gift_item_date) as TextView?)?.text = resources.getString(R.string.date_range_same_date, if (detailObj != null) detailObj!!.getFormattedRedeemStartDate(context!!) else null)
        } else {
            (view(R.id.tv_gift_item_date) as TextView?)?.text = resources.getString(R.string.date_range, if (detailObj != null) detailObj!!.getFormattedRedeemStartDate(context!!) else null, if (detailObj != null) detailObj!!.getFormattedRedeemEndDate(context!!) else null)
        }

        (view(R.id.tv_gift_item_pts) as TextView?)?.text = detailObj?.point?.toString()

        val rlFrame = view(R.id.rl_kids_detail_frame) as RelativeLayout?

        // Scale the frame so its 310dp design width fills the screen width
        val scalingFactor = Configure.SCREEN_WIDTH.toFloat() / dp(310)

        if (rlFrame != null) {
            val params = rlFrame.layoutParams
            // scaleX and scaleY change only the drawn size, not the layout size, so the height is
            // set to the scaled 250dp to reserve the matching space. For example, a factor of 2
            // gives a height of dp(500).
            params?.height = (dp(250)*scalingFactor).toInt()
        }

        if (rlFrame != null) {
            rlFrame.scaleX = scalingFactor
        }
        if (rlFrame != null) {
            rlFrame.scaleY = scalingFactor
        }

        // Clicks go to the host listener, which can read the shown object from the button's tag.
        // If the host does not implement the listener, the listener passed here is null.
        btnMore?.setOnClickListener(activityClickCallback)
        btnMore?.tag = detailObj
    }

    override fun onResume() {
        super.onResume()
    }


    companion object {

        /**
         * The bundle must not be null, and it is used as given.
         */
        fun newInstance(b: Bundle): KidsDetailFragment {
            val f = KidsDetailFragment()
            f.arguments = b
            return f
        }
    }
}
