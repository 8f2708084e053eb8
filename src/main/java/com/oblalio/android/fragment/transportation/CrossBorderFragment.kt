/*
 * Fetches a set of cross-border map images from the network and shows them as swipeable pages with
 * an icon indicator underneath. When the activity is created, getCCBusMap starts a
 * GeneralAsyncTask. Its callback sends an OK response to setupContent, or shows the server's error
 * message in a dialog. setupContent writes into viewpager and iconIndicator through safe calls, so
 * it changes nothing unless connectViews has already bound them. The direction button's click
 * handler is the host context captured in onAttach, and the button's tag follows the selected page
 * index.
 */
package com.oblalio.android.fragment.transportation

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.viewpager.CrossBorderBuslVPAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.viewpager.IconIndicator

class CrossBorderFragment : BaseFragment() {
    var btnDirection : ImageView ?=null
    var viewpager : ViewPager ?=null
    var iconIndicator : IconIndicator ?=null
    var pb : ProgressBar ?=null
    var activityClickCallback : View.OnClickListener ?=null
    /**
     * Kept so that a later request or the destruction of the view can cancel the request still in
     * flight.
     */
    var getCBBusTask : ConnectionMgr.GeneralAsyncTask<ApiResponseObject.TransportCrossBorderResponse> ?=null
    var getCBBusTaskCallback : ConnectionMgr.OnGettingDataDone<ApiResponseObject.TransportCrossBorderResponse> = object: ConnectionMgr.OnGettingDataDone<ApiResponseObject.TransportCrossBorderResponse> (){
        override fun onSuccess(result: ApiResponseObject.TransportCrossBorderResponse?) {
            // A null result or a non-OK status goes to the else branch, where a dialog appears
            // only for a non-empty error message; any other failure leaves the screen unchanged.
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
        // Called here rather than in onAttach because the request URL needs a non-null context to
        // read the device id.
        getCCBusMap()
    }
    override fun connectViews() {
        btnDirection = view(R.id.btn_direction_cb) as ImageView
        viewpager = view(R.id.viewpager) as ViewPager
        iconIndicator = view(R.id.icon_indicator) as IconIndicator
        pb = view(R.id.pb) as ProgressBar?
        btnDirection?.setOnClickListener(activityClickCallback)
        // The tag starts at page 0 and onPageSelected keeps it current, so whoever handles the
        // click can read the visible page index from the clicked view.
        btnDirection?.setTag(0)

    }
    fun getCCBusMap(){
        // Any earlier request is cancelled before a new one starts, so only the latest request is
        // meant to report back.
        getCBBusTask?.cancel(true)
        val url = Configure.getCCBusApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))
        getCBBusTask = ConnectionMgr.GeneralAsyncTask(url,null,ApiResponseObject.TransportCrossBorderResponse::class.java,getCBBusTaskCallback)
        getCBBusTask?.setProgressBar(pb)
        getCBBusTask?.execute()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            // If the host does not implement View.OnClickListener, the cast throws and the error
            // is ignored, so the field stays null and the direction button gets no listener.
            activityClickCallback = context as View.OnClickListener
        }catch(e : Exception ){ }
    }
    fun setupContent(result : ApiResponseObject.TransportCrossBorderResponse) {
        // When data is missing or the image list is empty, nothing is touched, so an adapter that
        // is already showing stays as it is.
        if(result.data!=null && result.data!!.mapImage != null && result.data!!.mapImage!!.size > 0 ){
            val adapter = CrossBorderBuslVPAdapter(context!!)
            adapter.setValueList(result.data!!.mapImage!!)
            viewpager?.setAdapter(adapter)
            // The pager gets its adapter before the indicator is bound and refreshed, so the
            // indicator is tied to the pager that now holds the new pages.
            iconIndicator?.setViewPager(viewpager)
            iconIndicator?.notifyDataSetChanged()
            iconIndicator?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }
                override fun onPageSelected(position: Int) {
                    // Keeps the direction button's tag equal to the visible page; for example,
                    // swiping to the third image sets the tag to 2.
                    btnDirection?.setTag(position)
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending request is cancelled when the views go away, because its callback writes
        // into the views that connectViews bound.
        getCBBusTask?.cancel(true)
    }
    override fun getLayoutID(): Int {
        return R.layout.fragment_transportation_crossborder
    }
    companion object {
        fun newInstance(bundle : Bundle?): CrossBorderFragment {
            val f = CrossBorderFragment()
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
