/*
 * A RelativeLayout that hosts one content view and lets the user pan it, pinch-zoom it and
 * double-tap to zoom it. Every touch is taken from the children and fed to a GestureDetector and a
 * ScaleGestureDetector, both driven by the nested PanZoomController. The controller keeps the zoom
 * level and displacement and clamps the displacement so the scaled child still covers the frame.
 * After each change it reports through its listener, and the frame applies the values to the child
 * as scale and negated translation. Taps on the frame are passed on as clicks to the child.
 */
package com.ralrevio.virtualkeypad.views

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import kotlin.math.max
import kotlin.math.min

class ScaleSurfaceFrame : RelativeLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    // gesture detectors
    private val panZoomController = PanZoomController(this)
    private val mScaleDetector = ScaleGestureDetector(context, panZoomController)
    private val mGestureDetector = GestureDetector(context, panZoomController)

    init {
        // Quick scale is off, so a double tap goes only to the animated zoom in onDoubleTap and
        // does not also start a drag-to-scale.
        mScaleDetector.isQuickScaleEnabled = false

        panZoomController.listener = object : PanZoomController.PanZoomListener {
            override fun onPanZoom(xDisplacement: Float, yDisplacement: Float, scaleFactor: Float) {
                // The child keeps its default pivot at its centre, so it scales around its centre;
                // that is why the controller measures points from the frame centre.
                getChildAt(0).scaleX = scaleFactor
                getChildAt(0).scaleY = scaleFactor

                // Displacement is negated, so a positive displacement moves the child left or up.
                getChildAt(0).translationX = -xDisplacement
                getChildAt(0).translationY = -yDisplacement
            }

        }

        setOnClickListener {
            getChildAt(0).performClick()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun addView(child: View?) {
        // Only one child is allowed because the listeners always work on getChildAt(0); each
        // addView overload throws once a child exists.
        if (childCount > 0) {
            throw IllegalStateException("ScaleSurfaceView can host only 1 direct child: content view")
        }
        super.addView(child)
    }

    override fun addView(child: View?, index: Int) {
        if (childCount > 0) {
            throw IllegalStateException("ScaleSurfaceView can host only 1 direct child: content view")
        }
        super.addView(child, index)
    }

    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (childCount > 0) {
            throw IllegalStateException("ScaleSurfaceView can host only 1 direct child: content view")
        }
        super.addView(child, params)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (childCount > 0) {
            throw IllegalStateException("ScaleSurfaceView can host only 1 direct child: content view")
        }
        super.addView(child, index, params)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch is intercepted, so children never get touches directly; a tap reaches the
        // child only through performClick.
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var handled = mGestureDetector.onTouchEvent(ev)
        // The scale detector is called before the || so it sees every event even when the gesture
        // detector has already handled it.
        handled = mScaleDetector.onTouchEvent(ev) || handled
        // Prevent parents scrollView from receiving this touch event
        parent.requestDisallowInterceptTouchEvent(true)
        return handled
    }

    class PanZoomController(val view: View) :
        GestureDetector.SimpleOnGestureListener(),
        ScaleGestureDetector.OnScaleGestureListener {

        interface PanZoomListener {
            fun onPanZoom(xDisplacement: Float, yDisplacement: Float, scaleFactor: Float)
        }

        /**
         * At MIN_ZOOM the allowed displacement is zero, so the content can be panned only after
         * zooming in.
         */
        private val MAX_ZOOM: Float = 5.0f
        private val MIN_ZOOM: Float = 1.0f

        private var mScaleFactor: Float = 1.0f
        /**
         * The displacement of the child centre in frame pixels, kept inside validateDisplacement's
         * bounds.
         */
        private var displacement = Coords(0f, 0f)
        /**
         * The pinch focus relative to the frame centre; zero outside a pinch.
         */
        private var scaleFocus = Coords(0f, 0f)

        /**
         * During a pinch this is displacement minus scaleFocus times scale, so adding the focus
         * back at a new scale keeps the focus point still.
         */
        private var rawDisplacement = Coords(0f, 0f)
        /**
         * The value of rawDisplacement at the start of the pinch; it shifts the window that
         * rawDisplacement is clamped to.
         */
        private var boundsOffset = Coords(0f, 0f)

        var listener: PanZoomListener? = null

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            // The scale builds up across events and is clamped; for example 4.0 times 1.5 gives
            // 6.0, which is cut to 5.0.
            mScaleFactor *= detector?.scaleFactor ?: 1f
            mScaleFactor = max(MIN_ZOOM, min(mScaleFactor, MAX_ZOOM))

            displacement = validateDisplacement(displacement).copy()
            // scroll(0, 0) rebuilds displacement from rawDisplacement and the new scale. For
            // example, with the focus 100 px right of centre at scale 1, raw is -100; at scale 2
            // the displacement becomes -100 + 200 = 100, which keeps the focus point under the
            // fingers.
            scroll(0f, 0f)
            listener?.onPanZoom(displacement.x, displacement.y, mScaleFactor)
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            scaleFocus = adjustCoords(
                Coords(detector?.focusX ?: 0f, detector?.focusY ?: 0f)
            )

            rawDisplacement = Coords(
                displacement.x - scaleFocus.x * mScaleFactor,
                displacement.y - scaleFocus.y * mScaleFactor
            )
            boundsOffset = rawDisplacement.copy()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            scaleFocus = Coords(0f, 0f)
            // After the reset, scroll adds distances straight onto the displacement, because the
            // focus and offset are zero.
            rawDisplacement = displacement.copy()
            boundsOffset = Coords(0f, 0f)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            // distanceX is the previous position minus the current one, so dragging left raises
            // the displacement and the child follows the finger.
            scroll(distanceX, distanceY)
            listener?.onPanZoom(displacement.x, displacement.y, mScaleFactor)
            return true
        }

        override fun onDown(e: MotionEvent?): Boolean {
            // Clamp at the start of each gesture in case the size or scale changed.
            displacement = validateDisplacement(displacement).copy()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            view.performClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            // Toggle: from exactly 1.0 zoom to 2.5 around the tapped point, otherwise go back to
            // 1.0 and centre.
            val targetZoom = if (mScaleFactor == MIN_ZOOM) {
                MAX_ZOOM / 2
            } else {
                MIN_ZOOM
            }

            val targetDisplacement = if (mScaleFactor == MIN_ZOOM) {
                // For example, a tap 200 px right of centre gives a target of 500. It is clamped
                // frame by frame, at most 0.75 times the width at 2.5x.
                adjustCoords(Coords(e?.x ?: 0f, e?.y ?: 0f)).let { Coords(it.x * targetZoom, it.y * targetZoom) }
            } else {
                Coords(0f, 0f)
            }

            val xAnimator = ValueAnimator.ofFloat(displacement.x, targetDisplacement.x)
            val yAnimator = ValueAnimator.ofFloat(displacement.y, targetDisplacement.y)
            val scaleAnimator = ValueAnimator.ofFloat(mScaleFactor, targetZoom)

            xAnimator.duration = 600
            yAnimator.duration = 600
            scaleAnimator.duration = 600

            xAnimator.addUpdateListener {
                displacement.x = it.animatedValue as Float
            }

            yAnimator.addUpdateListener {
                displacement.y = it.animatedValue as Float
            }

            // Only the scale animator publishes; each frame clamps the displacement set by the x
            // and y animators against the current scale.
            scaleAnimator.addUpdateListener {
                mScaleFactor = it.animatedValue as Float
                rawDisplacement = displacement.copy()
                displacement = validateDisplacement(displacement).copy()
                listener?.onPanZoom(displacement.x, displacement.y, mScaleFactor)
            }

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(xAnimator, yAnimator, scaleAnimator)
            animatorSet.start()


            return true
        }

        /**
         * Turns view coordinates into offsets from the frame centre.
         */
        private fun adjustCoords(coords: Coords): Coords {
            return Coords(
                coords.x - view.width / 2f,
                coords.y - view.height / 2f
            )
        }

        private fun validateDisplacement(
            displacement: Coords,
            referencePoint: Coords = Coords(0f, 0f)
        ): Coords {
            // Half the overflow of the scaled content; for a width of 1000 at scale 3 this is
            // (3000 - 1000) / 2 = 1000, so x stays within -1000 to 1000 around referencePoint.
            val maxDisplacement = Coords(
                x = (view.width * mScaleFactor - view.width) / 2.0f,
                y = (view.height * mScaleFactor - view.height) / 2.0f
            )

            val safeDisplacement = Coords(
                x = max(
                    -maxDisplacement.x + referencePoint.x,
                    min(displacement.x, maxDisplacement.x + referencePoint.x)
                ),
                y = max(
                    -maxDisplacement.y + referencePoint.y,
                    min(displacement.y, maxDisplacement.y + referencePoint.y)
                )
            )

            return safeDisplacement
        }

        private fun scroll(distanceX: Float, distanceY: Float) {
            rawDisplacement.x += distanceX
            rawDisplacement.y += distanceY
            // The raw value is clamped around the pinch-start offset, and then the combined
            // displacement is clamped again around zero.
            rawDisplacement = validateDisplacement(rawDisplacement, boundsOffset).copy()

            val scaledScaleFocus = Coords(scaleFocus.x * mScaleFactor, scaleFocus.y * mScaleFactor)
            displacement = Coords(
                rawDisplacement.x + scaledScaleFocus.x,
                rawDisplacement.y + scaledScaleFocus.y
            )
            displacement = validateDisplacement(displacement).copy()
        }

        /**
         * The fields are mutable and the animators write into them in place, so stored values are
         * copied to keep different fields from sharing one object.
         */
        private data class Coords(var x: Float, var y: Float)

    }
}
