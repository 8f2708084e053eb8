/*
 * Sets up process-wide state when the app starts and offers a device registration call for push
 * messages. attachBaseContext wraps the base context through LocaleHelper before anything else
 * runs. onCreate then publishes the instance, runs Utility configuration and notification channel
 * setup, starts analytics and mall-navigation tracking, and finally attaches AppLifecycleObserver
 * to the process lifecycle.
 */
package com.oblalio.android

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.oblalio.android.api.ApiRequestObject
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.mallNavi.MallNavigationDataManager

class AppApplication : MultiDexApplication()  {
    companion object {
        /**
         * Set in onCreate; singletons such as GeoFenceHelper read it when first touched, so using
         * them before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: AppApplication
    }

    override fun attachBaseContext(base: Context) {
        // Locale
        super.attachBaseContext(LocaleHelper.setLocale(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so the helpers called below can already reach the application through the
        // companion.
        instance = this
        Utility.initialConfiguration(this)

        Utility.updateNotificationChannel(this)

        FirebaseAnalyticsHelper.getInstance().init(this)

        val mbManager =MallNavigationDataManager.getInstance()
        mbManager.initQBSTracking(this)

        val observer = AppLifecycleObserver()
        // Registered last, after the helpers it may trigger are initialized; ON_START then fires
        // when the first activity becomes visible.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    fun registerPushNotification(){
        // Posts the registration parameters built from this context to the endpoint for the
        // current API language, as an asynchronous task; only onSuccess is overridden here.
        val rdApi = Configure.getRegisterDeviceApi(AppConstants.getCurrAPILanguage())
        val postParams = ApiRequestObject.RegisterDeviceParams(this)

        ConnectionMgr.GeneralAsyncTask(rdApi, postParams, ApiResponseObject.RegDeviceResult::class.java, object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.RegDeviceResult>() {
            override fun onSuccess(data: ApiResponseObject.RegDeviceResult?) {
                // Cleared only on success, so a failed registration is retried on the next launch.
                if (data != null && data.isStatusOK())
                    PreferenceUtils.setNeedUpdatePushToken(this@AppApplication, false)
            }
        }).execute()
    }
}
