/*
 * Shows the parking section as one screen with four subheader tabs (info, offers, vacancy, my
 * car). Each tab puts its own fragment into fl_content, and this activity's onClick handles clicks
 * passed on from those fragments' views. Tab switches go through the show methods, which log the
 * section, clear every tab, mark one tab, then replace the fragment, so at most one tab is
 * selected at a time. Car park pins set whichMall and call the inherited checkLocation. The
 * permission overrides then either request location updates, whose callback feeds handleDirection,
 * or call handleDirection with no location.
 */
package com.oblalio.android.activity

import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.MallConfigure
import com.oblalio.android.PARKING_SDK_STATUS
import com.oblalio.android.ParkingHelper
import com.oblalio.android.R
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.base.BaseLocationActivity
import com.oblalio.android.fragment.WebviewFragment
import com.oblalio.android.fragment.parking.ParkingCarVacancyFragment
import com.oblalio.android.fragment.parking.ParkingMyCarFragment
import com.oblalio.android.fragment.parking.ParkingOffersFragment

class ParkingActivity : BaseLocationActivity(), View.OnClickListener {

	var btnInfo: Button? = null
	var btnOffer: Button? = null
	var btnVacancy: Button? = null
	var btnMyCar: Button? = null
	var dialog: Dialog? = null
	/**
	 * Car park chosen by the last pin click and read later by handleDirection: 1 and 2 pick their
	 * own routes, and any other value, such as 3, takes the third route.
	 */
	var whichMall = 1


