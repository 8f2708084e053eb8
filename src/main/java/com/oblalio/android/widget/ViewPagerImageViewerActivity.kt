/*
 * Shows a list of image URLs in a swipeable full-screen pager and closes when tapped. onCreate
 * only finds the views and wires taps on the close button, background and pager to finish.
 * onResume calls init, which reads the intent extras. When the BOOL_IMAGE_LIST flag is true, init
 * hands the path list to a new ImageUrlVPAdapter and opens the pager at the selected position.
 * Taps on a page also close the activity, through the adapter's clickListener.
 */
package com.oblalio.android.widget

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.adapter.viewpager.ImageUrlVPAdapter

/**
 *
 * parameters to pass intent
 * BOOL_IMAGE_LIST - must be true for the images to be shown
 * INT_SELECTED_POSITION - image selected position
 * ARRAY_IMAGE_PATH - list of images path
 *
 * */
class ViewPagerImageViewerActivity : Activity(), OnClickListener {

    internal var touchimgview_bg: ImageView? = null
    internal var image: Bitmap? = null

    // Viewpager Page Container
    internal var mViewPager: ViewPager? = null

    // ViewPager Images Adapter
    internal var mImageUrlVPAdapter: ImageUrlVPAdapter? = null

    // Selected image Position
    internal var selected_image: Int = 0

    internal var counter = 0

    // Image Paths List
    internal var alPics: ArrayList<String>? = null

    // progressBar
    internal var pb: ProgressBar? = null

    /**
     * This is filled from the PIN_LOCATION extra in init.
     */
    internal var pinLocation: IntArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewpager_imageviewer)

        pb = findViewById<View>(R.id.pb) as ProgressBar
        mViewPager = findViewById<View>(R.id.viewpager_imageviewer) as ViewPager
        touchimgview_bg = findViewById<View>(R.id.touchimgview_bg) as ImageView
        if (touchimgview_bg != null) {
            touchimgview_bg!!.setOnClickListener(this)
        }
        // The safe call wires the close button only if the layout has it.
        findViewById<View>(R.id.iv_imageviewer_close)?.setOnClickListener(this)
        if (mViewPager != null) {
            mViewPager!!.setOnClickListener(this)
        }

    }

    /**
     * Nothing happens when there are no extras or the flag is missing or false.
     */
    private fun init() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.getBoolean(BOOL_IMAGE_LIST, false)) {
                // A missing position reads as 0, the first image.
                selected_image = extras.getInt(INT_SELECTED_POSITION)
                alPics = extras.getStringArrayList(ARRAY_IMAGE_PATH)
                pinLocation = extras.getIntArray(PIN_LOCATION)
                setupViewPager(selected_image)
            }


        }
    }

    private fun setupViewPager(selected: Int) {

        mViewPager?.visibility = View.VISIBLE
        // Five density-independent pixels are turned into pixels, for example 15 at density 3.
        mViewPager?.pageMargin = (5 * Configure.SCREEN_DENSITY).toInt()

        // A fresh adapter is made on every resume, so coming back to the activity reloads the
        // images and returns to the position from the intent.
        mImageUrlVPAdapter = ImageUrlVPAdapter(this@ViewPagerImageViewerActivity)

        val alPics = this.alPics
        if (alPics != null) {
            mImageUrlVPAdapter?.setValueList(alPics)
        }

        mImageUrlVPAdapter?.clickListener = OnClickListener { finish() }

        mViewPager?.adapter = mImageUrlVPAdapter
        // The position is set after the adapter is attached so that it refers to the adapter's
        // pages.
        mViewPager?.currentItem = selected
        mImageUrlVPAdapter?.notifyDataSetChanged()

    }

    internal var listener = OnClickListener { finish() }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_imageviewer_close, R.id.touchimgview_bg, R.id.viewpager_imageviewer -> finish()
        }
    }

    override fun onResume() {
        super.onResume()
        init()
    }


    override fun onPause() {
        super.onPause()

    }

    override fun onDestroy() {
        super.onDestroy()


        System.gc()
    }

    /**
     * Walks the view tree depth first, clearing each background drawable's callback, then empties
     * every ViewGroup once its children are handled.
     */
    private fun unbindDrawables(view: View) {
        if (view.background != null) {
            view.background.callback = null
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                unbindDrawables(view.getChildAt(i))
            }
            view.removeAllViews()
        }
    }

    /**
     * These are the extra keys a caller puts in the intent, and BOOL_IMAGE_LIST must be true for
     * any image to show.
     */
    companion object {
        val BOOL_IMAGE_LIST = "imageList"
        val INT_SELECTED_POSITION = "selected_image"
        val ARRAY_IMAGE_PATH = "imagePathArray"
        val PIN_LOCATION = "pinLocation"
    }
}
