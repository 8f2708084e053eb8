/*
 * Registers the device with the backend at launch and, from the reply, moves on to the main
 * screen, shows a server-sent alert, blocks on a forced-update message, or retries. onCreate calls
 * registerGravitasApi, which runs a GeneralAsyncTask wired to the shared callback, and onSuccess
 * chooses the branch. The request task, retry count, force-update flag and message, and a single
 * dialog slot are shared fields. Both dialog builders cancel whatever dialog is in that slot
 * before showing their own. Because needForceUpdate stays set, onResume shows the update dialog
 * again whenever the user comes back, for example from the store.
 */
package com.oblalio.android.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.MallConfigure
import com.oblalio.android.ParkingHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.api.ApiRequestObject
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr

import io.fabric.sdk.android.Fabric

class SplashActivity : AppCompatActivity() {

    /**
     * Kept so a running request can be cancelled before a new one starts and in onDestroy.
     */
    var registerDeviceTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.RegDeviceResult>? = null
    /**
     * Failed attempts that led to a retry; compared with 10 in onSuccess.
     */
    var registerDeviceRetryCount: Int = 0
    /**
     * The one dialog slot shared by showForceUpdate and showAlert, so at most one of their dialogs
     * is tracked at a time.
     */
    var mRegDeviceAlertDialog: AlertDialog? = null
    /**
     * The button listeners read actions from this field rather than from the captured argument;
     * handleAlertDialogActions clears it.
     */
    var mAlertDialogResult: ApiResponseObject.AlertDialogResult? = null
    /**
     * Once set it is never reset after registration starts, so every onResume shows the update
     * dialog again.
     */
    var needForceUpdate = false
    var strForceUpdateMsg = ""

