/*
 * Shows a flat array of "1"/"0" strings as a grid of rectangular cells that the user toggles by
 * tapping. drawGrid takes the array and its column and row counts, builds one DisplayCell per
 * block with a pixel rect taken from the current view size, and links each cell to the array
 * indices it covers. Setting a cell's value writes "1" or "0" back into those indices, so taps,
 * clearAll and selectAll all change the array that was passed in. onDraw paints nothing until
 * drawGrid has set non-zero counts.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors

class MatrixGridControlView : View {
    var numCol = 0
    var numRow = 0
    var spanCol = 0
    var spanRow = 0
    /**
     * Holds the very array given to drawGrid, not a copy, so cell writes reach the caller's array.
     */
    var matrixSource: Array<String> = arrayOf()

    /**
     * Keyed by (column, row) of the block in the displayed grid; only blocks that fit inside
     * numCol by numRow get an entry.
     */
    var displayedCells: MutableMap<Pair<Int, Int>, DisplayCell> = mutableMapOf()
    var dispCol: Int = 8
    var dispRow: Int = 5

    /**
     * Each constructor installs this same touch listener.
     */
    constructor(context: Context) : super(context) {
        this.setOnTouchListener { v, event ->
            Log.i("FOO", "${event.actionMasked} $event")
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // Only the first pointer toggles a cell; later fingers are ignored.
                    if (event.actionIndex == 0) {
                        // This rect has zero size, so Rect.intersects matches a cell only when the
                        // point lies strictly inside it; a touch exactly on a border line hits no
                        // cell.
                        val tapRect = Rect(event.x.toInt(), event.y.toInt(), event.x.toInt(), event.y.toInt())
                        val tapped = displayedCells.values.find { Rect.intersects(it.rect, tapRect) }
                        if (tapped != null) {
                            // The value setter writes the new state into matrixSource before the
                            // redraw.
                            tapped.value = !tapped.value
                            invalidate()
                        }
                    }
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    if (event.actionIndex == 0) {
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (event.actionIndex == 0) {
                    }
                }
            }
            // Returning true consumes every event, so the view keeps receiving the rest of each
            // gesture.
            true
        }
    }

    /**
     * Same touch handling as the one-argument constructor.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        this.setOnTouchListener { v, event ->
            Log.i("FOO", "${event.actionMasked} $event")
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (event.actionIndex == 0) {
                        val tapRect = Rect(event.x.toInt(), event.y.toInt(), event.x.toInt(), event.y.toInt())
                        val tapped = displayedCells.values.find { Rect.intersects(it.rect, tapRect) }
                        if (tapped != null) {
                            tapped.value = !tapped.value
                            invalidate()
                        }
                    }
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    if (event.actionIndex == 0) {
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (event.actionIndex == 0) {
                    }
                }
            }
            true
        }
    }

    /**
     * Same touch handling as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.setOnTouchListener { v, event ->
            Log.i("FOO", "${event.actionMasked} $event")
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (event.actionIndex == 0) {
                        val tapRect = Rect(event.x.toInt(), event.y.toInt(), event.x.toInt(), event.y.toInt())
                        val tapped = displayedCells.values.find { Rect.intersects(it.rect, tapRect) }
                        if (tapped != null) {
                            tapped.value = !tapped.value
                            invalidate()
                        }
                    }
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    if (event.actionIndex == 0) {
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (event.actionIndex == 0) {
                    }
                }
            }
            true
        }
    }

    /**
     * Must run after layout, because the cell rects come from width and height. Before the view is
     * laid out those are 0, which gives empty rects that no tap can hit.
     */
    fun drawGrid(
        matrix: Array<String>,
        cols: Int,
        rows: Int) {

        matrixSource = matrix
        numCol = cols
        numRow = rows
        dispCol = cols
        dispRow = rows
        spanCol = Math.round(cols.toFloat() / cols)
        spanRow = Math.round(numRow.toFloat() / dispRow)

        // Pixel size of one matrix column and row; for example, width 800 with 8 columns gives 100
        // pixels per column, and the rects later truncate to whole pixels.
        val perColWidth = width.toFloat() / numCol
        val perRowHeight = height.toFloat() / numRow

        displayedCells.clear()
        for (y in 0 until dispRow) {
            for (x in 0 until dispCol) {
                // Cells are rebuilt on every call, so a later call with a different
                // size or layout recomputes their spans and rects.
                if (!displayedCells.containsKey(Pair(x, y))) {
                    // Create a new block
                    val newBlock = DisplayCell(x, y)
                    // Determine if we can fit a full block here or not
                    if (((x * spanCol) + spanCol <= numCol) && ((y * spanRow) + spanRow <= numRow)) {
                        // We can fit full block here
                        if ((x * spanCol) + spanCol > (numCol - spanCol)) {
                            // Remaining Columns will be < spanCol
                            newBlock.spanCol = spanCol + (numCol % spanCol)
                        } else {
                            // Full X Span
                            newBlock.spanCol = spanCol
                        }
                        // The last block that fits takes the leftover rows. With numRow 5 and
                        // spanRow 2, block y=1 ends at row 4, which is more than 3, so it spans 2
                        // + 5 % 2 = 3 rows.
                        if ((y * spanRow) + spanRow > (numRow - spanRow)) {
                            // Remaining Rows will be < spanRow
                            newBlock.spanRow = spanRow + (numRow % spanRow)
                        } else {
                            // Full Y Span
                            newBlock.spanRow = spanRow
                        }
                        displayedCells[Pair(x, y)] = newBlock

                        // Position uses the block index times the uniform span, while width and
                        // height use the block's own span, so an enlarged last block stretches to
                        // the edge. In the example above, y=1 starts at 2 rows and is 3 rows tall,
                        // ending at 5.
                        val pixelX = (x * spanCol * perColWidth).toInt()
                        val pixelY = (y * spanRow * perRowHeight).toInt()
                        val pixelWidth = (newBlock.spanCol * perColWidth).toInt()
                        val pixelHeight = (newBlock.spanRow * perRowHeight).toInt()

                        newBlock.rect = Rect(pixelX, pixelY, pixelX + pixelWidth, pixelY + pixelHeight)
                    }
                }
            }
        }

        // This second pass runs once every cell exists and links each cell to the matrix entries
        // it covers.
        displayedCells.values.forEach {
            val thisCell = it
            for (y in 0 until thisCell.spanRow) {
                for (x in 0 until thisCell.spanCol) {
                    try {
                        // Index into the flat matrix: column offset plus matrix row times numCol
                        val indexToUpdate = (thisCell.x * spanCol) + (((thisCell.y * spanRow) + y) * numCol) + x
                        thisCell.value = matrixSource[indexToUpdate] == "1"
                        thisCell.indices.add(indexToUpdate)
                    }
                    catch (e: Exception) {
                        // An index past the end of a matrix shorter than cols * rows throws before
                        // it is added, so that entry is logged and left out of the cell.
                        Log.e("FOO", "${thisCell.x}, ${thisCell.y} ${e.message}", e)
                    }
                }
            }
        }


        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Guards against drawing before drawGrid has been called.
        if (numCol != 0 && numRow != 0) {
            displayedCells.values.forEach {
                it.draw(canvas)
            }
        }
    }

    /**
     * It is an inner class so it can reach the outer view's matrixSource.
     */
    inner class DisplayCell(val x: Int, val y: Int) {
        val indices = mutableListOf<Int>()
        private var innerBorderRect = Rect()
        private var borderRect = Rect()

        var spanCol = 0
        var spanRow = 0
        /**
         * Assigning the value writes it into every index in indices; a cell with no indices only
         * stores the flag.
         */
        var value: Boolean = false
            set(value) {
                field = value
                for (i in indices) {
                    try {
                        matrixSource[i] = if (field) "1" else "0"
                    }
                    catch (e: Exception) {
                        Log.e("FOO", "ERROR: + ${e.message}")
                    }
                }
            }

        var rect: Rect = Rect()
            set(value) {
                field = value
                // The inner border is inset by one pixel on each side so the black and white
                // outlines sit side by side.
                innerBorderRect = Rect(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1)
                borderRect = Rect(rect.left, rect.top, rect.right, rect.bottom)
            }

        private val fillPaint = Paint()
        private val innerBorderPaint = Paint()
        private val borderPaint = Paint()

        init {
            innerBorderPaint.style = Paint.Style.STROKE
            innerBorderPaint.color = Colors.get(R.color.black)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.color = Colors.get(R.color.white)
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Colors.get(R.color.transparent_highlight_color)
        }

        fun draw(canvas: Canvas) {
            canvas.drawRect(innerBorderRect, innerBorderPaint)
            canvas.drawRect(borderRect, borderPaint)
            // The fill is drawn last, over both outlines, and only for cells that are on.
            if (value) canvas.drawRect(rect, fillPaint)
        }
    }

    /**
     * Each assignment goes through the value setter, so every covered matrix entry becomes "0".
     */
    fun clearAll() {
        displayedCells.values.forEach {
            it.value = false
        }
        invalidate()
    }

    /**
     * Every covered entry becomes "1"; entries not covered by any cell keep their value.
     */
    fun selectAll() {
        displayedCells.values.forEach {
            it.value = true
        }
        invalidate()
    }
}
