package com.TelmeZo.app

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch listener for rows that reports horizontal flings as onSwipeLeft() and onSwipeRight().
 * It takes no context: the gesture detector is made from the touched view's context on the first
 * touch. Every event goes through onTouch(event), which subclasses may override and pass on to
 * super.
 */
open class OnSwipeTouchListener : View.OnTouchListener {

    private var gestureDetector: GestureDetector? = null

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (gestureDetector == null) {
            gestureDetector = GestureDetector(v.context, GestureListener())
        }
        return onTouch(event)
    }

    // Returns true while the detector follows the gesture, so the rest of it keeps arriving here.
    open fun onTouch(event: MotionEvent): Boolean {
        return gestureDetector?.onTouchEvent(event) ?: false
    }

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        // Taking the down event is what lets the detector see the fling that follows.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        // A fling counts as a swipe when it is mostly horizontal and long and fast enough.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            if (abs(diffX) > abs(diffY) && abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
                return true
            }
            return false
        }
    }

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