	override fun onClick(v: View?) {
		when (v?.id) {
			// Offer list items carry the offer ID in their plain tag and an analytics name under
			// tag_tracking_name; both casts need String values.
			R.id.ll_item_container -> {
				val bundle = Bundle()
				bundle.putString("bundle_parking_offer_ID", v.tag as String)
				val intent = Intent(this,ParkingOfferDetailActivity::class.java)
				intent.putExtras(bundle)
				startActivity(intent)

				FirebaseAnalyticsHelper.getInstance().logClickEvent(
						FirebaseAnalyticsHelper.EVENT_Parking_Offers ,(v.getTag(R.id.tag_tracking_name) as String))
			}

			// These pins store the car park number as an Int tag; a click on a pin without a tag
			// is ignored, and whichMall keeps its previous value.
			R.id.ll_pin_type2 , R.id.ll_pin_type1 -> {
				if (v?.tag == null) return
				whichMall = v.tag as Int
				checkLocation()
			}

			R.id.btn_parking_octopus_confirm -> {
				FirebaseAnalyticsHelper.getInstance().logClickEvent(
						FirebaseAnalyticsHelper.EVENT_Parking_My_Car ,FirebaseAnalyticsHelper.BUTTON_Confirm )
			}

			R.id.btn_parking_scan_qrcode -> {
				FirebaseAnalyticsHelper.getInstance().logClickEvent(
						FirebaseAnalyticsHelper.EVENT_Parking_My_Car ,FirebaseAnalyticsHelper.BUTTON_Car_ScanLocation)
				val intent = Intent(this , QRCodeScannerActivity::class.java);
				startActivityForResult(intent, AppConstants.REQUEST_SCAN_QR_CODE_CAR_LOCATION)
			}

			// The button's tag holds the target mall UUID, and opening the map with the search
			// flag set starts navigation to it.
			R.id.btn_direction -> {
				if (v?.tag == null) return
				val mallUUID = v.tag as String
				val intent = Intent(this , MallNaviLandingMapActivity::class.java)
				intent.putExtra("bundle_navi_to_uuid", mallUUID)
				intent.putExtra("bundle_navi_to_uuid_search", true)
				startActivity(intent)
			}

			// whichMall is set before checkLocation because the location path ends in
			// handleDirection, which reads it.
			R.id.ll_pin_carpark1 -> {
				whichMall = 1
				checkLocation()
			}

			R.id.ll_pin_carpark2 -> {
				whichMall = 2
				checkLocation()
			}

			R.id.ll_pin_carpark3 -> {
				whichMall = 3
				checkLocation()
			}
		}
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		this.title = resources.getString(R.string.menu_parking)
		// The subheader goes into flSubHeader from the base layout, so the four tab buttons are
		// looked up in this inflated view rather than in the activity layout.
		val view = LayoutInflater.from(this).inflate(R.layout.layout_activity_parking_subheader,null)
		flSubHeader?.addView(view)
		flSubHeader?.visibility = View.VISIBLE
		btnInfo = view.findViewById(R.id.btn_parking_info)
		btnOffer = view.findViewById(R.id.btn_parking_offers)
		btnVacancy = view.findViewById(R.id.btn_parking_vacancy)
		btnMyCar = view.findViewById(R.id.btn_parking_my_car)
		// Each tab ignores clicks while it is already selected, so tapping the current tab neither
		// reloads its fragment nor logs the section again.
		btnInfo?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if (!view.isSelected) showParkingInfo()
			}
		})
		btnOffer?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if (!view.isSelected) showParkingOffer()
			}
		})
		btnVacancy?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if (!view.isSelected) showCarVacancy()
			}
		})
		btnMyCar?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if (!view.isSelected) showMyCar()
			}
		})

		// "parking" wins when both extras are set, and with neither extra the info tab opens.
		if (intent.getBooleanExtra("parking", false)) {
			showCarVacancy()
		} else if (intent.getBooleanExtra("parking_hour_reminder", false)) {
			showMyCar()
		} else {
			showParkingInfo()
		}
	}

	override fun handleLocationPermissionGranted() {
		try {
			fusedLocationClient.lastLocation.addOnSuccessListener {
			}
			// Updates are requested at a 10 ms interval with balanced power, but handleDirection
			// removes the callback after the first result, so only one location is used.
			val mLocationRequest = LocationRequest()
			mLocationRequest.interval = 10L
			mLocationRequest.fastestInterval = 10L
			mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
			fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
		} catch (ex: SecurityException) {
			ex.printStackTrace()
			this@ParkingActivity.handleNoLocationPermissionGranted()
		}
	}

	/**
	 * Passing null makes handleDirection treat the user as being in Hong Kong.
	 */
	override fun handleNoLocationPermissionGranted() {
		handleDirection(null)
	}

	var mLocationCallback: LocationCallback = object: LocationCallback() {
		override fun onLocationResult(locationResult: LocationResult?) {
			super.onLocationResult(locationResult)
			handleDirection(locationResult!!.lastLocation)
		}
	}

	/**
	 * Picks a directions provider for whichMall. For the CW mall, when the SDK status is not INIT,
	 * it starts the parking SDK instead. Otherwise a null location counts as Hong Kong. A location
	 * farther than locationHKRadius metres from the locationHK point uses Baidu, with the
	 * coordinates passed as strings such as "22.3". Every other case uses Google. Location updates
	 * are removed on every path.
	 */
	fun handleDirection(loc:Location?) {//parking
		if (MallConfigure.mallName == Configure.Mall.CW && ParkingHelper.sdkStatus!= PARKING_SDK_STATUS.INIT) {
			ParkingHelper.startSDK(this)
			fusedLocationClient.removeLocationUpdates(mLocationCallback)
		} else {
			// within 25 km of Hong Kong (or no location) uses Google Maps, otherwise Baidu Maps
			val hkIsCurrentLocation = if (loc != null) {
				var hk = Location("HK")
				hk.latitude = AppConstants.locationHK[0]
				hk.longitude = AppConstants.locationHK[1]
				val distance = hk.distanceTo(loc)
				distance <= AppConstants.locationHKRadius
			} else {
				true
			}

			if (hkIsCurrentLocation) {
				if (whichMall == 1) {
					Configure.startGoogleDirectionForParkingOC1(this)
				} else if (whichMall == 2) {
					Configure.startGoogleDirectionForParkingOC2(this)
				} else {
					Configure.startGoogleDirectionForParkingOC3(this)
				}
			} else {
				// loc is non-null in this branch, because a null location was counted as Hong Kong
				// above.
				if (whichMall == 1) {
					Configure.startBaiduMapDirectionForParkingOC1(this,""+loc?.latitude,""+loc?.longitude)
				} else if (whichMall == 2) {
					Configure.startBaiduMapDirectionForParkingOC2(this,""+loc?.latitude,""+loc?.longitude)
				} else {
					Configure.startBaiduMapDirectionForParkingOC3(this,""+loc?.latitude,""+loc?.longitude)
				}
			}
		}
		fusedLocationClient.removeLocationUpdates(mLocationCallback)
	}

	/**
	 * Clears all four tabs; each show method calls it before marking its own tab.
	 */
	fun deSelectAll() {
		btnInfo?.isSelected = false
		btnVacancy?.isSelected = false
		btnOffer?.isSelected = false
		btnMyCar?.isSelected = false
	}

	/**
	 * Opens the map and navigates to the stored car's POI only when location and Bluetooth
	 * permissions are both granted and carNode is set. With the permissions granted but no
	 * carNode, nothing happens. With a permission missing, it asks for the permissions instead.
	 */
	fun findMyCar() {
		if (ParkingHelper.isLocationPermissionGranted && ParkingHelper.isBluetoothPermissionGranted()) {
			ParkingHelper.carNode?.let {
				val mapIntent = Intent(this, MallNaviLandingMapActivity::class.java)
				mapIntent.putExtra("bundle_navi_to_uuid", it.poi?.uuid)
				mapIntent.putExtra("bundle_navi_to_uuid_search", true)
				startActivity(mapIntent)
			}
		} else {
			// Request the permission
			ParkingHelper.checkAndRequestPermissions(this, true)
		}
	}

	private fun showParkingInfo() {
		FirebaseAnalyticsHelper.getInstance().logSectionSelected(
		FirebaseAnalyticsHelper.SECTION_Parking_Info)
		this.deSelectAll()
		btnInfo?.isSelected = true
		startParkingInfoFragment()
	}

	private fun showParkingOffer() {
		FirebaseAnalyticsHelper.getInstance().logSectionSelected(
		FirebaseAnalyticsHelper.SECTION_Parking_Offers)
		this.deSelectAll()
		btnOffer?.isSelected = true
		startParkingOfferFragment()
	}

	private fun showCarVacancy() {
		FirebaseAnalyticsHelper.getInstance().logSectionSelected(
		FirebaseAnalyticsHelper.SECTION_Car_Vacancy)
		this.deSelectAll()
		btnVacancy?.isSelected = true
		startCarVacancyFragment()
	}

	private fun showMyCar() {
		FirebaseAnalyticsHelper.getInstance().logSectionSelected(
		FirebaseAnalyticsHelper.SECTION_MyCar)
		this.deSelectAll()
		btnMyCar?.isSelected = true
		startMyCarFragment()
	}

	/**
	 * Each start method replaces whatever fragment is in fl_content, so only the latest section
	 * stays; the info tab is a web page loaded from the parking info URL.
	 */
	private fun startParkingInfoFragment() {
		val f = WebviewFragment.newInstance(Configure.getParkingInfoURL())
		supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
	}

	private fun startParkingOfferFragment() {
		val f = ParkingOffersFragment.newInstance(null)
		supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
	}

	private fun startCarVacancyFragment() {
		val f = ParkingCarVacancyFragment.newInstance(null)
		supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
	}

	private fun startMyCarFragment() {
		val f = ParkingMyCarFragment.newInstance(null)
		supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
	}

	/**
	 * Passes every result, such as the QR scan started above, to the fragment in fl_content, which
	 * must be a BaseFragment or the cast throws.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as BaseFragment
		fragment.onActivityResult(requestCode,resultCode,data)
	}
}
