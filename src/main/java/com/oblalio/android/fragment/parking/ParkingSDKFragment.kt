package com.oblalio.android.fragment.parking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.oblalio.android.AppConstants
import com.oblalio.android.ParkingHelper
import com.oblalio.android.R
import com.oblalio.android.ScannedBeacon
import com.oblalio.android.base.BaseFragment

/**
 * The parking SDK's web map. While it shows, ParkingHelper broadcasts every beacon scan batch, which
 * is handed to the page; closing it ends the SDK session.
 */
class ParkingSDKFragment : BaseFragment() {

    var webView: WebView? = null

    override fun getLayoutID(): Int = R.layout.fragment_parking_sdk

    override fun connectViews() {
        webView = view(R.id.webview) as WebView?
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.webViewClient = WebViewClient()
        webView?.loadUrl(arguments?.getString(AppConstants.BUNDLE_WEB_URL) ?: "")

        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            beaconReceiver, IntentFilter(AppConstants.BROADCAST_PARKING_BEACON)
        )
    }

    /**
     * The batch (BLEDevice list as JSON) reaches the page as onBeaconScanned([{"name", "rssi",
     * "minor"}, ...]), the minor being the device id.
     */
    private val beaconReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val beaconString = intent?.getStringExtra("beaconString") ?: return
            val beacons = JSON.parseArray(beaconString).mapNotNull {
                val device = it as JSONObject
                ScannedBeacon(device.getString("name"), device.getIntValue("rssi"), device.getIntValue("id")).json()
            }
            webView?.evaluateJavascript("onBeaconScanned(" + beacons.joinToString(",", "[", "]") + ")", null)
        }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(beaconReceiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The page closes with its activity (not on a configuration change): the session ends.
        if (activity?.isChangingConfigurations != true) {
            ParkingHelper.endSDK(context)
        }
        super.onDestroy()
    }

    companion object {
        fun newInstance(url: String): ParkingSDKFragment {
            val fragment = ParkingSDKFragment()
            val bundle = Bundle()
            bundle.putString(AppConstants.BUNDLE_WEB_URL, url)
            fragment.arguments = bundle
            return fragment
        }
    }
}
