/*
 * Loads STEM lab details from a remote API once the host activity is created and fills a title,
 * opening hours, an underlined location link, a banner image and a horizontal list of activities.
 * getStemLab starts a GeneralAsyncTask whose callback either passes the response to setupContent
 * or shows its error message in a dialog. setupContent keeps the response in stemLabResult, so the
 * member and shopper buttons can swap the adapter between two stored lists without another
 * request. The list choice is also recorded in the companion flag isKidsMember, and clicks on
 * activities and the location go to the host activity's listener taken in onAttach.
 */
package com.oblalio.android.fragment.stemLab

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.StemActivitiesAdapter
import com.oblalio.android.api.ApiResponseObject.StemLabResponse
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFragment

class StemLabFragment : BaseFragment() {

    //------------------------------------------------------------------------------------
    // VARIABLES
    //------------------------------------------------------------------------------------
    var pb: ProgressBar? = null
    var btnMember: Button? = null
    var btnShopper: Button? = null
    var recyclerView: RecyclerView? = null
    var btnDownload: Button? = null

    /**
     * Holds the latest request so that a new call to getStemLab or onDestroyView can cancel it.
     */
    var getStemLabTask: GeneralAsyncTask<StemLabResponse>? = null

    /**
     * Kept so the two toggle buttons can switch lists without fetching again.
     */
    var stemLabResult: StemLabResponse? = null

    /**
     * Set to the host activity only if it implements View.OnClickListener; otherwise it stays null
     * and the location and activity clicks do nothing here.
     */
    var activityClickCallback: View.OnClickListener?= null


    //------------------------------------------------------------------------------------
    // VIEW POINT
    //------------------------------------------------------------------------------------
    override fun getLayoutID(): Int {
        return R.layout.fragment_stemlab
    }


    //------------------------------------------------------------------------------------
    // ACTION LISTENERS
    //------------------------------------------------------------------------------------
    var getStemLabCallback: OnGettingDataDone<StemLabResponse> =
        object : OnGettingDataDone<StemLabResponse>() {
            override fun onSuccess(result: StemLabResponse?) {
                // Content is shown only for a non-null response whose status is OK; for any other
                // response a dialog appears only when errorMsg is non-empty, so a null result or
                // an empty message fails silently.
                if (result != null && result.isStatusOK) {
                    setupContent(result)
                } else {
                    if (result?.errorMsg != null && result.errorMsg?.length!! > 0) {
                        AlertDialog.Builder(context)
                            .setMessage(result.errorMsg)
                            .setPositiveButton(
                                getString(R.string.button_ok)
                            ) { dialog, _ -> dialog.dismiss() }
                            .setCancelable(true)
                            .show()
                    }
                }
            }
        }

    //------------------------------------------------------------------------------------
    // METHODS
    //------------------------------------------------------------------------------------
    override fun connectViews() {
        pb = view?.findViewById(R.id.pb)
        btnMember = view?.findViewById(R.id.btn_stemlab_oc_member)
        btnShopper = view?.findViewById(R.id.btn_stemlab_general_shoppers)
        // Starts selected because setupContent first fills the list with the member activities.
        btnMember?.isSelected = true
        btnMember?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(onClick: View?) {
                // A click on the button that is already selected is ignored, so the list is
                // rebuilt only on a real switch.
                if(!onClick!!.isSelected){
                    btnMember?.isSelected = true
                    btnShopper?.isSelected = false
                    showOCKidsActivity()
                }
            }

        })

        btnShopper?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(onClick: View?) {
                if(!onClick!!.isSelected){
                    btnMember?.isSelected = false
                    btnShopper?.isSelected = true
                    showGeneralActivity()
                }
            }
        })

        recyclerView = view?.findViewById(R.id.recyclerview)
        btnDownload = view?.findViewById(R.id.btn_stemlab_dl)
        btnDownload?.visibility = View.GONE

    }

    fun getStemLab() {
        if (getStemLabTask != null) {
            // Any earlier task is cancelled before the field is replaced.
            getStemLabTask!!.cancel(true)
        }
        // The request URL is built from the current API language and the device UDID; a detached
        // fragment has no context and throws here.
        getStemLabTask = GeneralAsyncTask<StemLabResponse>(
            Configure.getStemLabApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(
                context ?: throw NullPointerException()
            ))
            , null
            , StemLabResponse::class.java
            , getStemLabCallback
        )
        getStemLabTask?.setProgressBar(pb)
        getStemLabTask?.execute()
    }
    fun setupContent(result: StemLabResponse){
        // Stored first so later toggles can read both activity lists.
        stemLabResult = result
        (view(R.id.tv_title_desc) as TextView?)?.text = result.data?.whatIsOCStemLab

        (view(R.id.tv_stemlab_time) as TextView?)?.text = result.data?.openingHour

        (view(R.id.tv_stemlab_location) as TextView?)?.text = Html.fromHtml("<u>${result.data?.place?.placeStr}</u>")
        (view(R.id.tv_stemlab_location) as TextView?)?.tag = result.data?.place?.mallNavId
        (view(R.id.tv_stemlab_location) as TextView?)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(onClick: View?) {
                activityClickCallback?.onClick(onClick)
            }
        })

        Glide.with(context?: throw NullPointerException())
            .load(result.data?.banner)
            .into(view(R.id.iv_stemlab_image) as ImageView? ?: throw NullPointerException())

        // The adapter below is built from the member list, so the flag is reset to match.
        isKidsMember = true

        // Throws if the response has no data.
        val adapter = StemActivitiesAdapter(context ?: throw NullPointerException(), result.data!!.stemLabActivityList, activityClickCallback);
        recyclerView?.layoutManager = LinearLayoutManager(context ?: throw NullPointerException(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = adapter

        adapter.notifyDataSetChanged()

    }
    fun showOCKidsActivity(){
        // The flag is in the companion object, so every instance shares it. Any exception, such as
        // a null recyclerView, is swallowed and leaves the list as it was.
        isKidsMember = true
        try {
            (recyclerView!!.adapter as StemActivitiesAdapter?)?.setData(stemLabResult?.data?.stemLabActivityList)
            recyclerView!!.adapter?.notifyDataSetChanged()
        }catch (e: Exception){

        }
    }
    fun showGeneralActivity(){
        // Same as showOCKidsActivity, but it loads the general shopper list and clears the flag.
        isKidsMember = false
        try {
            (recyclerView!!.adapter as StemActivitiesAdapter?)?.setData(stemLabResult?.data?.stemLabActivityGeneralList)
            recyclerView!!.adapter?.notifyDataSetChanged()
        }catch (e: Exception){

        }
    }
    //------------------------------------------------------------------------------------
    // LIFE CYCLE
    //------------------------------------------------------------------------------------

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener makes this cast throw; the exception is
            // ignored and the callback stays null.
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {

        }
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fetch starts each time the host activity is created.
        getStemLab()
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onDestroyView() {
        // A pending request is cancelled along with the views it would fill.
        if (getStemLabTask != null) getStemLabTask?.cancel(true)
        super.onDestroyView()
    }
    companion object {
        var isKidsMember: Boolean = true

        //------------------------------------------------------------------------------------
        // METHODS
        //------------------------------------------------------------------------------------

        fun newInstance(bundle: Bundle?): StemLabFragment {
            val fragment = StemLabFragment()

            // A null bundle is replaced by an empty one, so arguments is never null.
            if (bundle != null) {
                fragment.arguments = bundle
            } else {
                fragment.arguments = Bundle()
            }

            return fragment
        }
    }
}
