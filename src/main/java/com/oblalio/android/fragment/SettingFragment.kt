/*
 * Runs the settings screen, which lets the user pick one of three app languages, open three web
 * pages in an in-app browser, and turn car plate push notifications on or off through a server
 * request. connectViews finds the views and attaches their listeners, and onActivityCreated then
 * highlights the button of the saved language. Picking a different language saves it, updates the
 * resources and the API language, and recreates the activity, which rebuilds this fragment with
 * the new highlight. Each switch click starts a request whose callback either saves the new switch
 * state or flips the switch back.
 */
package com.oblalio.android.fragment

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.LocaleHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.activity.InAppBrowserActivity
import com.oblalio.android.api.ApiRequestObject
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.fragment.parking.ParkingMyCarFragment
import java.lang.reflect.Type
import java.util.Locale

class SettingFragment : BaseFragment() {
    var btnLangEN : Button? = null
    var btnLangTC //zh
            : Button? = null
    var btnLangSC //zh
            : Button? = null
    var tvPIC : TextView? = null
    var tvDisclaimer : TextView? = null
    var tvTNC : TextView? = null
    var swReceiveCarNotification : Switch? = null
    var pb : ProgressBar? = null

    /**
     * Holds the request that is running so that a newer switch click or onDestroyView can cancel
     * it.
     */
    var setReceiveCarPlatePushTask : ConnectionMgr.GeneralAsyncTask<ApiResponseObject.SetReceiveCarPlatePushResponse>? = null

    override fun getLayoutID(): Int = R.layout.fragment_settings

    override fun onActivityCreated(savedInstanceState : Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The saved language is compared case-insensitively, so any value other than EN or TC,
        // including an unset one, highlights the SC button.
        if(LocaleHelper.LANG_EN.equals(LocaleHelper.getPersistedLanguage(context!!, null), ignoreCase = true)) {
            updateButtonLayout(btnLangEN)
        }
        else if(LocaleHelper.LANG_TC.equals(LocaleHelper.getPersistedLanguage(context!!, null), ignoreCase = true)) {
            updateButtonLayout(btnLangTC)
        }
        else {
            updateButtonLayout(btnLangSC)
        }
    }

    /**
     * The switch is set from the stored preference before its listener is attached.
     */
    override fun connectViews() {
        btnLangEN = view(R.id.btn_setting_eng) as Button?
        btnLangTC = view(R.id.btn_setting_tc) as Button?
        btnLangSC = view(R.id.btn_setting_sc) as Button?
        tvPIC = view(R.id.tv_setting_pic) as TextView?
        tvDisclaimer = view(R.id.tv_setting_disclaimer) as TextView?
        tvTNC = view(R.id.tv_setting_tnc) as TextView?
        swReceiveCarNotification = view(R.id.sw_receive_car_notification) as Switch?
        pb = view(R.id.pb) as ProgressBar?

        btnLangEN?.setOnClickListener { v: View? -> btnENClicked() }
        btnLangTC?.setOnClickListener { v: View? -> btnTCClicked() }
        btnLangSC?.setOnClickListener { v: View? -> btnSCClicked() }
        tvPIC?.setOnClickListener { v: View? -> showPIC() }
        tvDisclaimer?.setOnClickListener { v: View? -> showDisclaimer() }
        tvTNC?.setOnClickListener { v: View? -> showTNC() }
        swReceiveCarNotification?.isChecked = PreferenceUtils.getReceiveCarPlatePush(context!!)
        // A click listener is used rather than a checked-change listener, so the switch changes
        // made in code (the initial isChecked and the revert in the callback) never send a
        // request.
        swReceiveCarNotification?.setOnClickListener { v -> setReceiveCarPlatePush((v as Switch).isChecked) }
    }

    private fun btnENClicked() {
        // Tapping the language that is already active returns at once, with nothing saved and no
        // recreate.
        if(LocaleHelper.LANG_EN
                .equals(LocaleHelper.getPersistedLanguage(context!!, null), ignoreCase = true)) {
            return
        }

        LocaleHelper.persistLanguage(context!!, LocaleHelper.LANG_EN)

        // The local context shadows the fragment's and holds the context returned for the new
        // locale, and that context is what the notification channel update receives.
        val context = LocaleHelper.updateResourcesLegacy(context!!, Locale("en"))

        AppConstants.updateCurrentApiLanguage(LocaleHelper.LANG_EN)

        Utility.updateNotificationChannel(context)

        // Recreating the activity reloads the layouts in the new locale, and onActivityCreated
        // then bolds the new button.
        activity?.recreate()
    }

    /**
     * Takes the same steps as btnENClicked, using the TC constant and locale.
     */
    private fun btnTCClicked() {
        if(LocaleHelper.LANG_TC
                .equals(LocaleHelper.getPersistedLanguage(context!!, null), ignoreCase = true)) {
            return
        }

        LocaleHelper.persistLanguage(context!!, LocaleHelper.LANG_TC)

        val context = LocaleHelper.updateResourcesLegacy(context!!, LocaleHelper.getChineseTCLocale())

        AppConstants.updateCurrentApiLanguage(LocaleHelper.LANG_TC)

        Utility.updateNotificationChannel(context)

        activity?.recreate()
    }

