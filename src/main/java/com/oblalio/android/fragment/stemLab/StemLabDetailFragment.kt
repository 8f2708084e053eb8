/*
 * Shows the detail screen for one STEM lab activity, whose ID newInstance stores in the fragment
 * arguments. Each time the fragment resumes, getStemLabDetail cancels any pending request and
 * starts a new one. Its callback passes a successful response to setupContent, or shows the
 * server's error message in a dialog. setupContent fills the views, hides rows whose values are
 * empty, and wires taps to the mall map, an in-app browser, and a kids or member screen. The
 * request is cancelled again in onDestroyView, before the views are released.
 */
package com.oblalio.android.fragment.stemLab

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.activity.MallNaviLandingMapActivity
import com.oblalio.android.activity.OCKidsActivity
import com.oblalio.android.activity.SPlusActivity
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

class StemLabDetailFragment : BaseFragment() {
    /**
     * Holds the request in flight, so a later request or onDestroyView can cancel it.
     */
    var getStemLabdetailTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.StemLabDetailResponse>? = null

    var pb: ProgressBar? = null
    /**
     * The last response passed to setupContent.
     */
    var stemLabDetailResponse: ApiResponseObject.StemLabDetailResponse? = null

    var btnMoreDetail: Button? = null

    override fun getLayoutID(): Int {
        return R.layout.fragment_stemlab_detail
    }

    override fun connectViews() {
        pb = view?.findViewById(R.id.pb)

        btnMoreDetail = view?.findViewById(R.id.btn_stemlab_more_detail)
        // Stays hidden until setupContent decides whether the user is a kids member.
        btnMoreDetail?.visibility = View.GONE
    }


