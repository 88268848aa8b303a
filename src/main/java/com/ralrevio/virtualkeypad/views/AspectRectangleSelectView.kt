/*
 * Lets the user drag a selection rectangle while its sides keep the width-to-height ratio in
 * aspectRatio. Each drag step either moves the whole rectangle, or moves the grabbed edge plus one
 * adjacent edge scaled by the ratio. Edges move only after the valid checks pass for both of them;
 * otherwise the step is dropped. The verticalDrag, horizontalDrag and selected state come from the
 * base view.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.util.AttributeSet

class AspectRectangleSelectView<T> : RectangleSelectView<T> {


    /**
     * Width over height, 4:3 by default; vertical moves are multiplied by it and horizontal moves
     * divided by it.
     */
    var aspectRatio  = 4F/3F

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun drag(dx: Int, dy: Int) {
        invalidate()

        // With no edge grabbed the whole rectangle is offset, and selected must be non-null or the
        // !! throws. A grabbed vertical edge wins over a horizontal one.
        if (verticalDrag === RectangleSelectView.VerticalDrag.NONE && horizontalDrag === RectangleSelectView.HorizontalDrag.NONE) {
            selected!!.offset(dx, dy)
        } else if (verticalDrag !== RectangleSelectView.VerticalDrag.NONE) {
            // Keep the aspect ratio by moving the matching horizontal edge as well
            val secondary = (dy * aspectRatio).toInt()
            // Example: dy = 30 at the default 4:3 ratio gives secondary = 40, so dragging the top
            // edge down by 30 also moves the left edge right by 40.
            if (verticalDrag === RectangleSelectView.VerticalDrag.TOP) {
                // If either edge would cross its bound the method returns before any edge moves,
                // so invalidate has run but clamp has not.
                if (!validTop(selected!!.top, dy))
                    return
                if (!validLeft(selected!!.left, secondary))
                    return
                dragHorizontal(secondary, RectangleSelectView.HorizontalDrag.LEFT)
            } else if (verticalDrag === RectangleSelectView.VerticalDrag.BOTTOM) {
                if (!validBottom(selected!!.bottom, dy))
                    return
                if (!validRight(selected!!.right, secondary))
                    return
                dragHorizontal(secondary, RectangleSelectView.HorizontalDrag.RIGHT)
            }
            dragVertical(dy, verticalDrag)
        } else if (horizontalDrag !== RectangleSelectView.HorizontalDrag.NONE) {
            // Keep the aspect ratio by moving the matching vertical edge as well
            val secondary = (dx / aspectRatio).toInt()
            // Reached only when verticalDrag is NONE. Example: dx = 40 at 4:3 gives secondary =
            // 30, so the right and bottom edges move together.
            if (horizontalDrag === RectangleSelectView.HorizontalDrag.RIGHT) {
                if (!validRight(selected!!.right, dx))
                    return
                if (!validBottom(selected!!.bottom, secondary))
                    return
                dragVertical(secondary, RectangleSelectView.VerticalDrag.BOTTOM)
            } else if (horizontalDrag === RectangleSelectView.HorizontalDrag.LEFT) {
                if (!validLeft(selected!!.left, dx))
                    return
                if (!validTop(selected!!.top, secondary))
                    return
                dragVertical(secondary, RectangleSelectView.VerticalDrag.TOP)
            }
            dragHorizontal(dx, horizontalDrag)
        }
        clamp()
    }

    /**
     * True while b + dy stays less than the smaller of RectangleSelectView.SIZE and the view
     * height.
     */
    fun validBottom(b: Int, dy: Int): Boolean {
        return b + dy < Math.min(RectangleSelectView.SIZE, height)
    }

    fun validRight(r: Int, dx: Int): Boolean {
        return r + dx < Math.min(width, width)
    }

    /**
     * The left and top checks require the moved edge to stay strictly greater than 0, so an edge
     * cannot land on the view's first pixel.
     */
    fun validLeft(l: Int, dx: Int): Boolean {
        return l + dx > 0
    }

    fun validTop(t: Int, dy: Int): Boolean {
        return t + dy > 0
    }
}
