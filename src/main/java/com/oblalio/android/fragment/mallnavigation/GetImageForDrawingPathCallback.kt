/*
 * Receives the floor image for one navigation step, draws that step's route onto it and shows it
 * in the fragment's animated floor-plan view. The image is padded by the fragment's xTrans/yTrans
 * margins. A copy gets the path drawn with a status chosen from the step's place in
 * alMallNavigationPaths. The view is then reset to that bitmap and zoomed to the step's first
 * node. The path animation starts 400 ms later on the fragment's handler, and the progress bar is
 * hidden on success and on error.
 */
package com.oblalio.android.fragment.mallnavigation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import com.oblalio.android.Utility
import com.calvetra.sdk.qtracker.data.listener.QDataCallback

class GetImageForDrawingPathCallback(val fragment: FloorPlanNaviFragment, val step: Int): QDataCallback<Bitmap> {
    override fun onSuccess(imageResult: Bitmap) {
        // A result for a step the user has already left is dropped, so a slow load cannot
        // overwrite the current step's map.
        if (step != fragment.currentNavigationStep) { return }
        val paint = Paint()
        // create translate bitmap with margin
        fragment.currentDisplayBitmapWithoutPinTrans = Bitmap.createBitmap(imageResult.width + fragment.xTrans, imageResult.height + fragment.yTrans, Bitmap.Config.ARGB_8888)
        val cTrans = Canvas(fragment.currentDisplayBitmapWithoutPinTrans!!)
        cTrans.drawBitmap(imageResult, fragment.xTrans.toFloat(), fragment.yTrans.toFloat(), paint)

        // The path is drawn on a mutable copy, so the fragment's
        // currentDisplayBitmapWithoutPinTrans keeps only the padded image.
        val currentDisplayBitmap = fragment.currentDisplayBitmapWithoutPinTrans!!.copy(fragment.currentDisplayBitmapWithoutPinTrans!!.config, true)
        var bitmap : Bitmap? = null
        // The status is SINGLE for a one-path route, START for step 0 and END for the last step,
        // otherwise INTERMEDIATE; with 3 paths, steps 0, 1 and 2 get START, INTERMEDIATE and END.
        if (fragment.currentNavigationStep == 0 && fragment.alMallNavigationPaths.size == 1 ){ //Have only 1 path
            bitmap = fragment.drawWayPath(currentDisplayBitmap, fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!, FloorPlanNaviFragment.PATH_STATUS.SINGLE )
        }
        else if (fragment.currentNavigationStep == 0){ //Start of Navi
            bitmap = fragment.drawWayPath(currentDisplayBitmap, fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!, FloorPlanNaviFragment.PATH_STATUS.START )
        }
        else if (fragment.currentNavigationStep ==  fragment.alMallNavigationPaths.size  - 1){ //End of Navi
            bitmap = fragment.drawWayPath(currentDisplayBitmap, fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!, FloorPlanNaviFragment.PATH_STATUS.END)
        }
        else{ //Intermediate path, in interval change floor
            bitmap = fragment.drawWayPath(currentDisplayBitmap, fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!, FloorPlanNaviFragment.PATH_STATUS.INTERMEDIATE)
        }

        // This chain compares the step with alRouteDesc.size, not the path count, yet every branch
        // sets the same bitmap and zooms to the step's first node; only the log text and the
        // try/catch differ.
        if (fragment.currentNavigationStep == 0 && fragment.alRouteDesc.size == 1 ){//first point and last Point in same floor
            Utility.Log("getImageForDrawingPath pin start and end route size==1")

            try{
                fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
                fragment.zoomTo(fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).x , fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0)!!.y , true) // zoom to pin
            }
            catch ( e : Exception)
            {
                e.printStackTrace()
                // If setting the bitmap or zooming throws, the bitmap is set once more and the
                // zoom is skipped.
                fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
            }
        }
        else if (fragment.currentNavigationStep == 0 ){//Start of Navi
            Utility.Log("getImageForDrawingPath pin start route size==1")
            try{
                fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
                fragment.zoomTo(fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).x , fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).y , true) // zoom to pin
            }
            catch ( e : Exception)
            {
                e.printStackTrace()
                fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
            }
        }
        else if (fragment.currentNavigationStep == fragment.alRouteDesc.size - 1 ){ //End of Navi
            Utility.Log("getImageForDrawingPath pin end route size==1")
            try{
                fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
                fragment.zoomTo(fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).x , fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).y , true) // zoom to pin
            }
            catch ( e : Exception)
            {
                e.printStackTrace()
                fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
            }
        }
        else{ //Intermediate path, in interval change floor
            Utility.Log("getImageForDrawingPath" , "Others-->zoom")
            fragment.animatedFloorPlanView!!.setImageBitmapReset(bitmap, 0, true)
            // Here an exception is not caught and leaves onSuccess.
            fragment.zoomTo(fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).x , fragment.alMallNavigationPaths.get(fragment.currentNavigationStep).alNodes!!.get(0).y , true) // zoom to pin
        }


        // The runnable reads alDrawPaths, startObj and endObj when it runs, so it uses their
        // values 400 ms later, not their values at this point.
        fragment.mHandler.postDelayed(object : Runnable {
            override fun run() {
                fragment.animatedFloorPlanView!!.setStartAnimation(true, null,fragment. alDrawPaths, fragment.startObj, fragment.endObj)
            }
        }, 400)
        // The view is shown and the progress bar hidden at once, before the delayed animation
        // starts.
        fragment.animatedFloorPlanView!!.visibility = View.VISIBLE
        fragment.pb?.visibility = View.GONE

    }

    /**
     * The error code is not used.
     */
    override fun onError(error: Int) {
        // The map was hidden while the step image loaded; it is shown again with the image already
        // in the view.
        fragment.pb?.visibility = View.GONE
        fragment.animatedFloorPlanView?.visibility = View.VISIBLE
    }

}
