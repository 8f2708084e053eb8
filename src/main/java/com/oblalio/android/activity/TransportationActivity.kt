/*
 * Shows a transport guide whose sub-header holds five tab buttons, each of which swaps the
 * fragment in fl_content. A tab tap goes through a show method that logs an analytics section,
 * clears every tab's selected state, selects its own button and replaces the content fragment. The
 * shared onClick serves the taxi dialog and any other view given this activity as its listener.
 * Those views can open a taxi app, start in-mall navigation or ask for directions. Both location
 * overrides end in handleDirection, which picks the maps app from one location fix or from none.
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
import android.widget.ImageView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.MallConfigure
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.base.BaseLocationActivity
import com.oblalio.android.fragment.WebviewFragment
import com.oblalio.android.fragment.transportation.CrossBorderFragment
import com.oblalio.android.fragment.transportation.MTRFragment
import com.oblalio.android.fragment.transportation.TaxiFragment

class TransportationActivity : BaseLocationActivity(), View.OnClickListener {
    /**
     * Tab buttons whose selected state marks the section on screen; a tap on the tab that is
     * already selected does nothing.
     */
    var btnMTR: Button? = null
    var btnBus: Button? = null
    var btnMiniBus: Button? = null
    var btnTaxi: Button? = null
    var btnCrossBorder: Button? = null

    /**
     * The taxi dialog last built; showCallTaxiDialog dismisses it before making a new one, so
     * repeated taps leave one dialog from this activity.
     */
    var dialog: Dialog? = null
    // The updates of the last direction tap: a new tap or the end of the screen removes them.
    var pendingLocationCallback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(resources.getString(R.string.menu_transport))

        // flSubHeader may be null, in which case the buttons below are still found in the detached
        // view but never appear.
        val subHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_activity_transportation_subheader, null)
        flSubHeader?.addView(subHeaderView)
        flSubHeader?.visibility = View.VISIBLE

        btnMTR = subHeaderView.findViewById<Button>(R.id.btn_transport_mtr)
        btnBus = subHeaderView.findViewById<Button>(R.id.btn_transport_bus)
        btnMiniBus = subHeaderView.findViewById<Button>(R.id.btn_transport_minibus)
        btnTaxi = subHeaderView.findViewById<Button>(R.id.btn_transport_taxi)
        btnCrossBorder = subHeaderView.findViewById<Button>(R.id.btn_transport_cross_border)

        // Hidden buttons keep their listeners, but a GONE view receives no taps.
        if (!MallConfigure.Layout_Transport_taxiCam) {
            btnTaxi?.visibility = View.GONE
        }

        if (!MallConfigure.Layout_Transport_CrossBorderBus) {
            btnCrossBorder?.visibility = View.GONE
        }

        // Runs on every onCreate, so a recreated activity returns to MTR and logs the section
        // again.
        showMTR()

        // The isSelected guard keeps a repeat tap from rebuilding the same fragment and logging a
        // duplicate event.
        btnMTR?.setOnClickListener { v -> if (!v.isSelected) showMTR() }
        btnBus?.setOnClickListener { v -> if (!v.isSelected) showBus() }
        btnMiniBus?.setOnClickListener { v -> if (!v.isSelected) showMiniBus() }
        btnTaxi?.setOnClickListener { v -> if (!v.isSelected) showTaxi() }
        btnCrossBorder?.setOnClickListener { v -> if (!v.isSelected) showCrossborder() }
    }

    override fun handleLocationPermissionGranted() {
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener { location -> }

            // The callback removes itself after the first result, so the 10 ms interval only asks
            // for a fix as soon as one is available.
            val locationRequest = LocationRequest()
            locationRequest.interval = 10
            locationRequest.fastestInterval = 10
            locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

            // Drops the callback of an earlier tap so two quick taps cannot open the maps app
            // twice.
            pendingLocationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    super.onLocationResult(locationResult)
                    fusedLocationClient.removeLocationUpdates(this)
                    handleDirection(locationResult!!.lastLocation)
                }
            }

            // Results arrive on the looper of the calling thread. Only the first fix is used: the
            // callback removes the updates before handleDirection opens the maps app.
            pendingLocationCallback = locationCallback
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
        } catch (e: SecurityException) {
            e.printStackTrace()
            handleNoLocationPermissionGranted()
        }
    }

    override fun onDestroy() {
        // Without this, a fix arriving after the screen is gone would still launch a maps app.
        pendingLocationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        super.onDestroy()
    }

    /**
     * With no location the default isNearHK stays true, so the Google route is taken.
     */
    override fun handleNoLocationPermissionGranted() {
        handleDirection(null)
    }

    // Within 25 km of Hong Kong (or location unknown) use Google directions, otherwise Baidu.
    fun handleDirection(loc: Location?) {
        var isNearHK = true
        if (loc != null) {
            val hk = Location("HK")
            hk.latitude = AppConstants.locationHK[0]
            hk.longitude = AppConstants.locationHK[1]

            // distanceTo returns metres; with the 25 km radius of the comment above, a fix 30,000
            // m away sets isNearHK false and sends the user to Baidu.
            val distanceToHk = hk.distanceTo(loc).toDouble()
            if (distanceToHk > AppConstants.locationHKRadius) {
                isNearHK = false
            }
        }

        if (isNearHK) {
            Configure.startGoogleDirectionForParkingOC2(this)
        } else {
            // isNearHK is false only when loc was non-null, so both coordinate strings are present
            // here.
            Configure.startBaiduMapDirectionForParkingOC2(this,
                    loc?.getLatitude()?.toString(),
                    loc?.getLongitude()?.toString())
        }
    }

    /**
     * The close icon dismisses the dialog, and the three taxi icons report to onClick through this
     * activity as listener.
     */
    private fun showCallTaxiDialog() {
        if (dialog != null) {
            dialog?.dismiss()
        }

        dialog = Dialog(this)

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_call_taxi, null)

        val btnClose = dialogView.findViewById<ImageView>(R.id.iv_dialog_close)
        btnClose?.setOnClickListener { dialog?.dismiss() }

        val btnTaxi1 = dialogView.findViewById<ImageView>(R.id.btn_taxi_1)
        btnTaxi1?.setOnClickListener(this)

        val btnTaxi2 = dialogView.findViewById<ImageView>(R.id.btn_taxi_2)
        btnTaxi2?.setOnClickListener(this)

        val btnTaxi3 = dialogView.findViewById<ImageView>(R.id.btn_taxi_3)
        btnTaxi3?.setOnClickListener(this)

        dialog?.setContentView(dialogView)
        dialog?.show()
    }

    override fun onClick(v: View?) {
        // Ids not listed here are ignored, and so is a null view.
        when (v?.id) {
            R.id.tv_call_taxi -> {
                showCallTaxiDialog()
            }

            R.id.btn_taxi_1 -> {
                // Each taxi button passes one fixed package id; the helper either launches that
                // app or sends the user to download it.
                Utility.launchAppOrDownloadAppWithId("br.com.easytaxi", this)
            }

            R.id.btn_taxi_2 -> {
                Utility.launchAppOrDownloadAppWithId("com.cornermation.calltaxi", this)
            }

            R.id.btn_taxi_3 -> {
                Utility.launchAppOrDownloadAppWithId("com.sdu.didi.psnger", this)
            }

            R.id.btn_direction -> {
                checkLocation()
            }

            R.id.btn_direction_cb -> {
                try {
                    val destinationUuids = arrayOf("FA_OC1_ID7_1", "CB_OC1_G_1")
                    // The two extras ask the landing map to navigate to the chosen uuid and to
                    // start in search mode.
                    val intent = Intent(this, MallNaviLandingMapActivity::class.java)
                    // The tag must be an Int of 0 or 1 to index destinationUuids. Any other tag
                    // throws, and the catch drops the tap.
                    val pageIndex = v.tag as Int
                    intent.putExtra("bundle_navi_to_uuid", destinationUuids[pageIndex])
                    intent.putExtra("bundle_navi_to_uuid_search", true)
                    startActivity(intent)
                } catch (e: Exception) { }
            }
        }
    }

    /**
     * Called before every selection so exactly one tab appears selected.
     */
    fun deSelectAll() {
        btnMTR?.isSelected = false
        btnBus?.isSelected = false
        btnMiniBus?.isSelected = false
        btnTaxi?.isSelected = false
        btnCrossBorder?.isSelected = false
    }

    fun showMTR() {
        FirebaseAnalyticsHelper.instance.logSectionSelected(FirebaseAnalyticsHelper.SECTION_MTR)

        deSelectAll()
        btnMTR?.isSelected = true
        startMTRFragment()
    }

    private fun showBus() {
        FirebaseAnalyticsHelper.instance.logSectionSelected(FirebaseAnalyticsHelper.SECTION_Bus)

        deSelectAll()
        btnBus?.isSelected = true
        startBusFragment()
    }

    private fun showMiniBus() {
        FirebaseAnalyticsHelper.instance.logSectionSelected(FirebaseAnalyticsHelper.SECTION_Minibus)

        deSelectAll()
        btnMiniBus?.isSelected = true
        startMiniBusFragment()
    }

    private fun showTaxi() {
        FirebaseAnalyticsHelper.instance.logSectionSelected(FirebaseAnalyticsHelper.SECTION_Taxi)

        deSelectAll()
        btnTaxi?.isSelected = true
        startTaxiFragment()
    }

    private fun showCrossborder() {
        FirebaseAnalyticsHelper.instance.logSectionSelected(FirebaseAnalyticsHelper.SECTION_CrossBorderBus)

        deSelectAll()
        btnCrossBorder?.isSelected = true
        startCrossBorderFragment()
    }

    /**
     * replace removes the previous section fragment, and with no back stack entry Back leaves the
     * activity instead of stepping through tabs.
     */
    private fun startMTRFragment() {
        val transaction = supportFragmentManager
                .beginTransaction()
        transaction.replace(R.id.fl_content, MTRFragment.newInstance(null)).commit()
    }

    private fun startBusFragment() {
        val transaction = supportFragmentManager
                .beginTransaction()
        transaction.replace(R.id.fl_content, WebviewFragment.newInstance(Configure.getTransportBus())).commit()
    }

    private fun startMiniBusFragment() {
        val transaction = supportFragmentManager
                .beginTransaction()
        transaction.replace(R.id.fl_content, WebviewFragment.newInstance(Configure.getTransportMiniBus())).commit()
    }

    private fun startTaxiFragment() {
        val transaction = supportFragmentManager
                .beginTransaction()
        transaction.replace(R.id.fl_content, TaxiFragment.newInstance(null)).commit()
    }

    private fun startCrossBorderFragment() {
        // The OC mall gets a native cross-border fragment, while other malls show the web page
        // from getCrossBorderBus.
        val fragment: BaseFragment = if (MallConfigure.mallName == Configure.Mall.OC) {
            CrossBorderFragment.newInstance(null)
        } else {
            WebviewFragment.newInstance(Configure.getCrossBorderBus())
        }

        val transaction = supportFragmentManager
                .beginTransaction()
        transaction.replace(R.id.fl_content, fragment).commit()
    }
}
