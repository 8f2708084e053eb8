/*
 * Shows a car park map with a pin per car park giving its hourly rate and free hourly slots, and
 * for the CW mall lets the user save, edit or remove a car plate. Startup fetches vacancy slots
 * first; the vacancy callback fills mapVacancy and then calls getParkingOffers, whose callback
 * hands the map and rates to setupContent, which places pins either on a fitted map image or on a
 * fixed layout scaled to fit. Pins read mapVacancy, so the vacancy step has to finish before the
 * pins are drawn. Car plate results are written to ParkingHelper through setCarNav. Each request
 * first cancels any task of its kind still running, and a local broadcast refreshes a debug panel.
 */
package com.oblalio.android.fragment.parking

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.GeoFenceHelper
import com.oblalio.android.LocaleHelper
import com.oblalio.android.MallConfigure
import com.oblalio.android.PARKING_SDK_STATUS
import com.oblalio.android.ParkingHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.activity.ParkingActivity
import com.oblalio.android.api.ApiRequestObject.BaseParams
import com.oblalio.android.api.ApiRequestObject.CarPlateParams
import com.oblalio.android.api.ApiRequestObject.RemoveCarPlateParams
import com.oblalio.android.api.ApiResponseObject.CarPlateResponseData
import com.oblalio.android.api.ApiResponseObject.CarVacancyResponse
import com.oblalio.android.api.ApiResponseObject.CarparkVacancyResponse
import com.oblalio.android.api.ApiResponseObject.CarparkVacancySlot
import com.oblalio.android.api.ApiResponseObject.ParkingGetCarPlateResponse
import com.oblalio.android.api.ApiResponseObject.ParkingRemoveCarPlateResponse
import com.oblalio.android.api.ApiResponseObject.ParkingSetCarPlateResponse
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.dp
import com.oblalio.android.mallNavi.MallNavigationDataManager

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.math.min

/**
 * Keeps one GeneralAsyncTask reference per request kind so that a repeat request or onDestroyView
 * can cancel one still running, plus the map response and vacancy counts that both pin layouts
 * read.
 */
class ParkingCarVacancyFragment : BaseFragment() {

    var pb: ProgressBar? = null
    var ivImage: ImageView? = null
    var rlMapContainer: RelativeLayout? = null

    // Debug
    var debugView: LinearLayout? = null
    var dBluetooth: TextView? = null
    var dLocation: TextView? = null
    var dStatus: TextView? = null
    var dDevice: TextView? = null
    var dScanning: TextView? = null
    var dRegion: TextView? = null

    /**
     * The hourly rate task returns the CarVacancyResponse that carries the map image, the pin
     * coordinates and the hourly rates.
     */
    var getParkingHourlyRateTask: GeneralAsyncTask<CarVacancyResponse>? = null
    var getCarPlateTask: GeneralAsyncTask<ParkingGetCarPlateResponse>? = null
    var getCarVacancyTask: GeneralAsyncTask<CarparkVacancyResponse>? = null
    var setCarPlateTask: GeneralAsyncTask<ParkingSetCarPlateResponse>? = null
    var removeCarPlateTask: GeneralAsyncTask<ParkingRemoveCarPlateResponse>? = null

    /**
     * Set by setupContent before any pin is placed; pinLocation dereferences its coordinates with
     * !!, so it must hold them whenever pins are drawn.
     */
    var mapResult: CarVacancyResponse? = null
    /**
     * Maps a site id to its count of hourly vehicles, filled by setupCarVacancy. Entries are
     * overwritten per site id and never removed, so a site left out of a later response keeps its
     * old count. A pin shows "--" when its site key is missing or empty.
     */
    var mapVacancy: HashMap<String, String> = HashMap()

    var llRemoveCarPlate: LinearLayout? = null
    var carSpaceView: LinearLayout? = null
    var llEditCarPlate: LinearLayout? = null
    var findCarButton: Button? = null


