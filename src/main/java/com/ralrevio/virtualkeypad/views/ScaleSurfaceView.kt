/*
 * Turns touch gestures on a SurfaceView into pan and zoom updates for a listener. Every touch goes
 * to both a GestureDetector and a ScaleGestureDetector that share one PanZoomController. The
 * controller keeps the zoom factor within 1 to 5, scrolls the view on drags and animates a zoom on
 * double tap. After each change it reports the view's drawing rect with the current factor.
 */
package com.ralrevio.virtualkeypad.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView

class ScaleSurfaceView : SurfaceView {
    constructor(context: Context) : super(context, null) {
        // Turns off quick scale, the double-tap-and-drag zoom, so zoom comes only from pinches and
        // onDoubleTap.
        mScaleDetector?.isQuickScaleEnabled = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        mScaleDetector?.isQuickScaleEnabled = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        mScaleDetector?.isQuickScaleEnabled = false
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        mScaleDetector?.isQuickScaleEnabled = false
    }

    class PanZoomController(val surfaceView: SurfaceView): GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener{
        interface PanZoomListener{
            fun onPanZoom(originalRect: Rect, scaleFactor: Float)
        }
        val MIN_ZOOM = 1f
        val MAX_ZOOM = 5f

        // Current zoom level
        private  var mScaleFactor = 1f
        // Content rect to pass back to the host
        private var originalRect = Rect()
        var listener: PanZoomListener?=null

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            // A null detector multiplies by 1 and leaves the factor unchanged. Example: a factor
            // of 4 with a detector scale of 1.5 gives 6, which is clamped back to 5.
            mScaleFactor *= detector?.scaleFactor ?: MIN_ZOOM

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM))

            surfaceView.getDrawingRect(originalRect)
            listener?.onPanZoom(originalRect, mScaleFactor)
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean  = true

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            surfaceView.getDrawingRect(originalRect)
            var xPos = 0
            var yPos = 0
            // Pans only while the shifted rect still spans 0. Example: with left 0 and right 1080,
            // a distanceX of 20 gives left -20, so it pans; a distanceX of -20 gives left 20, so
            // it does not.
            if (originalRect.left - distanceX <= 0 && originalRect.right - distanceX > 0) {
                xPos = distanceX.toInt()
                originalRect.left -= xPos
                originalRect.right -= xPos
            }
            if (originalRect.top - distanceY <= 0 && originalRect.bottom - distanceY > 0) {
                yPos = distanceY.toInt()
                originalRect.top -= yPos
                originalRect.bottom -= yPos
            }

            // Distances are truncated to whole pixels, so drags of under 1 pixel move nothing.
            surfaceView.scrollBy(-xPos, -yPos)
            listener?.onPanZoom(originalRect, mScaleFactor)
            return true
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            surfaceView.performClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            // Steps by half of MAX_ZOOM and then clamps. Example: 1 goes to 3.5, 3.5 goes to 1,
            // and 4 goes to 1.5.
            val targetscale = if(mScaleFactor<MAX_ZOOM / 2f) mScaleFactor + MAX_ZOOM / 2 else mScaleFactor - MAX_ZOOM/2
            val constrainedScale = Math.max(MIN_ZOOM, Math.min(targetscale, MAX_ZOOM))
            ValueAnimator.ofFloat(mScaleFactor, constrainedScale).apply {
                duration = 600
                // Each frame overwrites the factor, so a pinch made during the 600 ms run is
                // replaced on the next frame.
                addUpdateListener {
                    mScaleFactor = it.animatedValue as Float
                    surfaceView.getDrawingRect(originalRect)
                    listener?.onPanZoom(originalRect, mScaleFactor)
                }
            }.start()
            return true
        }
    }
    var panZoomController = PanZoomController(this)
    // Scale gestures are handled by the pan/zoom controller
    private var mScaleDetector = ScaleGestureDetector(context, panZoomController)


    private var mGestureDetector = GestureDetector(context, panZoomController)

    /**
     * Always consumes the event so the view keeps receiving the rest of the gesture.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Let both detectors inspect all events.
        mGestureDetector.onTouchEvent(ev)
        mScaleDetector.onTouchEvent(ev)
        return true
    }

}
