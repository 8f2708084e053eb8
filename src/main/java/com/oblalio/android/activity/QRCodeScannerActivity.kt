/*
 * Scans a QR code with a ZXing camera view and checks it against a parking QR code API. onCreate
 * checks the camera permission and starts the scanner at once or after the permission is granted.
 * A decoded code goes from handleResult through doScanSuccess to checkQRCodeValidity, which runs
 * an async request. On an OK response, the shop list is returned to the caller under "result" with
 * RESULT_OK and the activity finishes. Otherwise a dialog is shown and the preview resumes when
 * the dialog is dismissed. The scanner view exists only once permission is granted, so the
 * lifecycle methods reach it through safe calls.
 */
package com.oblalio.android.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.Result
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.LocaleHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.api.ApiResponseObject.ParkingQRCodeResponse
import com.oblalio.android.api.ConnectionMgr

import java.io.Serializable

import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRCodeScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    private val PERMISSION_REQUEST = 102

    private var mScannerView: ZXingScannerView? = null
    var pb: ProgressBar? = null
    /**
     * Kept so that a newer scan, or onDestroy, can cancel a request that is still pending.
     */
    var getInfoTask: ConnectionMgr.GeneralAsyncTask<ParkingQRCodeResponse>? = null
    var getInfoCallback: ConnectionMgr.OnGettingDataDone<ParkingQRCodeResponse> = object : ConnectionMgr.OnGettingDataDone<ParkingQRCodeResponse>() {
        override fun onSuccess(result: ParkingQRCodeResponse?) {
            if (result != null && result.isStatusOK()) {
                val intent =  Intent()
                val bundle = Bundle()
                // The shop list is cast to Serializable so it can travel in the result intent's
                // bundle under "result".
                bundle.putSerializable("result", result.data.shopList as Serializable)
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else {
                // Either dialog calls resumeCameraPreview as it closes (OK or cancel), so the user can scan another code.
                if (result?.errorMsg != null && result?.errorMsg!!.isNotEmpty())
                    AlertDialog.Builder(this@QRCodeScannerActivity).setMessage(result?.errorMsg).setPositiveButton(getString(R.string.button_ok), null).setCancelable(true).setOnDismissListener { mScannerView?.resumeCameraPreview(this@QRCodeScannerActivity) }.show()
                else
                    // Resume scanning so the user can try another code
                    AlertDialog.Builder(this@QRCodeScannerActivity).setMessage(getString(R.string.parking_scan_qrcode_error_msg)).setPositiveButton(getString(R.string.button_ok), null).setCancelable(true).setOnDismissListener { mScannerView?.resumeCameraPreview(this@QRCodeScannerActivity) }.show()
            }
        }

    }

    fun checkQRCodeValidity(link: String) {
        // An earlier request is cancelled first, so only the latest scanned code's response
        // reaches getInfoCallback.
        getInfoTask?.cancel(true)
        // The request URL is built from the current API language, the device UDID kept in
        // preferences and the raw scanned text.
        val api = Configure.getParkingQRCodeApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), link)
        getInfoTask = ConnectionMgr.GeneralAsyncTask(api, null, ParkingQRCodeResponse::class.java, getInfoCallback)
        getInfoTask?.setProgressBar(pb)
        getInfoTask?.execute()
    }

    fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST)
        } else {
            startScannerView()
        }
    }

    fun startScannerView() {
        mScannerView = ZXingScannerView(this@QRCodeScannerActivity)
        val frameLayout = this.findViewById<FrameLayout>(R.id.fl_qr_code_scanner)
        mScannerView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mScannerView?.stopCamera()
        frameLayout.addView(mScannerView)
        // The handler is registered before startCamera, so the first decoded frame is delivered to
        // handleResult.
        mScannerView?.setResultHandler(this@QRCodeScannerActivity)
        mScannerView?.startCamera()
    }

    /**
     * Before permission is granted, mScannerView is null and both calls below do nothing.
     */
    override fun onResume() {
        super.onResume()
        // Register ourselves as a handler for scan results.
        mScannerView?.setResultHandler(this)
        // Start camera on resume
        mScannerView?.startCamera()
    }

    public override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera()           // Stop camera on pause
    }

    override fun handleResult(result: Result?) {
        // Non-empty text is sent to the server. A non-null result with empty text restarts the
        // camera so scanning goes on. A null result is ignored.
        if(result != null && result.text != null && result.text.isNotEmpty()) {
            doScanSuccess(result.text)
        } else if (result != null) {
            mScannerView?.stopCamera()
            mScannerView?.startCamera()
        }
    }

    fun doScanSuccess(str: String) {
        checkQRCodeValidity(str)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_camera);
        checkCameraPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startScannerView()
                }
                // If permission is denied, no scanner view is created and the screen stays without
                // a camera preview.
                return
            }
        }
    }

    public override fun onDestroy() {
        // Cancelled before super.onDestroy, so a request still running for the last scan is
        // dropped along with the screen.
        getInfoTask?.cancel(true)
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the locale from LocaleHelper, so strings such as the dialog
        // texts follow the app's chosen language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase))
    }
}
