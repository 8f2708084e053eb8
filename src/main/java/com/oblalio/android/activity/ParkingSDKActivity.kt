/*
 * Shows the parking SDK web page in a fragment, hides the menu and search icons, and applies the
 * app locale through attachBaseContext.
 */
package com.oblalio.android.activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View

import com.oblalio.android.Configure
import com.oblalio.android.LocaleHelper
import com.oblalio.android.ParkingHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.parking.ParkingSDKFragment

class ParkingSDKActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ivMenu?.visibility = View.INVISIBLE
		ivSearch?.visibility = View.GONE
		title = getString(R.string.menu_parking_SDK)

		val parkingSDKURL = Configure.getParkingSDK()
		// The car parameter holds the plate followed by a comma, or, when no plate is known, a
		// comma followed by the device UDID. For example, plate "AB123" gives "?car=AB123," and no
		// plate with UDID "x" gives "?car=,x".
		var finalURL = if (ParkingHelper.carPlate.isNullOrEmpty()) {
			parkingSDKURL + "?car=" +","+ PreferenceUtils.getUDID(this)
		} else {
			parkingSDKURL + "?car=" + ParkingHelper.carPlate.toString() + ","
		}
		startWebViewFragmentWithURL(finalURL)
	}

	override fun getLayoutID(): Int {
		return R.layout.activity_parking_sdk
	}

	private fun startWebViewFragmentWithURL(url : String) {
		val f = ParkingSDKFragment.newInstance(url)
		supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
	}

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(LocaleHelper.setLocale(base))
		Log.e("Base", "attachBaseContext")
	}
}
