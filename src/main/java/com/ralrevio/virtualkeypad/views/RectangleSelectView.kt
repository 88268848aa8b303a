/*
 * Shows editable, colored rectangles keyed by T in a fixed square coordinate space with y pointing
 * up, and lets the first touch pointer select, move or resize one of them. Touch events go through
 * onMotion, which converts them into rectangle space and hands them to select(x, y) on touch down
 * and to drag on move. select(x, y) picks the rectangle and decides whether the gesture grabs an
 * edge or the whole shape, and drag uses that mode with the shared x0/y0 anchor. onDraw maps every
 * stored Rect back to view pixels, and the listener is told which key is selected.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 *
 * Rectangles live in a SIZE x SIZE space whose origin is the bottom left corner of the view.
 *
 */
open class RectangleSelectView<T> : View {

    constructor(context: Context): super(context)
    constructor(context: Context, attr: AttributeSet): super(context, attr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)


    companion object {

        // Shared by every instance. drawnDimensions and onMotion divide or multiply by it to
        // convert between view pixels and rectangle space.
        var SIZE = 1000
            private set

    }


    /**
     * Plain RGB values with a zero alpha byte. onDraw sets the alpha separately for each
     * rectangle.
     */
    var colors = intArrayOf(0xFF0000, 0x00FF00, 0xFFFF00, 0xFF7F00)

    var listener: ((T?)->Unit)? = null

    /**
     * Stores the caller's Rect objects themselves, so drag and clamp change the same Rect instance
     * that was passed to add.
     */
    var rects: MutableMap<T, Rect> = HashMap()
    var rectColors: MutableMap<T, Int> = HashMap()

    /**
     * Holds one of the values in rects, and is compared to them by reference with ===. After a
     * sort, its top field holds the smaller y, which is the edge nearer the bottom of the view.
     */
    internal var selected: Rect? = null
    var widthRatio: Float = 0f
    var heightRatio: Float = 0f

    private val paint = Paint()
    private val selectedPaint = Paint()
    /**
     * The last position of pointer 0 in rectangle space, or -1 when no gesture is in progress.
     * Each move event takes its delta from this anchor.
     */
    internal var x0 = -1
    internal var y0 = -1

    init {
        setOnTouchListener { v, event ->
            onMotion(event)
        }
        paint.color = 64 shl 24 or (255 shl 16) or (128 shl 8)
        selectedPaint.color = 64 shl 24 or (64 shl 16) or (64 shl 8) or 255

    }



    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Recomputed on every draw, so drawnDimensions gives a zero-sized result until the first
        // onDraw has run.
        widthRatio = canvas.width.toFloat() / SIZE
        heightRatio = canvas.height.toFloat() / SIZE