    var callback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.RegDeviceResult> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.RegDeviceResult>() {

        override fun onSuccess(result: ApiResponseObject.RegDeviceResult?) {
            if (result != null && result.isStatusOK()) {
                // Beacon, car-plate and push-preference data are stored only for the CW mall;
                // every mall then goes on to the main screen.
                if (MallConfigure.mallName == Configure.Mall.CW) {
                    ParkingHelper.setBeaconListAndCarNav(this@SplashActivity,
                            result.data.beaconList,
                            result.data.carPlateResponseData,
                            result.data.beaconPushMsg)
                    Utility.updateNotificationChannel(this@SplashActivity)
                    // Only the value 1 enables car-plate pushes; any other number stores false.
                    PreferenceUtils.setReceiveCarPlatePush(this@SplashActivity,
                            result.data.receiveCarPlatePush == 1)
                }
                proceedToNext()
            } else {
                // Precedence on failure: a server alert, then a non-empty error message treated as
                // a forced update, then a silent retry.
                if (result?.data?.alert != null) {
                    showAlert(result.data.alert)
                } else if (!TextUtils.isEmpty(result?.errorMsg)) {
                    needForceUpdate = true
                    strForceUpdateMsg = result!!.errorMsg
                    showForceUpdate()
                } else {
                    Log.e("SplashActivity", "Error = ${result?.errorMsg}")
                    // Retry handling, try 10 times
                    if (registerDeviceRetryCount < 10) {
                        // Handler() binds to the current thread's looper and runs the retry after
                        // 200 ms.
                        Handler().postDelayed({
                            registerGravitasApi()
                            registerDeviceRetryCount++
                        }, 200)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash)
        registerGravitasApi()
        needForceUpdate = false
    }

    internal fun registerGravitasApi() {
        // Cancels any earlier request so only the newest one reports to the callback.
        if (registerDeviceTask != null && registerDeviceTask != null) {
            registerDeviceTask!!.cancel(true)
        }

        // If a push token is already stored, the pending-token-update flag is cleared before this
        // request is built.
        if (!TextUtils.isEmpty(PreferenceUtils.getPushToken(this))) {
            PreferenceUtils.setNeedUpdatePushToken(this, false)
        }

        // The endpoint depends on the current API language.
        var apiUrl = Configure.getRegisterDeviceApi(AppConstants.getCurrAPILanguage())
        val params = ApiRequestObject.RegisterDeviceParams(this@SplashActivity)
        registerDeviceTask = ConnectionMgr.GeneralAsyncTask<ApiResponseObject.RegDeviceResult>(apiUrl, params, ApiResponseObject.RegDeviceResult::class.java, callback)
        if (registerDeviceTask != null) {
            registerDeviceTask!!.execute()
        }
    }

    fun proceedToNext() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        // Passing 0 for both animations gives no transition. finish() removes the splash screen
        // from the back stack.
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * Not cancelable, and OK only opens the store. The dialog closes on OK, but needForceUpdate
     * makes onResume show it again.
     */
    fun showForceUpdate() {
        if (mRegDeviceAlertDialog != null && mRegDeviceAlertDialog != null) {
            mRegDeviceAlertDialog!!.cancel()
        }

        mRegDeviceAlertDialog = AlertDialog.Builder(this@SplashActivity)
                .setTitle(null)
                .setMessage(strForceUpdateMsg)
                .setPositiveButton(R.string.button_ok) { dialogInterface, i ->
                    appUpdate()
                }
                .setCancelable(false)
                .create()
        if (mRegDeviceAlertDialog != null) {
            mRegDeviceAlertDialog!!.show()
        }
    }

    fun appUpdate() {
        // Tries the Play Store app URI first. If starting it throws, for example because no app
        // handles market:, it opens the web listing instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    override fun onResume() {
        super.onResume()

        if (needForceUpdate) {
            showForceUpdate()
        }
    }

    /**
     * Cancelling the pending request here stops its result from reaching this finished screen.
     */
    override fun onDestroy() {
        if (registerDeviceTask != null) {
            registerDeviceTask!!.cancel(true)
        }
        super.onDestroy()
    }

    fun showAlert(obj: ApiResponseObject.AlertDialogResult?) {
        if (mRegDeviceAlertDialog != null && mRegDeviceAlertDialog != null) {
            mRegDeviceAlertDialog!!.cancel()
        }

        if (obj != null) {
            mAlertDialogResult = obj
            val builder = AlertDialog.Builder(this)

            if (obj.title != null && obj.title.length > 0) {
                builder.setTitle(obj.title)
            }
            builder.setMessage(obj.content)
            // One or two buttons become the negative and positive buttons. With three or more, the
            // content moves into the title and the labels become a list. For example, three
            // buttons give three rows, and tapping row 2 runs buttons[2].action.
            if (obj.buttons.size <= 2) {
                builder.setNegativeButton(obj.buttons[0].label, { dialogInterface, i ->
                    handleAlertDialogActions(mAlertDialogResult!!.buttons[0].action)
                    dialogInterface.dismiss()
                })

                if (obj.buttons.size == 2) {
                    builder.setPositiveButton(obj.buttons[1].label
                    ) { dialogInterface, i ->
                        handleAlertDialogActions(mAlertDialogResult!!.buttons[1].action)
                        dialogInterface.dismiss()
                    }
                }
            } else {
                builder.setTitle(obj.content)
                builder.setMessage(null)
                val size = obj.buttons.size
                val items = arrayOfNulls<CharSequence>(size)
                for (i in 0 until size) {
                    items[i] = obj.buttons[i].label
                }

                builder.setItems(items) { dialogInterface, index ->
                    handleAlertDialogActions(mAlertDialogResult!!.buttons[index].action)
                    dialogInterface.dismiss()
                }
            }

            // Not cancelable, so the user must pick one of the server's buttons.
            mRegDeviceAlertDialog = builder
                    .setCancelable(false).create()
            if (mRegDeviceAlertDialog != null) {
                mRegDeviceAlertDialog!!.show()
            }
        }
    }

    /**
     * An empty action or one not starting with "http" just clears the stored alert. An http action
     * opens in a viewer app and leaves mAlertDialogResult set.
     */
    internal fun handleAlertDialogActions(action: String?) {
        if (action == null || action.isEmpty()) {
            mAlertDialogResult = null
            return
        }

        if (action.startsWith("http")) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(action))
            startActivity(browserIntent)
        } else {
            mAlertDialogResult = null
        }

    }
}