    /**
     * Takes the same steps as btnENClicked, using the SC constant and locale.
     */
    private fun btnSCClicked() {
        if(LocaleHelper.LANG_SC
                .equals(LocaleHelper.getPersistedLanguage(context!!, null), ignoreCase = true)) {
            return
        }

        LocaleHelper.persistLanguage(context!!, LocaleHelper.LANG_SC)

        val context = LocaleHelper.updateResourcesLegacy(context!!, LocaleHelper.getChineseSCLocale())

        AppConstants.updateCurrentApiLanguage(LocaleHelper.LANG_SC)

        Utility.updateNotificationChannel(context)

        activity?.recreate()
    }

    /**
     * Every call clears the shared carQRCodeLoc, including the call made on each
     * onActivityCreated. All three buttons are reset to normal grey and only btnSelected is made
     * bold black, so a null argument leaves all three grey.
     */
    private fun updateButtonLayout(btnSelected : Button?) {
        //reset parking QR Code
        ParkingMyCarFragment.carQRCodeLoc = null

        //reset typeface
        btnLangEN?.setTypeface(null, Typeface.NORMAL)
        btnLangTC?.setTypeface(null, Typeface.NORMAL)
        btnLangSC?.setTypeface(null, Typeface.NORMAL)

        //reset text color
        btnLangEN?.setTextColor(resources.getColor(R.color.color_grey))
        btnLangTC?.setTextColor(resources.getColor(R.color.color_grey))
        btnLangSC?.setTextColor(resources.getColor(R.color.color_grey))

        btnSelected?.setTextColor(resources.getColor(R.color.black))

        btnSelected?.setTypeface(null, Typeface.BOLD)
    }

    /**
     * showTNC, showPIC and showDisclaimer each open InAppBrowserActivity with the page URL in the
     * "bundle_web_url" extra.
     */
    private fun showTNC() {
        val intent = Intent(context!!, InAppBrowserActivity::class.java)
        intent.putExtra("bundle_web_url", Configure.getTnCURL())
        startActivity(intent)
    }

    private fun showPIC() {
        val intent = Intent(context!!, InAppBrowserActivity::class.java)
        intent.putExtra("bundle_web_url", Configure.getPrivacyURL())
        startActivity(intent)
    }

    private fun showDisclaimer() {
        val intent = Intent(context!!, InAppBrowserActivity::class.java)
        intent.putExtra("bundle_web_url", Configure.getDisclaimerURL())
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The request is cancelled with the view because its callback touches the switch and context.
        setReceiveCarPlatePushTask?.cancel(true)
    }

    private val setReceiveCarPlatePushCallback : ConnectionMgr.OnGettingDataDone<ApiResponseObject.SetReceiveCarPlatePushResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.SetReceiveCarPlatePushResponse>() {
        override fun onSuccess(result : ApiResponseObject.SetReceiveCarPlatePushResponse?) {
            // Once the view is gone the request is cancelled (onDestroyView), so nothing is stored and
            // the switch is not touched.
            val swReceiveCarNotification = swReceiveCarNotification ?: return

            // The change counts as applied only when the result is non-null, its status is OK and
            // data.isUpdate is true. In that case the switch's current state is stored. Any other
            // outcome reaches the toggle below. For example, if the user turns the switch off and
            // the server returns isUpdate false, the switch goes back to on and the stored
            // preference is left unchanged.
            if(result != null && result.isStatusOK) {
                val isUpdate = result.data.isUpdate

                if(isUpdate) {
                    PreferenceUtils.setReceiveCarPlatePush(context!!, swReceiveCarNotification.isChecked)

                    return
                }
            }

            //revert the switch when the server did not apply the change
            swReceiveCarNotification.toggle()
        }
    }

    private fun setReceiveCarPlatePush(receiveCarPlatePush : Boolean) {
        // Cancelling the earlier task means that after quick off-then-on clicks, only the response
        // to the last click reaches the callback.
        setReceiveCarPlatePushTask?.cancel(true)

        // The URL carries the current API language, which the language buttons update.
        val url = Configure.setReceiveCarPlatePushApi(AppConstants.getCurrAPILanguage())

        val params : ApiRequestObject.BaseParams = ApiRequestObject.SetReceiveCarPlatePushParams(context!!, receiveCarPlatePush)

        val classType : Type = ApiResponseObject.SetReceiveCarPlatePushResponse::class.java

        setReceiveCarPlatePushTask = ConnectionMgr.GeneralAsyncTask<ApiResponseObject.SetReceiveCarPlatePushResponse>(
            url
            ,params
            ,classType
            ,setReceiveCarPlatePushCallback
        )

        setReceiveCarPlatePushTask?.let {
            // The task receives the progress bar before it executes.
            it.setProgressBar(pb)
            it.execute()
        }
    }

    companion object {
        /**
         * arguments is always set and is an empty Bundle when none is passed, so it is never null
         * afterwards.
         */
        fun newInstance(bundle : Bundle?) : SettingFragment {
            val fragment = SettingFragment()

            if(bundle != null) {
                fragment.arguments = bundle
            }
            else {
                fragment.arguments = Bundle()
            }

            return fragment
        }
    }
}
