/*
 * Looks up a parked car by card number, shows its entry time and a duration that counts up each
 * second, and keeps a scanned in-car-park location with a zoomable floor plan. onAttach takes the
 * host Activity as the click listener, connectViews wires the views, and onActivityCreated
 * restores a saved card number. onResume then shows either the input panel or the parked panel and
 * starts a fresh lookup. The confirm button runs getMyCarInfo, whose async task reports to
 * getMyCarInfoCallback; on success that callback fills the parked panel, saves the number and arms
 * the reminder alarm. The card number and scanned location live in the companion object, so every
 * instance shares them and they survive view recreation.
 */
package com.oblalio.android.fragment.parking

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.alarm.AlarmReceiver
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.base.BaseFragment

/**
 * Clicks reach the host only if the Activity implements View.OnClickListener; otherwise
 * activityClickCallback stays null and the scan and direction buttons do nothing.
 */
class ParkingMyCarFragment : BaseFragment() {
    var activityClickCallback: View.OnClickListener? = null

    var btnParkingQRCode: Button? = null
    var btnDirection: ImageView? = null

    var tvParkingDuration: TextView? = null

    /**
     * Holds the single transaction from the last successful lookup; updateDuration changes its
     * duration object on every tick.
     */
    var parkingResult: ApiResponseObject.ParkingMyCarDataItem? = null

    // view for input octopus card number & remember me line
    var viewInputOctopus: View? = null
    // view after car parked and octopus card num saved
    var viewCarParked: View? = null

    // FrameLayout for for car parked location & for scan button
    var flCarLocation: FrameLayout? = null
    /**
     * Decides whether a successful lookup saves the card number or blanks it. It starts true
     * whenever a saved number exists.
     */
    var isRememberMe: Boolean = false
    var pb: ProgressBar? = null
    /**
     * Kept so a newer lookup or onDestroyView can cancel a request that is still pending.
     */
    var getCarParkingInfoTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ParkingMyCarResponse>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A nonempty saved number also fills the shared octopusCardNum, which makes onResume query
        // it again instead of showing the input.
        if (TextUtils.isEmpty(PreferenceUtils.getCarOctopusCardNum(context!!)))
            isRememberMe = false
        else {
            isRememberMe = true
            octopusCardNum = PreferenceUtils.getCarOctopusCardNum(context!!)
        }