    /**
     * viewPin1 comes from the layout, while viewPin2 is inflated and added to rlMapContainer by
     * pinLocation.
     */
    var viewPin1: View? = null
    var viewPin2: View? = null
    var carPlateInputView: LinearLayout? = null
    var carPlateInput: EditText? = null
    var carPlateConfirmButton: Button? = null
    var tvCarPlate: TextView? = null
    var tvCarSpace: TextView? = null
    var llParkingLot: LinearLayout? = null

    /**
     * Set in onAttach only when the host implements View.OnClickListener; otherwise it stays null
     * and the pins get no handler. pinLocation tags its pins 1 and 2 so the handler can tell which
     * one was tapped.
     */
    var activityClickCallback: View.OnClickListener? = null

    /**
     * Starts the vacancy fetch, which chains into the map and rate fetch. For the CW mall it also
     * fetches the saved plate at the same time, and both requests share the progress bar pb.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before any rate request, because its callback is what triggers
        // getParkingOffers.
        getCarVacancySlotFromSino()

        if (MallConfigure.mallName == Configure.Mall.CW) {
            getCarPlate()
        }

        // The permission check is skipped when the fragment has no activity.
        activity?.let { ParkingHelper.checkAndRequestPermissions(it, true) }
        GeoFenceHelper.restartFencing()
    }

    /**
     * Binds views, sets the starting visibility and registers the debug receiver, which
     * onDestroyView unregisters.
     */
    override fun connectViews() {

        pb = view(R.id.pb) as ProgressBar?
        ivImage = view(R.id.iv_car_vacancy_map) as ImageView?
        rlMapContainer =
            view(R.id.rl_car_vacancy_map_container) as RelativeLayout?

        // Debug
        debugView = view(R.id.debugView) as LinearLayout?
        dBluetooth = view(R.id.dBluetooth) as TextView?
        dLocation = view(R.id.dLocation) as TextView?
        dStatus = view(R.id.dStatus) as TextView?
        dDevice = view(R.id.dDevice) as TextView?
        dScanning = view(R.id.dScanning) as TextView?
        dRegion = view(R.id.dRegion) as TextView?
        debugView?.visibility = View.GONE

        // The car space view starts hidden for every mall; it is shown only by the car plate
        // callbacks or by setCarPlate.
        carSpaceView = view(R.id.ll_carspace) as LinearLayout?
        llParkingLot = view(R.id.ll_parking_lot) as LinearLayout?
        tvCarPlate = view(R.id.tv_carPlate) as TextView?
        llEditCarPlate = view(R.id.ll_edit_carplate) as LinearLayout?
        llRemoveCarPlate = view(R.id.ll_remove_carplate) as LinearLayout?
        tvCarSpace = view(R.id.tv_carSpace) as TextView?
        findCarButton = view(R.id.parking_find_my_car) as Button?

        viewPin1 = view(R.id.ll_pin_type1)
        carPlateInputView = view(R.id.ll_carPlate_input) as LinearLayout?
        carPlateInput = view(R.id.parking_et_car_plate) as EditText?

        carPlateConfirmButton = view(R.id.parking_car_plate_confirm) as Button?

        if (MallConfigure.mallName == Configure.Mall.CW) {
            // For CW the plate input shows until getCarPlateCallback decides from the saved data
            // which view to show.
            carPlateInputView?.visibility = View.VISIBLE
            carSpaceView?.visibility = View.GONE
        } else {
            carPlateInputView?.visibility = View.GONE
            carSpaceView?.visibility = View.GONE
        }

        // Hides the keyboard before sending the typed plate to setCarPlate.
        carPlateConfirmButton?.setOnClickListener {
            activity?.let { Utility.hideSoftKeyboard(it) }
            setCarPlate(carPlateInput?.text.toString())
        }

        // The cast assumes the host activity is a ParkingActivity.
        findCarButton?.setOnClickListener {
            (activity as ParkingActivity).findMyCar()
        }

        // Editing only swaps the views; no request is made until the confirm button is tapped.
        llEditCarPlate?.setOnClickListener {
            carSpaceView?.visibility = View.GONE
            carPlateInputView?.visibility = View.VISIBLE
        }

        // Sends the removal request; the views change only when removeCarPlateCallback gets an OK
        // response.
        llRemoveCarPlate?.setOnClickListener {
            removeCarPlate()
        }

        // Listen for parking debug updates
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            mReceiver, IntentFilter("broadcast_car_park_debug")
        )
    }

    /**
     * Every local broadcast with the action "broadcast_car_park_debug" refreshes the panel.
     * debugView is set to GONE in connectViews and nothing here shows it again.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            updateParkingDebugView()
        }
    }

    /**
     * Copies the permission state, SDK status, scanning flag, region state and last device from
     * ParkingHelper and GeoFenceHelper into the debug fields as text.
     */
    fun updateParkingDebugView() {
        dBluetooth?.text = if (ParkingHelper.isBluetoothPermissionGranted()) "ON" else "OFF"
        val bLocation = if (ParkingHelper.isLocationPermissionGranted) "ON" else "OFF"
        val bBgLocation = if (ParkingHelper.isBgLocationPermissionGranted) "ON" else "OFF"
        dLocation?.text = "$bLocation, $bBgLocation (Bg)"
        dStatus?.text = ParkingHelper.sdkStatus.toString()
        dScanning?.text = if (ParkingHelper.isScanning) "YES" else "NO"
        dRegion?.text = GeoFenceHelper.isInRegion
        dDevice?.text = ParkingHelper.lastDevice
    }

    /**
     * Builds the URL from the API language and the device UDID. The response goes to
     * getHourlyRateCallback and from there to setupContent. It is called from setupCarVacancy, so
     * it runs after each vacancy result.
     */
    fun getParkingOffers() {

        if (getParkingHourlyRateTask != null) {
            getParkingHourlyRateTask!!.cancel(true)
        }

        val url: String = Configure.getCarParkHourlyRate(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))
        getParkingHourlyRateTask = GeneralAsyncTask(
            url,
            null,
            CarVacancyResponse::class.java,
            getHourlyRateCallback
        )
        getParkingHourlyRateTask!!.setProgressBar(pb)
        getParkingHourlyRateTask!!.execute()
    }

    /**
     * On an OK response it stores the data through ParkingHelper.setCarNav, fills in the plate,
     * and then chooses the views from what is on record. A failed or null response leaves the UI
     * unchanged.
     */
    private val getCarPlateCallback: OnGettingDataDone<ParkingGetCarPlateResponse> =
        object : OnGettingDataDone<ParkingGetCarPlateResponse>() {
            override fun onSuccess(response: ParkingGetCarPlateResponse?) {
                if (response != null && response.isStatusOK) {
                    ParkingHelper.setCarNav(response.data)

                    // Change the current UI
                    carPlateInput?.setText(response.data.carPlate)
                    tvCarPlate?.text = response.data.carPlate
                    // Cleared first so that an earlier space name does not stay when carNode, its
                    // poi or its info is null.
                    tvCarSpace?.text = null

                    // Utility.getCorrectString picks among the English, traditional and simplified
                    // Chinese names stored in the node info.
                    ParkingHelper.carNode?.poi?.info?.let { nav ->
                        tvCarSpace?.text = Utility.getCorrectString(
                            nav[MallNavigationDataManager.ENTITY_INFO_NAMEEN],
                            nav[MallNavigationDataManager.ENTITY_INFO_NAMETC],
                            nav[MallNavigationDataManager.ENTITY_INFO_NAMESC]
                        )
                    }

                    // True shows the car space view: either a plate or a car space is on record.
                    var showSpace = (response.data?.carPlate?.isNotEmpty() == true) || (response.data?.carSpace?.isNotEmpty() == true)
                    // Plate "AB1234" with an empty space: the car space view shows with edit and
                    // remove, while the parking lot row and find car stay hidden. Empty plate with
                    // space "B2-15": the car space view shows with the lot row and find car, and
                    // edit and remove are hidden.
                    if (showSpace) {
                        carSpaceView?.visibility = View.VISIBLE
                        carPlateInputView?.visibility = View.GONE
                    } else {
                        carSpaceView?.visibility = View.GONE
                        carPlateInputView?.visibility = View.VISIBLE
                    }
                    // Once a car space is on record, the plate can no longer be edited or removed
                    // from this screen.
                    llEditCarPlate?.visibility = if (response.data?.carSpace.isNullOrEmpty()) View.VISIBLE else View.GONE
                    // Remove mirrors edit, falling back to GONE when llEditCarPlate is null.
                    llRemoveCarPlate?.visibility = llEditCarPlate?.visibility ?: View.GONE
                    llParkingLot?.visibility = if (response.data?.carSpace.isNullOrEmpty()) View.GONE else View.VISIBLE
                    findCarButton?.visibility = if (response.data?.carSpace.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            }

        }

    /**
     * A non-empty list from an OK response goes straight to setupCarVacancy. Any other result
     * passes an empty list, so the map and rates still load and each pin shows "--".
     */
    private val getVacancyCallback = object : OnGettingDataDone<CarparkVacancyResponse>() {
        override fun onSuccess(response: CarparkVacancyResponse?) {

            if (response != null && response.isStatusOK) {

                if (response.data?.vacancyList != null && response.data.vacancyList.size > 0) {
                    setupCarVacancy(response.data.vacancyList)
                    return
                }
            }

            val errorList = ArrayList<CarparkVacancySlot>()

            setupCarVacancy(errorList)
        }
    }

    /**
     * On success it reads the plate back from the input field and stores a CarPlateResponseData
     * holding only that plate. The edit, remove, lot and find car views are not touched here. A
     * failure shows an error dialog.
     */
    private val setCarPlateCallback = object : OnGettingDataDone<ParkingSetCarPlateResponse>() {
        override fun onSuccess(response: ParkingSetCarPlateResponse?) {

            if (response != null && response.isStatusOK) {

                val nav = CarPlateResponseData()
                nav.carPlate = carPlateInput?.text.toString()
                ParkingHelper.setCarNav(nav)

                tvCarPlate?.text = carPlateInput?.text.toString()

                carPlateInputView?.visibility = View.GONE
                carSpaceView?.visibility = View.VISIBLE
            } else {
                AlertDialog.Builder(this@ParkingCarVacancyFragment.context)
                    .setMessage(getString(R.string.parking_car_plate_error))
                    .setPositiveButton(
                        getString(R.string.button_ok)
                    ) { dialog, _ -> dialog.dismiss() }.setCancelable(true).show()
            }
        }
    }

    /**
     * On success it stores an empty CarPlateResponseData, clears both plate fields and returns to
     * the input view. A failure shows an error dialog and keeps the current views.
     */
    private val removeCarPlateCallback =
        object : OnGettingDataDone<ParkingRemoveCarPlateResponse>() {
            override fun onSuccess(response: ParkingRemoveCarPlateResponse?) {

                if (response != null && response.isStatusOK) {
                    val nav = CarPlateResponseData()
                    ParkingHelper.setCarNav(nav)

                    tvCarPlate?.text = null
                    carPlateInput?.setText(null)

                    carPlateInputView?.visibility = View.VISIBLE
                    carSpaceView?.visibility = View.GONE
                } else {
                    AlertDialog.Builder(this@ParkingCarVacancyFragment.context)
                        .setMessage(getString(R.string.parking_car_plate_remove_error))
                        .setPositiveButton(
                            getString(R.string.button_ok)
                        ) { dialog, _ -> dialog.dismiss() }.setCancelable(true).show()
                }
            }
        }

    /**
     * Sends no params; the URL carries the language and the device UDID, and the result goes to
     * getCarPlateCallback.
     */
    private fun getCarPlate() {

        if (getCarPlateTask != null) {
            getCarPlateTask!!.cancel(true)
        }

        val url: String = Configure.getCarPlateApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))

        getCarPlateTask = GeneralAsyncTask(
            url, null, ParkingGetCarPlateResponse::class.java,
            getCarPlateCallback
        )
        getCarPlateTask!!.setProgressBar(pb)
        getCarPlateTask!!.execute()
    }

    /**
     * Unlike getCarPlate, the URL carries only the language, and the request body is built from
     * the context by RemoveCarPlateParams.
     */
    private fun removeCarPlate() {
        if (removeCarPlateTask != null) {
            removeCarPlateTask!!.cancel(true)
        }

        val url: String = Configure.removeCarPlateApi(AppConstants.getCurrAPILanguage())
        val params: BaseParams = RemoveCarPlateParams(context!!)
        removeCarPlateTask = GeneralAsyncTask(
            url, params, ParkingRemoveCarPlateResponse::class.java, removeCarPlateCallback
        )
        removeCarPlateTask!!.setProgressBar(pb)
        removeCarPlateTask!!.execute()
    }

    /**
     * A plate equal to ParkingHelper.carPlate only swaps back to the car space view without a
     * request. For example, with "AB1234" stored, confirming "AB1234" sends nothing. A new plate
     * is sent only while sdkStatus is INIT; any other status shows the
     * car_plate_edit_arrived_error dialog, and a null plate is sent as "".
     */
    private fun setCarPlate(carPlate: String?) {

        if (carPlate == ParkingHelper.carPlate) {
            carPlateInputView?.visibility = View.GONE
            carSpaceView?.visibility = View.VISIBLE
        } else if (ParkingHelper.sdkStatus === PARKING_SDK_STATUS.INIT) {
            if (setCarPlateTask != null) {
                setCarPlateTask!!.cancel(true)
            }

            val url: String = Configure.setCarPlateApi(AppConstants.getCurrAPILanguage())
            val params: BaseParams = CarPlateParams(context!!, carPlate ?: "")
            setCarPlateTask = GeneralAsyncTask(
                url, params, ParkingSetCarPlateResponse::class.java, setCarPlateCallback
            )
            setCarPlateTask!!.setProgressBar(pb)
            setCarPlateTask!!.execute()
        } else {
            AlertDialog.Builder(context)
                .setMessage(getString(R.string.car_plate_edit_arrived_error))
                .setPositiveButton(
                    getString(R.string.button_ok)
                ) { dialog, _ -> dialog.dismiss() }.setCancelable(true).show()
        }

    }

    /**
     * An OK response is passed to setupContent. Otherwise a dialog appears only when errorMsg is
     * non-empty, so a null response or an empty message fails silently.
     */
    private val getHourlyRateCallback =
        object : OnGettingDataDone<CarVacancyResponse>() {
            override fun onSuccess(response: CarVacancyResponse?) {
                if (response != null && response.isStatusOK) {
                    setupContent(response)

                } else {
                    if (response?.errorMsg != null && (response.errorMsg?.length ?: 0) > 0) {
                        AlertDialog.Builder(this@ParkingCarVacancyFragment.context)
                            .setMessage(response.errorMsg)
                            .setPositiveButton(
                                getString(R.string.button_ok)
                            ) { dialog, _ -> dialog.dismiss() }.setCancelable(true)
                            .show()
                    }
                }
            }
        }

    /**
     * Its callback always ends in setupCarVacancy, so the rate request follows whether this call
     * succeeds or fails.
     */
    fun getCarVacancySlotFromSino() {


        if (getCarVacancyTask != null) {
            getCarVacancyTask!!.cancel(true)
        }

        val url: String = Configure.getParkingVacancyApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))
        getCarVacancyTask = GeneralAsyncTask(
            url, null, CarparkVacancyResponse::class.java,
            getVacancyCallback
        )
        getCarVacancyTask!!.setProgressBar(pb)
        getCarVacancyTask!!.execute()
    }

    /**
     * If the host is not a View.OnClickListener, the failed cast is swallowed and
     * activityClickCallback stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {

        }
    }

    /**
     * Stores the response for pinLocation and picks one of two layouts. In the hard-coded case the
     * image loads straight into ivImage and pins go on the fixed layout. Otherwise the Drawable is
     * loaded first so that its size can set the fit scale before the pins are placed.
     */
    fun setupContent(result: CarVacancyResponse) {
        mapResult = result

        if (MallConfigure.isHardCodedParkingImage) {
            val requestBuilder = Glide.with(context!!).load(result.data.mapImage)
            requestBuilder.into(ivImage!!)

            pinHardCodedLocation()
            return
        }

        val drawableTarget: SimpleTarget<Drawable> = object : SimpleTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                ivImage?.setImageDrawable(resource)

                var initWidth = 0f
                var initHeight = 0f

                // Fits the image to the screen width, or to the container height if that is
                // tighter. Screen 1080, image 1000x800, container 1200: ratio 1.08, height 864, so
                // it is centred with a top offset of (1200-864)/2=168. Image 1000x1500:
                // 1.08*1500=1620 is too tall, so the ratio becomes 1200/1500=0.8 and the left
                // offset is (1080-800)/2=140.
                var widthRatio = Configure.SCREEN_WIDTH / resource.intrinsicWidth.toFloat()

                // The fallback applies only when rlMapContainer is null. A container not yet
                // measured reports height 0, which makes the ratio 0 and puts every pin at half
                // the screen width.
                var compareHeight = rlMapContainer?.height ?: Configure.SCREEN_HEIGHT - dp(205)
                if (widthRatio * resource.intrinsicHeight < compareHeight) {
                    initHeight =
                        (compareHeight - resource.intrinsicHeight.toFloat() * widthRatio) / 2
                } else {
                    widthRatio = compareHeight.toFloat() / resource.intrinsicHeight.toFloat()
                    initWidth = (Configure.SCREEN_WIDTH.toFloat()
                            - resource.intrinsicWidth.toFloat() * widthRatio) / 2
                }

                pinLocation(
                    initHeight, initWidth, widthRatio
                )
            }
        }

        val requestBuilder = Glide.with(context!!).load(result.data.mapImage)
        requestBuilder.into(drawableTarget)
    }


    /**
     * Map coordinates are multiplied by ratio and shifted by the centring offsets. Pin 1 subtracts
     * its own height so that its bottom sits on the point: with Y 500, ratio 0.8, offset 0 and
     * height 100, its y is 300. It is also moved left by dp(35). Pin 2 is drawn only when
     * oc2CarParkPopup is non-empty.
     */
    fun pinLocation(initYPos: Float, initXPos: Float, ratio: Float) {

        viewPin1?.setTag(1)
        viewPin1?.setOnClickListener(activityClickCallback)
        viewPin1?.setVisibility(View.VISIBLE)
        // Reads 0 if the pin has not been laid out yet, in which case its top, not its bottom,
        // lands on the point.
        val offsetHeight = viewPin1!!.height
        viewPin1?.setY(
            mapResult?.data?.oc1CarParkYAxis!! * ratio + initYPos - offsetHeight
        )
        viewPin1?.setX(
            mapResult?.data?.oc1CarParkXAxis!! * ratio - dp(35)
                    + initXPos
        )

        viewPin1?.findViewById<TextView>(R.id.tv_title)?.text =
            getString(R.string.parking_phase1)

        viewPin1?.findViewById<TextView>(R.id.tv_hourly_rate)?.text =
            "$" + mapResult?.data?.oc1HourlyRate.toString()

        // TextUtils.isEmpty covers both a missing site key and an empty count.
        viewPin1?.findViewById<TextView>(R.id.tv_available_slot)?.text =
            if (TextUtils.isEmpty(mapVacancy[MallConfigure.carParkSite1])) "--" else mapVacancy[MallConfigure.carParkSite1]

        // Shrinks the count text in 1 sp steps between 13 and 28 sp to fit the view.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            viewPin1?.findViewById<TextView>(R.id.tv_available_slot)!!,
            13, 28, 1, TypedValue.COMPLEX_UNIT_SP
        )

        if (mapResult?.data?.oc2CarParkPopup != null && mapResult?.data?.oc2CarParkPopup!!.length > 0) {
            if (viewPin2 != null) {
                // Removes the earlier pin 2 so that a repeated call does not stack copies in the
                // container.
                rlMapContainer?.removeView(viewPin2)
            }

            viewPin2 = LayoutInflater.from(context!!).inflate(
                R.layout.layout_car_vacancy_pin_type2,
                null
            )
            viewPin2?.findViewById<TextView>(R.id.tv_title)?.text =
                getString(R.string.parking_phase2)

            // Unlike pin 1, pin 2 is not raised by its own height; its x is moved left by dp(180).
            viewPin2?.setY(
                mapResult?.data?.oc2CarParkYAxis!! * ratio + initYPos
            )
            viewPin2?.setX(
                mapResult?.data?.oc2CarParkXAxis!! * ratio - dp(180) + initXPos
            )

            viewPin2?.findViewById<TextView>(R.id.tv_hourly_rate)?.text =
                "$" + mapResult?.data?.oc2HourlyRate.toString()

            rlMapContainer?.addView(viewPin2)

            viewPin2?.findViewById<TextView>(R.id.tv_available_slot)?.text =
                if (TextUtils.isEmpty(mapVacancy[MallConfigure.carParkSite2])) "--" else mapVacancy[MallConfigure.carParkSite2]

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                viewPin2?.findViewById<TextView>(R.id.tv_available_slot)!!,
                13, 28, 1, TypedValue.COMPLEX_UNIT_SP
            )

            viewPin2?.tag = 2

            viewPin2?.setOnClickListener(activityClickCallback)
        }

        // The time shown is when the pins were drawn, formatted in English for the LANG_EN API
        // language and in Chinese otherwise.
        val date = Date()
        var displayFormat = getString(R.string.display_date_format) + " " + getString(R.string.time_format)

        val locale = if (LocaleHelper.LANG_EN.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true)) Locale.ENGLISH else Locale.CHINESE
        val displayDate =
            Utility.convertDateToString(date, displayFormat, locale)


        val lastUpdate = view(R.id.tv_last_update) as TextView?
        lastUpdate?.text = getString(R.string.last_update_date_time, displayDate)

    }

    /**
     * Scales rl_view_container by the smaller of the two fit ratios so that it fits inside
     * rlMapContainer. For example, with a container of 1080x1200 and a layout of 1500x1000, the
     * scale is min(0.72, 1.2)=0.72. The pins sit inside that layout, so they scale with it. This
     * path reads hourlyRate1 to hourlyRate3 rather than the oc fields.
     */
    fun pinHardCodedLocation() {

        val mapLayout = view?.findViewById<RelativeLayout>(R.id.rl_view_container)
        val layoutWidth: Float = rlMapContainer!!.width.toFloat()
        val layoutHeight: Float = rlMapContainer!!.height.toFloat()

        val imageWidth: Float = mapLayout!!.width.toFloat()
        val imageHeight: Float = mapLayout.height.toFloat()

        val scale =
            min(
                layoutWidth / imageWidth,
                layoutHeight / imageHeight
            )
        // View scaling pivots on the view centre by default, so the layout shrinks around its
        // middle.
        mapLayout.scaleX = scale
        mapLayout.scaleY = scale


        mapLayout.visibility = View.VISIBLE

        val pinCarPark1 = view?.findViewById<RelativeLayout>(R.id.ll_pin_carpark1)
        pinCarPark1?.findViewById<TextView>(R.id.tv_title)?.text =
            getString(R.string.parking_phase1)

        pinCarPark1?.findViewById<TextView>(R.id.tv_hourly_rate)?.text =
            "$" + mapResult?.data?.hourlyRate1.toString()

        pinCarPark1?.findViewById<TextView>(R.id.tv_available_slot)?.text =
            if (TextUtils.isEmpty(mapVacancy[MallConfigure.carParkSite1])) "--" else mapVacancy[MallConfigure.carParkSite1]

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            pinCarPark1?.findViewById<TextView>(R.id.tv_available_slot)!!,
            13, 28, 1, TypedValue.COMPLEX_UNIT_SP
        )

        pinCarPark1?.setOnClickListener(activityClickCallback)


        // Pins 2 and 3 are filled only when carParkNum reaches 2 or 3; pin 1 is always filled.
        if (MallConfigure.carParkNum >= 2) {
            val pinCarPark2 =
                view?.findViewById<RelativeLayout>(R.id.ll_pin_carpark2)
            pinCarPark2?.findViewById<TextView>(R.id.tv_title)?.text =
                getString(R.string.parking_phase2)

            pinCarPark2?.findViewById<TextView>(R.id.tv_hourly_rate)?.text =
                "$" + mapResult?.data?.hourlyRate2.toString()

            pinCarPark2?.findViewById<TextView>(R.id.tv_available_slot)?.text =
                if (TextUtils.isEmpty(mapVacancy[MallConfigure.carParkSite2])) "--" else mapVacancy[MallConfigure.carParkSite2]

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                pinCarPark2?.findViewById<TextView>(R.id.tv_available_slot)!!,
                13, 28, 1, TypedValue.COMPLEX_UNIT_SP
            )

            pinCarPark2?.setOnClickListener(activityClickCallback)
        }

        if (MallConfigure.carParkNum >= 3) {
            val pinCarPark3 =
                view?.findViewById<RelativeLayout>(R.id.ll_pin_carpark3)
            pinCarPark3?.findViewById<TextView>(R.id.tv_title)?.text =
                getString(R.string.parking_phase3)

            pinCarPark3?.findViewById<TextView>(R.id.tv_hourly_rate)?.text =
                "$" + mapResult?.data?.hourlyRate3.toString()

            pinCarPark3?.findViewById<TextView>(R.id.tv_available_slot)?.text =
                if (TextUtils.isEmpty(mapVacancy[MallConfigure.carParkSite3])) "--" else mapVacancy[MallConfigure.carParkSite3]

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                pinCarPark3?.findViewById<TextView>(R.id.tv_available_slot)!!,
                13, 28, 1, TypedValue.COMPLEX_UNIT_SP
            )

            pinCarPark3?.setOnClickListener(activityClickCallback)
        }

        val date = Date()
        var displayFormat = getString(R.string.display_date_format) + " " + getString(R.string.time_format)

        val locale = if (LocaleHelper.LANG_EN.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true)) Locale.ENGLISH else Locale.CHINESE
        val displayDate =
            Utility.convertDateToString(date, displayFormat, locale)


        val lastUpdate = view(R.id.tv_last_update) as TextView?
        lastUpdate?.text = getString(R.string.last_update_date_time, displayDate)

    }

    /**
     * Adds or overwrites one count per siteId and then always requests the rates, even for an
     * empty list.
     */
    fun setupCarVacancy(result: ArrayList<CarparkVacancySlot>) {

        for (item in result) {
            mapVacancy.put(item.siteId, item.numberOfHourlyVehicles)
        }

        getParkingOffers()
    }

    /**
     * Unregisters the receiver that connectViews registered, then cancels all five request tasks.
     */
    override fun onDestroyView() {

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mReceiver)

        super.onDestroyView()
        if (getParkingHourlyRateTask != null) {
            getParkingHourlyRateTask!!.cancel(true)
        }
        if (getCarVacancyTask != null) {
            getCarVacancyTask!!.cancel(true)
        }
        getCarPlateTask?.cancel(true)
        setCarPlateTask?.cancel(true)
        removeCarPlateTask?.cancel(true)
    }

    /**
     * Layout inflated by BaseFragment for this screen.
     */
    override fun getLayoutID(): Int {
        return R.layout.fragment_car_vacancy
    }

    companion object {
        /**
         * A null bundle is replaced with an empty one, so arguments is never null.
         */
        fun newInstance(bundle: Bundle?): ParkingCarVacancyFragment {
            val fragment = ParkingCarVacancyFragment()
            if (bundle != null) {
                fragment.arguments = bundle
            } else {
                fragment.arguments = Bundle()
            }
            return fragment
        }
    }
}
