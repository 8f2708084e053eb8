/*
 * Turns a tap on the floor-plan image into a map action for the fragment it is built with. A press
 * stores its screen position in the fragment's downX/downY. On release the tap is dropped if it
 * moved more than CLICK_TOLERANCE. Otherwise the point is mapped back into bitmap coordinates and
 * checked first against the direction-button rectangles, then against the nearest entity node.
 * Every path returns false, so no event is consumed here.
 */
package com.oblalio.android.fragment.mallnavigation

import android.graphics.Matrix
import android.os.Handler
import android.view.MotionEvent
import android.view.View

import com.oblalio.android.Utility
import com.oblalio.android.mallNavi.MallNavigationDataManager

import kotlin.math.abs

class FloorPlanTouchListener(val fragment: FloorPlanNaviFragment): View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // While a path is on show, taps are not handled at all.
        if (fragment.isShowingPath) {
            return false
        }
        if (!MallNavigationDataManager.getInstance().isDataReady) { // pin data needs the navigation data to be ready
            return false
        }

        if (event!!.action == MotionEvent.ACTION_DOWN) {
            fragment.downX = event!!.x
            fragment.downY = event.y
        } else if (event.action == MotionEvent.ACTION_UP) {
            val pointerIndex = event.findPointerIndex(event.getPointerId(0))
            val eventX = event.getX(pointerIndex)
            val eventY = event.getY(pointerIndex)
            // A move beyond the tolerance on either axis counts as a drag: a press at x=100 and a
            // release at x=100+CLICK_TOLERANCE+1 is dropped.
            if (abs(fragment.downX - eventX) > fragment.CLICK_TOLERANCE || abs(fragment.downY - eventY) > fragment.CLICK_TOLERANCE) {
                return false
            }
            val pos = floatArrayOf(eventX, eventY)
            Utility.Log("ImageViewTouch", "onTouch eventX=$eventX, eventY=$eventY")
            try {
                val matrixForRemap = Matrix()
                // Inverting the view's image matrix maps the screen point back to bitmap pixels,
                // so zoom and pan are undone before hit-testing; with no view, the identity Matrix
                // leaves the point unchanged.
                val imageMatrix = fragment.animatedFloorPlanView?.imageMatrix
                if (imageMatrix != null) {
                    imageMatrix.invert(matrixForRemap)
                }
                matrixForRemap.mapPoints(pos)

                val x = pos[0].toInt()
                val y = pos[1].toInt()

                // A tap inside a direction-button rectangle starts navigation to the pinned entity
                // node and skips the nearest-node lookup; if no node is pinned, the !! throws and
                // the catch hides the progress bar.
                if (fragment.mapRectDirectionButton != null) {
                    for (key in fragment.mapRectDirectionButton!!.keys) {
                        val rect = fragment.mapRectDirectionButton!![key]
                        if (rect!!.contains(x, y)) {
                            fragment.pb?.visibility = View.VISIBLE
                            val handler = Handler()
                            //let progress bar show for 300 ms
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    fragment.pb?.visibility = View.GONE
                                }
                            }, 300)
                            // jump to Direction activity
                            val endNode = fragment.entityNodePinnedOnMap!!
                            fragment.startNaviFromAndToActivity(endNode)
                            return false
                        }
                    }
                }

                // The progress bar is hidden here only when no node is near the tap or an
                // exception is thrown.
                fragment.pb?.visibility = View.VISIBLE
                val nearestEntityNode = fragment.getNearestEntityNodeFromXY(x, y)

                if (nearestEntityNode != null) {
                    fragment.touchDownAtEntityPos(nearestEntityNode)
                } else {
                    fragment.pb?.visibility = View.GONE
                }
            } catch (e: Exception) {
                fragment.pb?.visibility = View.GONE
                Utility.Error("FloorplanFragment", "OnTouch Error")
                e.printStackTrace()
            }
            // Runs only after a release within tolerance; a drag returns before reaching it.
            fragment.downX = -1f
            fragment.downY = -1f
        }
        return false
    }
}
