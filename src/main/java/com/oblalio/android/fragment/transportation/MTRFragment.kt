/*
 * Shows one zoomable map image fetched from the network, along with a direction button and a
 * button that opens a customer web page in the in-app browser. When the activity is created,
 * getMTRMap starts a GeneralAsyncTask. Its callback sends an OK response to setupContent, or shows
 * the server's error message in a dialog. setupContent asks Glide to load the response's mapImage
 * into a custom target. That target puts the drawable on ivMap and zooms it to 1.5 times. Views
 * are bound in connectViews, and the direction button's click handler is the host context captured
 * in onAttach.
 */
package com.oblalio.android.fragment.transportation

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

class MTRFragment : BaseFragment () {
     var btnDirection: ImageView? = null
     var btnMTR: ImageView? = null
     var ivMap: ImageView? = null
     var pb : ProgressBar?= null
    /**
     * Set in onAttach only when the host context implements View.OnClickListener; otherwise it
     * stays null.
     */
    var activityClickCallback : View.OnClickListener ?=null
    /**
     * Kept so that getMTRMap and onDestroyView can cancel the request still in flight.
     */
    var getMTRTask : ConnectionMgr.GeneralAsyncTask<ApiResponseObject.TransportMTRResponse> ?=null
    var getMTRCallback : ConnectionMgr.OnGettingDataDone<ApiResponseObject.TransportMTRResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.TransportMTRResponse>() {
        override fun onSuccess(result: ApiResponseObject.TransportMTRResponse?) {
            // A null result or a non-OK status goes to the else branch; a dialog appears only when
            // the error message is non-empty, and otherwise the failure passes silently.
            if( result!=null && result.isStatusOK()){
                setupContent(result)
            }else{
                if(result?.errorMsg != null && result.errorMsg!!.length > 0 ){
                    AlertDialog.Builder(context).setMessage(result?.errorMsg)
                        .setPositiveButton(getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        .setCancelable(true).show()
                }
            }
        }
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Called once the activity exists, because building the URL needs a non-null context for
        // the device id.
        getMTRMap()
    }

    override  fun connectViews() {
        btnDirection = view(R.id.btn_direction) as ImageView
        btnMTR = view(R.id.btn_mtr) as ImageView
        ivMap = view(R.id.iv_mtr_map)as ImageView
        // Because this cast is nullable, a null lookup result passes through as null; the non-null
        // casts above would throw instead.
        pb = view(R.id.pb) as ProgressBar?
        btnMTR?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val  urlHK : String = "http://www.mtr.com.hk/en/customer/main/index.html"
                val  urlCH : String = "http://www.mtr.com.hk/ch/customer/jp/index.php"
                val  urlTW : String = "http://www.mtr.com.hk/ch/customer/jp/index.php"
                // The second and third addresses are identical, so whichever of those two
                // getCorrectString returns, the same page opens.
                val url = Utility.getCorrectString(urlHK, urlCH, urlTW)
                val intent = Intent(context!!, InAppBrowserActivity::class.java)
                intent.putExtra("bundle_web_url",url)
                startActivity(intent)

            }
        })
        // If the host is not a View.OnClickListener, this passes null and the button gets no click
        // handling.
        btnDirection?.setOnClickListener(activityClickCallback)

    }
    fun getMTRMap(){
        // Any earlier request is cancelled first, so repeated calls leave only the newest request
        // meant to deliver a result.
        getMTRTask?.cancel(true);
        val url = Configure.getMTRMap(AppConstants.getCurrAPILanguage(),PreferenceUtils.getUDID(context!!))
        getMTRTask = ConnectionMgr.GeneralAsyncTask(url,null,ApiResponseObject.TransportMTRResponse::class.java,getMTRCallback)
        getMTRTask?.setProgressBar(pb)
        getMTRTask?.execute()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            activityClickCallback = context as View.OnClickListener
        }catch(e : Exception ){ }
    }
    fun setupContent(result :ApiResponseObject.TransportMTRResponse){
        // A custom target is used instead of loading straight into the view, so the zoom can be
        // applied right after the drawable is set.
        val imagetarget = object : SimpleTarget<Drawable>(){
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                try{
                    ivMap?.setImageDrawable(resource)
                    (ivMap as PhotoView).setScale(1.5f,false) //scale the image to 1.5 times
                }catch (e : Exception){

                }
            }
        }
        // Glide.with ties this load to the context's lifecycle, and the response's mapImage is
        // passed as the model for Glide to resolve and fetch.
        Glide.with(context!!).load(result.data!!.mapImage).into(imagetarget)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The pending request is cancelled once the views are destroyed, because its callback and
        // setupContent work on those views.
        getMTRTask?.cancel(true)
    }
    override fun getLayoutID(): Int {
        return R.layout.fragment_transportation_mtr
    }
    companion object {
        fun newInstance(bundle : Bundle?): MTRFragment {
            val f = MTRFragment()
            // A null bundle becomes an empty one, so a fragment made through this factory never
            // has null arguments.
            if(bundle!=null){
                f.setArguments(bundle)
            }else{
                f.arguments = Bundle()
            }
            return f
        }
    }
}
