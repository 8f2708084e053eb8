/*
 * Base activity that asks for coarse location permission and routes the outcome to two overridable
 * hooks. Subclasses call checkLocation(), which calls the granted hook at once if permission is
 * held. If the user already refused in this instance, it calls the denied hook; otherwise it
 * requests permission, and the answer arrives in onRequestPermissionsResult and reaches the same
 * hooks.
 */
package com.oblalio.android.base

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.oblalio.android.AppConstants

open class BaseLocationActivity : BaseActivity() {
    /**
     * Set only after a denial in this activity instance; it stops checkLocation from asking again.
     */
    var permissionRejected : Boolean = false
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient : FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    fun checkLocation(){
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Once rejected, do not ask again
            if (permissionRejected) {
                handleNoLocationPermissionGranted()
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        AppConstants.PERMISSION_REQUEST_COARSE_LOCATION)
            }
        } else {
            // Permission has already been granted
            handleLocationPermissionGranted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Only one permission is requested, so the first grant result decides; an empty array,
            // from a cancelled dialog, counts as denial.
            AppConstants.PERMISSION_REQUEST_COARSE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    handleLocationPermissionGranted()
                } else {
                    // Permission denied; remember the rejection
                    permissionRejected = true
                    handleNoLocationPermissionGranted()
                }
                return
            }

            else -> {
                // Others, e.g. ParkingHelper's location request, are handled by BaseActivity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * No-op by default; subclasses override it to act once permission is held.
     */
    open fun handleLocationPermissionGranted() {

    }

    open fun handleNoLocationPermissionGranted() {

    }
}
