/*
 * Shows a zoomable, pannable floor-plan image and animates a dashed route line over it, with
 * optional start and end pin views drawn on top. Touches go to a ScaleGestureDetector and, when no
 * pinch is in progress, to a GestureDetector. Pinch, double tap and scroll change the base class's
 * zoom or offset, and each change rebuilds the route by mapping its bitmap-space points through
 * the current image matrix. setStartAnimation stores the points and switches drawing on 300 ms
 * later. onDraw then draws the route with a shifting dash phase and invalidates again, so frames
 * keep coming until a new bitmap or a null route stops them.
 */
package com.oblalio.android.mallNavi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration

import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.widget.imageviewer.ImageViewTouch
import com.oblalio.android.widget.imageviewer.ImageViewTouchBase
import com.oblalio.android.widget.imageviewer.RotateBitmap

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class AnimatedFloorplanImageView: ImageViewTouchBase {
    private var mGestureListener: GestureListener? = null
    private var mScaleListener: ScaleListener? = null
    protected var mScaleDetector: ScaleGestureDetector? = null
    protected var mGestureDetector: GestureDetector? = null
    protected var mTouchSlop: Int = 0
    protected var mCurrentScaleFactor: Float = 0.toFloat()
    /**
     * Double-tap zoom step, set to a third of the max zoom whenever a rotate bitmap is loaded.
     */
    protected var mScaleFactor: Float = 0.toFloat()
    /**
     * 1 means the next double tap steps the zoom in; -1 means it returns to scale 1.
     */
    protected var mDoubleTapDirection: Int = 0
    internal var dashEffet:FloatArray?=null
    /**
     * Dash phase for the route. It is lowered by counterDec each frame and wrapped back to this
     * value once it reaches 2 or less.
     */
    internal var counter = 200000
    internal var listener:View.OnClickListener?=null

    internal var routePath: Path?=null
    /**
     * Route points in bitmap coordinates, each array holding x at index 0 and y at index 1;
     * routePath holds the same points mapped into view coordinates.
     */
    internal var alPaths: ArrayList<Array<Float>>?=null
    private var startAnimation  = false
    internal var line_width = 2
    internal var startObj:MallNaviLocationObj?=null
    internal var endObj:MallNaviLocationObj?=null
    internal var viewStart:View?=null
    internal var viewEnd:View?=null

    private val TAG = "ImageViewTouch"

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    /**
     * Only left and top are filled in. On each axis where the shown bitmap is larger than the
     * view, the value is the view's integer half size minus the bitmap rect's edge, e.g. view
     * width 1080 and bitmap left -200 give 540 + 200 = 740. A bitmap that fits on that axis gives
     * 0. The result is divided by scale and multiplied by ImageViewTouch.currentScale.
     */
    fun getBitmapCenter(): RectF {
        val bm = mBitmapDisplayed.bitmap
        if (bm == null) {
            return RectF(0f, 0f, 0f, 0f)
        }

        val centered = RectF(0f, 0f, 0f, 0f)
        val bitmapRect = bitmapRect

        val rectHeight = bitmapRect.height()
        val rectWidth = bitmapRect.width()

        val viewHeight = height
        val viewWidth = width
        Log.d(TAG, "current bitmap width=$rectWidth, viewHeight=$viewWidth")
        Log.d(TAG, "current bitmap height=$rectHeight, viewHeight=$viewHeight")
        Log.d(TAG, "current bitmap top=" + bitmapRect.top + ", left=" + bitmapRect.left)

        centered.left = if (rectWidth > viewWidth) viewWidth / 2 - bitmapRect.left else 0f
        centered.top = if (rectHeight > viewHeight) viewHeight / 2 - bitmapRect.top else 0f

        Log.d(TAG, "current bitmap center x=" + centered.left + ", y=" + centered.top)
        Log.d(TAG, "original bitmap center x=" + centered.left / scale + ", y=" + centered.top / scale)

        return RectF(centered.left / scale * ImageViewTouch.currentScale, centered.top / scale * ImageViewTouch.currentScale, 0f, 0f)
    }

    var mPaint: Paint ?= null

    fun setListener(l:View.OnClickListener){
        listener = l
    }

    /**
     * Builds the detectors and the route paint. The paint starts with no stroke width or dash;
     * onZoom and drawPath fill those in. The view is also switched to a software layer.
     */
    override fun init() {
        super.init()
        mTouchSlop = ViewConfiguration.getTouchSlop()
        mGestureListener = GestureListener()
        mScaleListener = ScaleListener()
        mScaleDetector = ScaleGestureDetector(context, mScaleListener)
        mGestureDetector = GestureDetector(context, mGestureListener, null, false)

        mCurrentScaleFactor = 1f
        mDoubleTapDirection = 1
        mPaint = Paint()
        mPaint!!.setAntiAlias(true)
        mPaint!!.color = resources.getColor(R.color.colorPrimary)
        mPaint!!.style = Paint.Style.STROKE
        mPaint!!.strokeJoin = Paint.Join.ROUND
        mPaint!!.strokeCap = Paint.Cap.ROUND

        drawing = AtomicBoolean(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun setImageRotateBitmapReset(bitmap: RotateBitmap, reset: Boolean) {
        super.setImageRotateBitmapReset(bitmap, reset)
        // E.g. a max zoom of 6 gives a step of 2.
        mScaleFactor = getMaxZoom() / 3
        startAnimation = false

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Touches are consumed but ignored while no drawable is set.
        if (drawable == null) return true

        if (mScaleDetector != null)
            mScaleDetector!!.onTouchEvent(event)
        // The gesture detector is skipped during a pinch, so a two-finger move isn't also taken as
        // a scroll or tap.
        if (mScaleDetector == null || !mScaleDetector!!.isInProgress) {
            if (mGestureDetector != null)
                mGestureDetector!!.onTouchEvent(event)
        }

        val action = event.action
        when (action and MotionEvent.ACTION_MASK) {

            // MIN_ZOOM lets a pinch go down to 0.9; lifting a finger while below scale 1 zooms
            // back to 1.
            MotionEvent.ACTION_UP -> if (scale < 1) {
                zoomTo(1f, 50f)
            }
        }

        return true
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            var scale = scale
            // The next scale comes from onDoubleTapPost, is clamped to [MIN_ZOOM, max zoom], and
            // the zoom centres on the tap point.
            scale = onDoubleTapPost(scale, getMaxZoom())
            scale = Math.min(getMaxZoom(), Math.max(scale, MIN_ZOOM))
            mCurrentScaleFactor = scale
            zoomTo(mCurrentScaleFactor, e.x, e.y, 200f)

            invalidate()
            return super.onDoubleTap(e)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (e1 == null || e2 == null)
                return false

            if (e1.pointerCount > 1 || e2.pointerCount > 1)
                return false

            if (mScaleDetector != null && mScaleDetector!!.isInProgress)
                return false

            // Panning is disabled at scale exactly 1.
            if (scale == 1f)
                return false

            scrollBy(-distanceX, -distanceY)
            // Scrolling moves the image matrix, so the route is remapped to follow it.
            modifyPath()

            return super.onScroll(e1, e2, distanceX, distanceY)

        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent,
                             velocityX: Float, velocityY: Float): Boolean {
            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

            // A confirmed single tap goes to the listener with a null view and is consumed;
            // without a listener the default handling applies.
            if(listener!=null){
                listener!!.onClick(null)
                return true
            }
            return super.onSingleTapConfirmed(e)
        }
    }

    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val span = detector.currentSpan
            val previousSpan = detector.previousSpan
            // detector.scaleFactor is the change since the last event, so it multiplies the stored
            // scale, e.g. 2 × 1.1 = 2.2, before clamping.
            var currentScaleFactor = mCurrentScaleFactor * detector.scaleFactor
            currentScaleFactor = Math.min(getMaxZoom(), Math.max(currentScaleFactor, MIN_ZOOM))
            zoomTo(currentScaleFactor, detector.focusX, detector.focusY)
            mCurrentScaleFactor = Math.min(getMaxZoom(),
                    Math.max(currentScaleFactor, MIN_ZOOM))
            // After a pinch, the next double tap zooms in again.
            mDoubleTapDirection = 1
            invalidate()
            return true
        }

    }



    /**
     * With max zoom 6 and step 2, scale 1 gives 1 + 2·2 = 5 ≤ 6, so it returns 3. Scale 3 gives 7
     * > 6, so it returns 6 and flips direction to -1. The following tap returns 1 and flips it
     * back. Zooming in needs room for two steps, not just one.
     */
    protected fun onDoubleTapPost(scale: Float, maxZoom: Float): Float {
        return if (mDoubleTapDirection == 1) {
            if (scale + mScaleFactor * 2 <= maxZoom) {
                scale + mScaleFactor
            } else {
                mDoubleTapDirection = -1
                maxZoom
            }
        } else {
            mDoubleTapDirection = 1
            1f
        }
    }

    /**
     * Set while drawPath runs, so a frame that arrives during a draw is skipped rather than drawn
     * twice.
     */
    internal var drawing: AtomicBoolean =  AtomicBoolean(false)

    override fun onZoom(scale: Float) {

        super.onZoom(scale)

        // During a pinch, onScale has already stored the clamped scale.
        if (mScaleDetector == null || !mScaleDetector!!.isInProgress) {
            mCurrentScaleFactor = scale
        }
        zoomscale = scale
        // From scale 3 with density 3, zoomscale is 2 and width 2, giving a 12 px stroke, 30 px
        // dashes and a phase step of 5. Between 1 and 2, zoomscale follows the scale but width,
        // dash and step keep whatever the last crossed bound set; line_width starts at 2.
        if(zoomscale>=2){
            zoomscale = 2f
            line_width = 2
            dashEffet = floatArrayOf(5f * Configure.SCREEN_DENSITY* 2, 5f * Configure.SCREEN_DENSITY* 2)
            counterDec = (1.8f* Configure.SCREEN_DENSITY).toInt()
        }else if(zoomscale<1){
            // From scale 0.95 with density 3, zoomscale is 1 and width 1, giving a 3 px stroke, 15
            // px dashes and a step of (2.7).toInt() = 2.
            zoomscale = 1f
            line_width = 1
            dashEffet = floatArrayOf(5f * Configure.SCREEN_DENSITY, 5f * Configure.SCREEN_DENSITY)
            counterDec = (0.9f* Configure.SCREEN_DENSITY).toInt().coerceAtLeast(1)
        }
        mPaint!!.strokeWidth = line_width.times(zoomscale)* Configure.SCREEN_DENSITY
        // Zooming changes the image matrix, so the route is rebuilt.
        modifyPath()
    }

    internal var zoomscale = 1f
    var counterDec = 4

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The route appears only after setStartAnimation's timer has set startAnimation.
        if (startAnimation) {
            // A null route still schedules another frame, so onDraw keeps polling until a route
            // appears or the animation is switched off.
            if (routePath == null) {
                Utility.Log("onDraw", "route path null")
                invalidate()
                return
            }
            drawPath(canvas)
        }
    }

    private fun drawPath(canvas: Canvas) {

        if (drawing.compareAndSet(false, true)) {
            // Shifting the dash phase every frame animates the route line
            counter -= counterDec
            if (counter <= 2) {
                counter = 200000
            }

            // Fallback dash used when onZoom has not run yet, matching its zoomed-in setting.
            if (dashEffet == null) {
                line_width = 2
                dashEffet = floatArrayOf(5f * Configure.SCREEN_DENSITY * 2, 5f * Configure.SCREEN_DENSITY * 2)
            }
            mPaint!!.pathEffect = DashPathEffect(dashEffet, counter.toFloat())
            canvas.drawPath(routePath!!, mPaint!!)
            if (startObj != null && viewStart != null) {
                pinLocation(canvas,startObj!!,mPaint!!,viewStart!!)
            }
            if (endObj != null&& viewEnd!=null) {
                pinLocation(canvas,endObj!!,mPaint!!,viewEnd!!)
            }
            // Requesting another frame straight away keeps the dash moving; the loop ends only
            // when startAnimation goes false.
            invalidate()
            drawing.set(false)
        }

    }

    /**
     * Each frame, this renders the pin view into a new bitmap at its measured size. The bitmap is
     * drawn with its bottom centre 15 px above (obj.x, obj.y), used directly as canvas coordinates
     * without the image matrix. The view must already be measured, since a zero width or height
     * makes createBitmap throw. The bitmap is recycled after drawing.
     */
    private fun pinLocation(canvas: Canvas,obj:MallNaviLocationObj,paint: Paint,view:View){

        val viewWidth=  view.measuredWidth
        val viewHeight=  view.measuredHeight

        val returnedBitmap = Bitmap
                .createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888)

        val c= Canvas(returnedBitmap)

        view.layout(0, 0, viewWidth, viewHeight)
        view.draw(c)

        canvas.drawBitmap(returnedBitmap, (obj.x -viewWidth/2).toFloat(), (obj.y -viewHeight-15).toFloat(), paint)

        returnedBitmap.recycle()

    }

    override fun setImageBitmapReset(bitmap: Bitmap, reset: Boolean) {
        // Every bitmap setter stops the route and cancels a pending start timer, so an old route
        // is not switched on over the new image.
        startAnimation = false
        timer?.cancel()
        super.setImageBitmapReset(bitmap, reset)
    }

    override fun setImageBitmap(bitmap: Bitmap) {
        startAnimation = false
        timer?.cancel()
        super.setImageBitmap(bitmap)
    }

    override fun setImageBitmapReset(bitmap: Bitmap, rotation: Int, reset: Boolean) {
        startAnimation = false
        timer?.cancel()
        super.setImageBitmapReset(bitmap, rotation, reset)
    }

    internal var timer: CountDownTimer?=null

    internal var imageToViewMatrix:Matrix?=null
    /**
     * Replaces routePath with a fresh path: the first point becomes a moveTo and each later point
     * a lineTo. With no points, the route is an empty Path that draws nothing. Each point array
     * needs at least two entries.
     */
    private fun modifyPath() {
        routePath = Path()
        if (alPaths == null || alPaths!!.size == 0) {
            return
        }
        if (imageToViewMatrix == null)
            imageToViewMatrix = Matrix()
        invalidate()
        // The image matrix maps bitmap pixels to view pixels, so mapPoints gives where each point
        // shows at the current zoom and pan.
        imageToViewMatrix = imageMatrix

        var floats = FloatArray(2)
        floats[0] = alPaths!![0][0]
        floats[1] = alPaths!![0][1]


        imageToViewMatrix!!.mapPoints(floats)


        routePath!!.moveTo(floats[0], floats[1])

        for (i in 1 until alPaths!!.size) {
            floats = FloatArray(2)
            floats[0] = alPaths!![i][0]
            floats[1] = alPaths!![i][1]

            imageToViewMatrix!!.mapPoints(floats)

            routePath!!.lineTo(floats[0], floats[1])
        }
    }

    /**
     * Null paths clear the route and stop the animation at once. Otherwise the path is built now,
     * and drawing starts 300 ms later on this thread's looper, unless a new image or cleared route
     * cancels the timer first.
     */
    fun setStartAnimation(value:Boolean,p:Path?,paths:ArrayList<Array<Float>>?,startObj:MallNaviLocationObj?,endObj:MallNaviLocationObj?){
        // Pins are replaced even when the route is being cleared.
        this.startObj = startObj
        this.endObj = endObj
        if(paths==null) {
            routePath = null
            startAnimation = false
            timer?.cancel()
            postInvalidate()
            return
        }
        initPath(p,paths)
        // Only onFinish matters, since the interval equals the duration. value becomes
        // startAnimation, so passing false switches drawing off after the delay.
        timer = object : CountDownTimer(300L, 300L) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                startAnimation = value
                invalidate()
            }
        }.start()
    }

    private fun initPath(p:Path?,paths:ArrayList<Array<Float>>){
        // modifyPath replaces routePath straight away, so the drawn route always comes from paths.
        routePath = p
        alPaths = paths
        modifyPath()

    }

    companion object {

        private val pin_Width_inDP = 100
        private val pin_Height_inDP = 50
        private val pin_bottom_padding_inDP = 30


        /**
         * Lower zoom bound for pinch and double tap; anything below 1 is undone when the finger
         * lifts.
         */
        internal var MIN_ZOOM =0.9f

        var touchFlag = false
    }

}