    //normal api
    private fun getStemLabDetail() {
        // Cancels any earlier request, so responses from repeated resumes do not both fill the
        // views.
        getStemLabdetailTask?.cancel(true)

        // The URL is built from the current API language, the device UDID and the activity ID in
        // the arguments. context!! throws if the fragment is not attached.
        getStemLabdetailTask = ConnectionMgr.GeneralAsyncTask(
                Configure.getStemLabDetailApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!), arguments?.getString("bundle_stemlab_Activity_ID")),
                null,
                ApiResponseObject.StemLabDetailResponse::class.java,
                getStemLabDetailCallback)

        // The task is given the progress bar, which it can show while the request runs.
        getStemLabdetailTask!!.setProgressBar(pb)
        getStemLabdetailTask!!.execute()
    }

    var getStemLabDetailCallback = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.StemLabDetailResponse>() {
        override fun onSuccess(response: ApiResponseObject.StemLabDetailResponse?) {
            // Only a status-OK response fills the views. A null response, or a failed one with a
            // null or empty message, leaves the screen unchanged with no dialog.
            if (response != null && response.isStatusOK) {
                setupContent(response)
            } else if (response?.errorMsg != null && response.errorMsg!!.isNotEmpty()) {
                val errorMsg = response.errorMsg
                AlertDialog.Builder(context).setMessage(errorMsg).setPositiveButton(getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).setCancelable(true).show()
            }
        }
    }

    fun setupContent(result: ApiResponseObject.StemLabDetailResponse) {
        this.stemLabDetailResponse = result

        val tvTitle = view(R.id.tv_stemlab_detail_title) as? TextView
        tvTitle?.text = result.data?.name
        // set activity date
        if ((result.data?.activityDateDisplay?.length ?: 0) > 0) {
            val tvSchedule = view(R.id.tv_stemlab_detail_date) as? TextView
            tvSchedule?.text = result.data?.activityDateDisplay
        }else{
            val tvSchedule = view(R.id.tv_stemlab_detail_date) as? TextView
            tvSchedule?.visibility = View.GONE
        }

        // Duration is hidden when it is empty or exactly "0". For example, "45" is shown as "45"
        // followed by a space and the mins string.
        if ((result.data?.activityDurationMin?.length ?: 0) > 0 && !result.data?.activityDurationMin!!.equals("0", ignoreCase = true)) {
            val duration = view(R.id.tv_stemlab_detail_duration) as? TextView
            duration?.text = result.data?.activityDurationMin + " " + context?.getString(R.string.mins)
        } else {
            val duration = view(R.id.tv_stemlab_detail_duration) as? TextView
            duration?.visibility = View.GONE
        }

        if ((result.data?.activityTime?.length ?: 0) > 0) {
            val tvTime = view(R.id.tv_stemlab_detail_time) as? TextView
            tvTime?.text = result.data?.activityTime
        }else{
            val tvTime = view(R.id.tv_stemlab_detail_time) as? TextView
            tvTime?.visibility = View.GONE
        }

        if (result.data?.place != null) {

            val tvLocation = view(R.id.tv_stemlab_detail_location) as? TextView
            // Wraps the place text in an opening u tag so it renders underlined, marking it as
            // tappable.
            tvLocation?.text = Html.fromHtml("<u>" + result.data?.place?.placeStr)
            var locationView = view(R.id.tv_stemlab_detail_location) as? TextView
            // The mall navigation ID is stored as the view's tag, and the click listener reads it
            // back from the tapped view.
            locationView?.setTag(result.data?.place?.mallNavId)

            locationView = view(R.id.tv_stemlab_detail_location) as? TextView
            locationView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    var intent = Intent(context, MallNaviLandingMapActivity::class.java)
                    intent.putExtra("bundle_navi_from_promo", p0?.tag as String?)
                    startActivity(intent)
                }
            })
        }else{
            val tvLocation = view(R.id.tv_stemlab_detail_location) as? TextView
            tvLocation?.visibility = View.GONE
        }

        val tvHowToJoin= view(R.id.tv_how_to_join) as? TextView
        tvHowToJoin?.text =  result.data?.howToJoin

        val tvHowToJoinLink = view(R.id.tv_how_to_join_link) as? TextView
        tvHowToJoinLink?.text =  result.data?.websiteUrl

        //age
        val ageMax: String = result.data.ageMax
        // ageMax is parsed as an integer, and a non-numeric value throws NumberFormatException.
        // With min "3" and max "8" the text is the age label plus "3 - 8". With max "0" it becomes
        // the age label plus "3+".
        if(Integer.parseInt(ageMax) > 0){
            val tvAge = view(R.id.tv_stemlab_detail_age) as? TextView
            tvAge?.text = getString(R.string.age) + " " + result.data?.ageMin + " - " + result.data?.ageMax
        }else{
            val tvAge = view(R.id.tv_stemlab_detail_age) as? TextView
            tvAge?.text = getString(R.string.age) + " " + result.data?.ageMin + '+'
        }
        //how to redeem
        if ((result.data?.redemptionVenue?.length ?: 0) > 0) {
            val llView = view(R.id.ll_redemption_venue) as? LinearLayout
            llView?.visibility = View.VISIBLE

            val howtoRedeemTV = view(R.id.tv_redemption_venue) as? TextView
            howtoRedeemTV?.text =  result.data?.redemptionVenue

        } else {
            val llView = view(R.id.ll_redemption_venue) as? LinearLayout
            llView?.visibility = View.GONE
        }

        // Uses a hard cast to ImageView, so a missing or different view throws here rather than
        // being skipped.
        Glide.with(context!!).load(result.data?.imageUrl).into(view(R.id.iv_stemlab_detail_image) as ImageView)

        val tvHowToJoinV = view(R.id.tv_how_to_join_link) as? TextView
        tvHowToJoinV?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                var intent = Intent(context!!, InAppBrowserActivity::class.java)
                // Opens whatever text the link view shows, which is the websiteUrl set above.
                intent.putExtra("bundle_web_url", (p0 as TextView).text.toString())
                startActivity(intent)
            }
        })

        // The static flag StemLabFragment.isKidsMember decides the button. Kids members see it,
        // and it calls downloadOCKidsAppNow. For everyone else it stays hidden, with a listener
        // that opens SPlusActivity.
        if(StemLabFragment.isKidsMember){
            btnMoreDetail?.visibility = View.VISIBLE
            btnMoreDetail?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    OCKidsActivity.downloadOCKidsAppNow(context!!)
                }
            })
        }else{
            btnMoreDetail?.visibility = View.GONE
            btnMoreDetail?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var intent = Intent(context!!, SPlusActivity::class.java)
                    startActivity(intent)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so the details are fetched again each time the user returns to
        // this screen.
        getStemLabDetail()
    }

    override fun onDestroyView() {
        // Cancels the request before the views are torn down.
        getStemLabdetailTask?.cancel(true)
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the ID under the key that getStemLabDetail reads back from the arguments.
         */
        fun newInstance(stemlabActivityId: String): StemLabDetailFragment {
            val f = StemLabDetailFragment()
            val bundle = Bundle()

            bundle.putString("bundle_stemlab_Activity_ID", stemlabActivityId)
            f.arguments = bundle

            return f
        }
    }

}