        rects.forEach { (key, value) ->
            if(value != null) {
                paint.color = rectColors[key]!!
                paint.alpha = if (value === selected) 153 else 76
                // Copying into the scratch Rect lets the shape be drawn sorted, even while a drag
                // has its edges inverted, without changing the stored Rect.
                r.set(value)
                r.sort()
                canvas.drawRect(drawnDimensions(r), paint)
            }
        }
    }

    private fun onMotion(event: MotionEvent): Boolean {
        val widthScale = width.toFloat() / SIZE
        val heightScale = height.toFloat() / SIZE
        // y grows upwards in rectangle space
        val x = (event.getX(event.actionIndex) / widthScale).toInt()
        // Example: in a view 2000 pixels high, heightScale is 2. A touch at pixel y 500 maps to
        // 250, so y is 1000 - 250 = 750.
        val y = SIZE - (event.getY(event.actionIndex) / heightScale).toInt()
        when(event.actionMasked){
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Only the first pointer starts a selection. Later fingers are ignored.
                if(event.actionIndex != 0){
                    return true
                }
                select(x, y)
                x0 = x
                y0 = y
            }
            MotionEvent.ACTION_MOVE -> {
                if (selected == null){
                    return true
                }

                val lastIdx: Int = event.pointerCount - 1

                (0..lastIdx).forEach {
                    val index = event.getPointerId(it)
                    // The delta from the previous anchor is computed before the anchor moves. The
                    // loop only applies it for the pointer whose id is 0.
                    val dx = x - x0
                    val dy = y - y0
                    if(index == 0) {
                        val x: Int
                        val y: Int
                        try {
                            x = (event.getX(index) / widthScale).toInt()
                            y = SIZE - (event.getY(index) / heightScale).toInt()
                        } catch (e: IllegalArgumentException) {
                            return@forEach
                        }
                        x0 = x
                        y0 = y
                        drag(dx, dy)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if(event.actionIndex == 0) {
                    x0 = -1
                    y0 = -1

                    selected?.let{
                        // Rect.sort swaps coordinates so that left <= right and top <= bottom
                        // after a drag has crossed edges.
                        selected!!.sort()
                    }


                }
            }
        }
        return true
    }

    fun drawnDimensions(r: Rect): Rect {
        // Flips y back to screen orientation, where the larger y in rectangle space is drawn
        // higher. Example: SIZE is 1000 and heightRatio is 0.5, so r.bottom 800 becomes pixel top
        // 100.
        return Rect((r.left * widthRatio).toInt(), ((SIZE - r.bottom) * heightRatio).toInt(), (r.right * widthRatio).toInt(), ((SIZE - r.top) * heightRatio).toInt())
    }

    fun select(t: T?) {
        selected = rects[t]
        verticalDrag = VerticalDrag.NONE
        horizontalDrag = HorizontalDrag.NONE
        // A listener must be set. A null t clears the selection and reaches it as null.
        listener!!.invoke(t)
        invalidate()
    }

    private fun select(x: Int, y: Int) {
        // The tap area is a 120-unit square, so a touch up to 60 units outside a rectangle still
        // hits it.
        val tap = Rect(x - 60, y - 60, x + 60, y + 60)
        val containing = rects.values.filter { Rect.intersects(it, tap) }

        // Sorting by area in ascending order makes a small rectangle win over a larger one that
        // overlaps it.
        val ordered = containing.sortedWith(Comparator { a, b -> a.width() * a.height() - b.width() * b.height() })
        if(ordered.isEmpty()){
            select(null)
        }else {
            selected = ordered[0]
            val leftDist = abs(selected!!.left - x)
            val rightDist = abs(selected!!.right - x)
            val topDist = abs(selected!!.top - y)
            val bottomDist = abs(selected!!.bottom - y)
            // Example: with left 100 and right 400, a tap at x 130 gives leftDist 30, which is
            // under 60 and less than 270, so the left edge is grabbed.
            if (leftDist < 60 && leftDist < rightDist) {
                horizontalDrag = HorizontalDrag.LEFT
            } else if (rightDist < 60) {
                horizontalDrag = HorizontalDrag.RIGHT
            } else {
                horizontalDrag = HorizontalDrag.NONE
            }

            if (topDist < 60 && topDist < bottomDist) {
                verticalDrag = VerticalDrag.TOP
            } else if (bottomDist < 60) {
                verticalDrag = VerticalDrag.BOTTOM
            } else {
                verticalDrag = VerticalDrag.NONE
            }

            // Notifies every key whose value is this same Rect instance.
            rects.keys.filter { rects[it] === selected }.forEach { listener!!.invoke(it) }
            invalidate()
        }
    }

    protected var verticalDrag = VerticalDrag.NONE

    protected var horizontalDrag = HorizontalDrag.NONE

    protected enum class VerticalDrag {
        TOP,
        BOTTOM,
        NONE
    }

    protected enum class HorizontalDrag {
        LEFT,
        RIGHT,
        NONE
    }

    protected open fun drag(dx: Int, dy: Int) {
        invalidate()
        // With no edge grabbed, the whole rectangle moves. Otherwise only the grabbed edges follow
        // the finger.
        if(verticalDrag == VerticalDrag.NONE && horizontalDrag == HorizontalDrag.NONE){
            selected!!.offset(dx, dy)
            clamp()
            return
        }

        dragVertical(dy, verticalDrag)
        dragHorizontal(dx, horizontalDrag)
        clamp()
    }

    protected fun dragVertical(dy: Int, direction: VerticalDrag){
        when(direction){
            VerticalDrag.TOP -> {
                selected!!.top = max(0, selected!!.top + dy)
                // Keeps the rectangle at least 100 units tall. Example: with bottom at 250, a top
                // dragged to 200 is pulled back to 150.
                if(selected!!.top > selected!!.bottom - 100){
                    selected!!.top = selected!!.bottom - 100
                }
            }
            VerticalDrag.BOTTOM -> {
                selected!!.bottom = min(SIZE, selected!!.bottom + dy)
                if(selected!!.top > selected!!.bottom - 100){
                    selected!!.bottom = selected!!.top + 100
                }
            }
            else -> {}
        }
    }

    protected fun dragHorizontal(dx: Int, direction: HorizontalDrag){
        when(direction){
            HorizontalDrag.LEFT -> {
                selected!!.left = max(0, selected!!.left + dx)
                if(selected!!.left > selected!!.right - 100){
                    selected!!.left = selected!!.right - 100
                }
            }
            HorizontalDrag.RIGHT -> {
                // Capped at SIZE. If the new width would drop below 100, the right edge is pushed
                // out to left + 100.
                selected!!.right = min(SIZE, selected!!.right + dx)
                if(selected!!.left > selected!!.right - 100){
                    selected!!.right = selected!!.left + 100
                }
            }
            else -> {}
        }
    }

    protected fun clamp() {
        if(selected!!.left < 0){
            // Shifting, rather than trimming, keeps the rectangle's size. The later trim only
            // applies when the rectangle is wider than SIZE. Example: left -20 and right 980 shift
            // to 0 and 1000.
            selected!!.offset(-selected!!.left, 0)
        }
        if (selected!!.right > SIZE){
            selected!!.offset(SIZE - selected!!.right, 0)
        }
        if(selected!!.left < 0){
            selected!!.left = 0
        }

        if(selected!!.top < 0){
            selected!!.offset(0, -selected!!.top)
        }
        if(selected!!.bottom > SIZE){
            selected!!.offset(0, SIZE - selected!!.bottom)
        }
        if(selected!!.top < 0) {
            selected!!.top = 0
        }
    }

    /**
     * A scratch Rect reused by onDraw, so drawing allocates no sorting copy.
     */
    private val r = Rect()

    fun add(t: T, rect: Rect) {
        // A key that is already present keeps its existing rectangle and color.
        if(rects.containsKey(t)) return
        rects[t] = rect
        // Takes the first color no other key uses. When all are used, a color from the list is reused.
        for (color in colors) {
            if (!rectColors.values.contains(color)) {
                rectColors[t] = color
                break
            }
        }
        if (!rectColors.containsKey(t)) {
            // Example: with four colors all in use, the fifth rectangle gets index 4 % 4 = 0,
            // which is the first color.
            rectColors[t] = colors[(rects.size - 1) % colors.size]
        }
    }

    fun remove(t: T) {
        // The selection is cleared by reference, and the listener is not called here.
        if(selected === rects[t]){
            selected = null
        }
        rects.remove(t)
        rectColors.remove(t)
        invalidate()
    }

}
