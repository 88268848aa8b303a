/*
 * Draws an image with circular hot-spot icons over it and sends each touch-down either to the
 * nearest visible spot or to the background. The image setter records the first image's intrinsic
 * size. Drawing and touch handling both scale between that size and the view's actual size, so
 * spot positions stay in image pixels. A spot is drawn and can be tapped only when it is not
 * DELETED and its favorite or device lookup yields an icon text id. The listeners are suspend
 * functions that are run through uiTryTo from ErrorHandler.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.Paint.Style
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DefaultLevel
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.helpers.ZWaveDialogs
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.HotSpot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class RoomView : View, ErrorHandler {

    override var errorLevel: ErrorLevel = DefaultLevel()
    override var localScope: CoroutineScope? = MainScope()
    /**
     * Only the first non-null drawable sets width and height. Later images keep that size, so spot
     * coordinates stay relative to the first image.
     */
    var image: Drawable? = null
        set(b) {
            field = b;
            if (width == null && b != null) {
                width = b.intrinsicWidth
                height = b.intrinsicHeight
            }
            invalidate()
        }
    private var spotClickListener: (suspend (spot: HotSpot)->Unit)? = null
    private var backgroundClickListener: (suspend (x: Int, y: Int)->Unit)? = null
    /**
     * This is the intrinsic image size, and it stays null until an image is set. drawSpots and
     * onMotion assert it is non-null, and both run only while an image is present.
     */
    private var width: Int? = null
    private var height: Int? = null
    /**
     * This is the circle radius in view pixels, not image pixels. onMotion uses the same value as
     * the tap radius.
     */
    private val SPOT_SIZE = 75
    private val paint: Paint = Paint()
    internal lateinit var font: Typeface
    internal var spots: MutableList<HotSpot> = mutableListOf()
    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attr: AttributeSet) : super(context, attr) { init(context) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) { init(context) }

    fun setSpotClickListener(spotClickListener: suspend (spot: HotSpot)->Unit) { this.spotClickListener = spotClickListener }
    fun setBackgroundClickListener(backgroundClickListener: suspend (x: Int, y: Int)->Unit) { this.backgroundClickListener = backgroundClickListener }

    private fun init(c: Context) {
        // The default typeface is used if the icon font cannot be loaded.
        font = ResourcesCompat.getFont(c,  R.font.dmpicons) ?: Typeface.DEFAULT
        setOnTouchListener { _, event -> onMotion(event) }
    }

    fun setSpots(s: MutableList<HotSpot>) {
        this.spots = s
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        image?.let {
            // The image is stretched over the whole canvas regardless of aspect ratio, so the x
            // and y scale factors can differ.
            it.setBounds(0,0, canvas.width, canvas.height)
            it.draw(canvas)
            drawSpots(canvas)
        }
    }

    private fun drawSpots(canvas: Canvas) {
        // For example, a 1000-pixel-wide image on a 500-pixel canvas gives an xFactor of 0.5, so a
        // spot at x=400 is drawn at 200.
        val xFactor = canvas.width.toFloat() / width!!
        val yFactor = canvas.height.toFloat() / height!!
        spots.forEach {
            if (it.state == HotSpot.STATE.DELETED) return@forEach
            val textId = getTextId(it)
            if (textId == -1) return@forEach
            val x = (it.x * xFactor).toInt()
            val y = (it.y * yFactor).toInt()
            paint.color = Colors[R.color.hotspot_background]
            paint.style = Style.FILL
            // The circle is filled first, then outlined with a 5-pixel stroke in the text color.
            canvas.drawCircle(x.toFloat(), y.toFloat(), SPOT_SIZE.toFloat(), paint)
            paint.color = Colors[R.color.hotspot_text]
            paint.style = Style.STROKE
            paint.strokeWidth = 5.0f
            canvas.drawCircle(x.toFloat(), y.toFloat(), SPOT_SIZE.toFloat(), paint)
            paint.typeface = font
            paint.textAlign = Align.CENTER
            paint.strokeWidth = 0.0f
            // This gives a text size of 105, and the baseline is placed 45 pixels below the centre
            // so the glyph sits roughly in the middle of the circle.
            paint.textSize = (SPOT_SIZE * 1.4).toInt().toFloat()
            canvas.drawText(VirtualKeypadApplication.instance.getText(textId).toString(),
                x.toFloat(), (y + (SPOT_SIZE * 0.6).toInt()).toFloat(), paint)
        }
    }

    /**
     * Returns -1 when the referenced favorite or device cannot be found. Any type other than
     * "FAVORITE" is looked up as a device.
     */
    private fun getTextId(spot: HotSpot): Int {
        return if (spot.type == "FAVORITE") {
            val f = FavoriteManager.findByNumber(spot.itemNumber) ?: return -1
            ViewHelper.getFavoriteIcon(f.appIcon)
        } else {
            val d = ZWaveDeviceManager.getByNumber(spot.itemNumber)  ?: return -1
            ZWaveDialogs.getDeviceIcon(d)
        }
    }

    private fun onMotion(event: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed while no image is shown.
        if (image == null) return false
        // Scale between the view size and the image's intrinsic size
        val xFactor = getWidth().toFloat() / this.width!!.toFloat()
        val yFactor = getHeight().toFloat() / this.height!!.toFloat()
        // The touch is converted to image coordinates. For example, with an xFactor of 0.5, a
        // touch at view x=100 becomes x=200.
        val x = (event.x / xFactor.toFloat()).toInt()
        val y = (event.y / yFactor.toFloat()).toInt()
        if (event.action == MotionEvent.ACTION_DOWN) {
            var minDistance = Int.MAX_VALUE
            var minimumSpot: HotSpot? = null
            for (spot in this.spots) {
                // Spots that are not drawn cannot be tapped.
                if (spot.state == HotSpot.STATE.DELETED || getTextId(spot) == -1) continue
                // The distance is scaled back to view pixels so it can be compared directly with
                // SPOT_SIZE, which is a view-pixel radius.
                val hypot = Math.hypot(((x - spot.x) * xFactor).toDouble(), ((y - spot.y) * yFactor).toDouble()).toInt()
                if (hypot < minDistance) {
                    minimumSpot = spot;
                    minDistance = hypot;
                }
            }
            // minimumSpot cannot be null here, because minDistance stays at Int.MAX_VALUE when no
            // spot qualifies. If no spot listener is set, a tap on a spot goes to the background
            // listener instead.
            if (minDistance <= SPOT_SIZE && spotClickListener != null) {
                uiTryTo { spotClickListener!!.invoke(minimumSpot as HotSpot) }
                return true
            }
            // The background listener receives image coordinates. Events other than ACTION_DOWN
            // are still consumed by the final return.
            if (backgroundClickListener != null) uiTryTo { backgroundClickListener!!.invoke(x, y) }
        }
        return true
    }

}