        if (!TextUtils.isEmpty(octopusCardNum))
            (view(R.id.et_car_parked_octopus) as EditText?)?.setText(octopusCardNum)

    }

    override fun connectViews() {
        pb = view(R.id.pb) as ProgressBar?

        viewCarParked = view(R.id.ll_car_parked_container)
        viewInputOctopus = view(R.id.ll_octopus_container)
        // The parked panel starts hidden; onResume or the lookup callback chooses which panel
        // shows.
        viewCarParked?.visibility = View.GONE

        tvParkingDuration = view(R.id.tv_parking_duration) as TextView?
        flCarLocation = view(R.id.fl_parking_my_car_location) as FrameLayout?

        btnParkingQRCode = view(R.id.btn_parking_scan_qrcode) as Button?
        btnDirection = view(R.id.btn_direction) as ImageView?
        btnDirection?.visibility = View.GONE

        btnParkingQRCode?.setOnClickListener(activityClickCallback)
        // The view passed to the host is the direction button, whose tag holds the exitId set in
        // setupCarLocation.
        btnDirection?.setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        activityClickCallback?.onClick(view)
                    }

                })
    }

    /**
     * Counts as found only when the status is OK and there is exactly one transaction, so zero or
     * several transactions go to the no-record dialog. The number it saves is read from the edit
     * text when the response arrives, not the one that was sent.
     */
    var getMyCarInfoCallback: ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingMyCarResponse> = object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.ParkingMyCarResponse>() {
        override fun onSuccess(result: ApiResponseObject.ParkingMyCarResponse?) {
            if (result != null && result.isStatusOK() &&
                    result.data?.transactionList != null && result.data!!.transactionList!!.size == 1) {
                octopusCardNum = (view(R.id.et_car_parked_octopus) as EditText?)?.text.toString()
                parkingResult = result.data!!.transactionList!!.get(0)
                setupCarParkedContent(parkingResult)
                PreferenceUtils.setCarOctopusCardNum(context!!, if (isRememberMe) octopusCardNum!! else "")
                // Arms the parking-hour reminder; CheckCarParkedService re-arms it from the saved card.
                scheduleAlarm(parkingResult!!)
            } else {
                // Clears the saved number so the next resume shows the input panel.
                AlertDialog.Builder(context!!)
                        .setMessage(R.string.parking_no_record_alert)
                        .setPositiveButton(R.string.button_confirm, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()
                PreferenceUtils.setCarOctopusCardNum(context!!, "")
                // The parked view shown on resume for a saved number goes back to the input.
                if (viewCarParked?.visibility == View.VISIBLE) clearParkingInfo()
            }
        }
    }

    override fun getLayoutID(): Int = R.layout.fragment_parking_my_car


    /**
     * Cancelling first means only the newest request can reach the callback. The URL is built from
     * the current API language, the device UDID and the card number.
     */
    fun getMyCarInfo(octopusNum: String) {
        if (null != getCarParkingInfoTask) getCarParkingInfoTask!!.cancel(true)

        val url = Configure.getParkingMyCarTransaction(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!), octopusNum)

        getCarParkingInfoTask = ConnectionMgr.GeneralAsyncTask<ApiResponseObject.ParkingMyCarResponse>(url, null, ApiResponseObject.ParkingMyCarResponse::class.java, getMyCarInfoCallback)
        getCarParkingInfoTask?.setProgressBar(pb)
        getCarParkingInfoTask?.execute()
    }

    /**
     * If the host is not a click listener the cast fails, the exception is dropped, and the
     * callback stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try{
            activityClickCallback = context as View.OnClickListener
        }
        catch (e: Exception){

        }


    }

    /**
     * Refills the field from the saved preference, which is empty after clearParkingInfo, and
     * tints its background black. Toggling remember me only changes the flag in memory. The flag
     * takes effect on the next successful lookup. Confirm starts a lookup with the typed number
     * and also passes the click to the host.
     */
    fun setupOctopusInputView() {
        //et_car_parked_octopus
        val etOtopus = view(R.id.et_car_parked_octopus) as EditText?
        if (etOtopus != null)
            etOtopus.setText(PreferenceUtils.getCarOctopusCardNum(context!!))
        val background = etOtopus!!.background
        DrawableCompat.setTint(background, resources.getColor(R.color.black))

        (view(R.id.tv_octopus_remember_me) as TextView?)?.setCompoundDrawablesWithIntrinsicBounds(if (isRememberMe) R.drawable.btn_checkbox_on else R.drawable.btn_checkbox_off, 0, 0, 0)
        (view(R.id.tv_octopus_remember_me) as TextView?)?.setOnClickListener { v ->
            isRememberMe = !isRememberMe
            (v as TextView).setCompoundDrawablesWithIntrinsicBounds(if (isRememberMe) R.drawable.btn_checkbox_on else R.drawable.btn_checkbox_off, 0, 0, 0)
        }

        (view(R.id.btn_parking_octopus_confirm) as Button?)?.setOnClickListener{ v ->
            val octopusNum = (view(R.id.et_car_parked_octopus) as EditText?)?.text.toString()
            getMyCarInfo(octopusNum)
            activityClickCallback?.onClick(v)
        }


    }

    /**
     * Switches to the parked panel. The entry time shown is the text after the first space of
     * inDatetime, so a date-time value shows only its time part. A null result shows --:--:--, and
     * any exception while building the label leaves it unchanged.
     */
    fun setupCarParkedContent(result: ApiResponseObject.ParkingMyCarDataItem?) {
        viewCarParked?.visibility = View.VISIBLE
        viewInputOctopus?.visibility = View.INVISIBLE

        try {
            val tvEntryTime = view(R.id.tv_parking_entry_time) as TextView?
            if (tvEntryTime != null)
                tvEntryTime.text = (getString(R.string.entry_time) + ' ') + if (result != null) result.inDatetime!!.split(" ")[1] else "--:--:--"
        } catch (ex: Exception) {
        }


        (view(R.id.tv_clear_parking_info) as TextView?)?.setOnClickListener{clearParkingInfo() }

        // Starts the per-second ticker from the current parkingResult, which may still be an
        // earlier one when result is null.
        updateDuration()
    }

    var updateDurationRunnable = Runnable { updateDuration() }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     */
    var mHandler = Handler()

    /**
     * Each call shows the current duration and then advances it by one second, so the display runs
     * one tick behind the stored value. It stops quietly when there is no result or no duration.
     */
    fun updateDuration() {
        if (null != parkingResult && null != parkingResult!!.duration) {
            tvParkingDuration?.text = parkingResult!!.duration.durationDisplay

            parkingResult!!.duration.increaseBy1S()
            // keep a single pending tick so the duration advances once per second
            mHandler.removeCallbacks(updateDurationRunnable)
            mHandler.postDelayed(updateDurationRunnable, 1000)
        }

    }

    /**
     * Clears the card number in memory and in preferences, which makes onResume show the input. It
     * also stops the ticker and rebuilds the input panel with the checkbox unticked.
     */
    fun clearParkingInfo() {
        isRememberMe = false
        octopusCardNum = null
        PreferenceUtils.setCarOctopusCardNum(context!!, "")
        viewCarParked?.visibility = View.INVISIBLE
        viewInputOctopus?.visibility = View.VISIBLE
        mHandler.removeCallbacks(updateDurationRunnable)
        setupOctopusInputView()
    }

    /**
     * Shows the scanned location. The floor-plan height is three quarters of the screen width; a
     * width of 1080 gives 810. Glide loads the image without transforming it, and the 5x zoom
     * limit is set once the image is ready. The frame's old content is replaced.
     */
    fun setupCarLocation() {
        btnDirection?.visibility = View.VISIBLE
        btnDirection?.tag = carQRCodeLoc?.exitId

        val view = LayoutInflater.from(context!!).inflate(R.layout.layout_car_parked_location, null)
        val width = Configure.SCREEN_WIDTH
        val lp = view.findViewById<ImageView>(R.id.iv_car_location_floorplan).layoutParams
        lp.height = width * 3 / 4

        val target = object : SimpleTarget<Drawable>() {

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                view.findViewById<ImageView>(R.id.iv_car_location_floorplan)?.setImageDrawable(resource)

                view.findViewById<PhotoView>(R.id.iv_car_location_floorplan)?.setMaximumScale(5f)

            }
        }
        Glide.with(context!!).load(carQRCodeLoc?.imageUrl).apply(noTransformation()).into(target)

        view.findViewById<TextView>(R.id.tv_car_parked_location)?.setText(carQRCodeLoc?.name)
        view.findViewById<TextView>(R.id.tv_clear_loc_info)?.setOnClickListener { deleteCarLocation() }

        flCarLocation?.removeAllViews()
        flCarLocation?.addView(view)
    }

    /**
     * Clears the shared location and inflates a fresh scan button. The field is pointed at the new
     * button, so its listener must be set again.
     */
    fun deleteCarLocation() {
        carQRCodeLoc = null
        btnDirection?.visibility = View.GONE
        btnDirection?.tag = null
        flCarLocation?.removeAllViews()
        val view = LayoutInflater.from(context!!).inflate(R.layout.layout_parking_scan_qrcode_button, null)
        btnParkingQRCode = view.findViewById<Button>(R.id.btn_parking_scan_qrcode)
        btnParkingQRCode?.setOnClickListener(activityClickCallback)
        flCarLocation?.addView(view)
    }

    /**
     * With no number and the parked panel hidden, shows the input. Otherwise it queries the saved
     * number again and shows the parked panel with a placeholder entry time until the callback
     * fills it. Any exception in that branch is dropped, and the panels stay as they were.
     */
    override fun onResume() {
        super.onResume()

        if (TextUtils.isEmpty(octopusCardNum) && viewCarParked?.visibility != View.VISIBLE) {
            viewCarParked?.visibility = View.GONE
            viewInputOctopus?.visibility = View.VISIBLE
            setupOctopusInputView()
        } else {
            try {

                getMyCarInfo(octopusCardNum!!)
                setupCarParkedContent(null)
                viewCarParked?.visibility = View.VISIBLE
                viewInputOctopus?.visibility = View.INVISIBLE
            } catch (e: Exception) {
            }

        }
        // The location lives in the companion object, so it is redrawn after the view is
        // recreated.
        if (null != carQRCodeLoc)
            setupCarLocation()
    }

    /**
     * Uses elapsed time that counts deep sleep and wakes the device. The same request code and
     * intent give the same PendingIntent, so each call replaces the alarm set earlier.
     */
    private fun scheduleAlarm(result: ApiResponseObject.ParkingMyCarDataItem) {
        val alarmMgr = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context!!, AlarmReceiver::class.java)
        val alarmIntent = PendingIntent.getBroadcast(context!!, AppConstants.REQUESTCODE_ALARM, intent, 0)
        val alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP

        // Offset in minutes to the next minute 40 of the parked time, less one. At minute 25 it is
        // 40 - 25 - 1 = 14; at minute 50 it is 60 - 50 + 40 - 1 = 49; at exactly minute 40 it is
        // 60 - 40 + 40 - 1 = 59.
        var triggerTS = if (result.duration.minute >= 40) 60 - result.duration.minute + 40 else 40 - result.duration.minute
        // Fourteen minutes becomes 14 * 60000 = 840000 ms after now.
        triggerTS--
        // Fire one minute before the parked duration next reaches minute 40 of an hour.
        alarmMgr.set(alarmType,
                SystemClock.elapsedRealtime() + triggerTS * 60000, alarmIntent)
    }

    /**
     * Leaves the image unscaled so PhotoView can zoom it. autoClone makes later changes apply to a
     * copy.
     */
    fun noTransformation(): RequestOptions {
        return RequestOptions().dontTransform().autoClone()
    }

    /**
     * Cancels the lookup and stops the ticker so neither acts on views that are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (getCarParkingInfoTask != null) getCarParkingInfoTask!!.cancel(true)
        mHandler.removeCallbacks(updateDurationRunnable)
    }

    /**
     * Accepts only successful car-location scans and passes every other result on to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 311: scanned car location QR code
        if (resultCode != Activity.RESULT_OK || requestCode != AppConstants.REQUEST_SCAN_QR_CODE_CAR_LOCATION) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (null != data) {
            // Reads the Serializable "result" extra into the shared location and then redraws it.
            carQRCodeLoc = data.extras?.getSerializable("result") as ApiResponseObject.ParkingQRCodeItem
            setupCarLocation()
        }
    }

    /**
     * All instances share these fields, and they persist for the life of the process.
     */
    companion object {
        var octopusCardNum: String? = null
        var carQRCodeLoc: ApiResponseObject.ParkingQRCodeItem? = null

        fun newInstance(bundle: Bundle?): ParkingMyCarFragment {
            val fragment = ParkingMyCarFragment()
            // Arguments are never null; a missing bundle becomes an empty one.
            if (null != bundle) fragment.arguments = bundle else fragment.arguments = Bundle()
            return fragment
        }
    }
}
