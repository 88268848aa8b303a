/*
 * Draws a line chart with axis bars, labelled vertical grid lines for each x tick, labelled
 * horizontal grid lines for each y tick, and a polyline through the points. Callers set minX,
 * maxX, xTicks and points directly, while setYRange works out maxY and yTicks from a maximum
 * value. getX and getY scale data values into the area left after the label column, label row and
 * padding. onDraw paints ticks first, then the data line, then the axis bars on top.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.NumberHelper
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.concurrent.ConcurrentSkipListMap

class PlotView : View {
    internal var barPaint: Paint
    internal var linePaint: Paint
    internal var tickPaint: Paint

    internal var yLabelPaint: Paint
    internal var xLabelPaint: Paint

    var minX: Long = 0
    var minY: Long = 0
    var maxX: Long = 0
    var maxY: Long = 0

    var xTicks: Map<Long, String> = HashMap()
    var yTicks: Map<Long, String> = HashMap()

    internal var labelWidth = 80
    internal var labelHeight = 50

    internal var topPadding = 10
    internal var rightPadding = 10

    /**
     * drawLines joins consecutive entries in the set's iteration order, so the line only runs left
     * to right if the set iterates in ascending x.
     */
    var points: Set<Map.Entry<Long, Long>>? = null
        set(value) {
            field = value
        }

    /**
     * Both constructors set up the paints the same way, so a change to one must be made in the
     * other too.
     */
    constructor(context: Context) : super(context) {
        barPaint = Paint()
        barPaint.color = Colors.get(R.color.black_text)
        barPaint.strokeWidth = 3f

        linePaint = Paint()
        linePaint.color = Colors.get(R.color.accent_text)
        linePaint.strokeWidth = 3f

        tickPaint = Paint()
        tickPaint.color = resources.getColor(R.color.inverted_control_background)
        tickPaint.strokeWidth = 1f

        yLabelPaint = Paint()
        yLabelPaint.textAlign = Paint.Align.RIGHT
        yLabelPaint.color = resources.getColor(R.color.grid_label)
        yLabelPaint.textSize = 30f

        xLabelPaint = Paint()
        xLabelPaint.textAlign = Paint.Align.RIGHT
        xLabelPaint.color = resources.getColor(R.color.grid_label)
        xLabelPaint.textSize = 30f
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        barPaint = Paint()
        barPaint.color = Colors.get(R.color.black_text)
        barPaint.strokeWidth = 3f

        linePaint = Paint()
        linePaint.color = Colors.get(R.color.accent_text)
        linePaint.strokeWidth = 3f

        tickPaint = Paint()
        tickPaint.color = resources.getColor(R.color.inverted_control_background)
        tickPaint.strokeWidth = 1f

        yLabelPaint = Paint()
        yLabelPaint.textAlign = Paint.Align.RIGHT
        yLabelPaint.color = resources.getColor(R.color.grid_label)
        yLabelPaint.textSize = 30f

        xLabelPaint = Paint()
        xLabelPaint.textAlign = Paint.Align.RIGHT
        xLabelPaint.color = resources.getColor(R.color.grid_label)
        xLabelPaint.textSize = 30f
    }

    override fun onDraw(c: Canvas) {
        // An empty range on either axis would make getX or getY divide by zero, so nothing is
        // drawn. setYRange with max <= 0 leaves maxY at 0, which blanks the chart.
        if (maxX > minX && maxY > minY) {
            drawTicks(c)
            drawLines(c)
            drawBars(c)
        }
    }

    private fun drawTicks(c: Canvas) {
        // The sorted keys give the smallest and largest tick. The first label is left-aligned so
        // it starts at its line, the last is right-aligned so it ends at it, and the rest are
        // centred. A lone tick counts as the first.
        val ls = xTicks.keys.toTypedArray()
        ls.sort()

        for ((x, label) in xTicks) {
            if (x == ls[0]) {
                xLabelPaint.textAlign = Paint.Align.LEFT
            } else if (x == ls[ls.size - 1]) {
                xLabelPaint.textAlign = Paint.Align.RIGHT
            } else {
                xLabelPaint.textAlign = Paint.Align.CENTER
            }
            c.drawLine(getX(x, c).toFloat(), getY(minY, c).toFloat(), getX(x, c).toFloat(), getY(maxY, c).toFloat(), tickPaint)
            // ascent() is negative, so subtracting it puts the top of the text just below the
            // bottom axis.
            c.drawText(label, getX(x, c).toFloat(), getY(minY, c).toFloat() - xLabelPaint.ascent(), xLabelPaint)
        }

        if (yTicks.isNotEmpty()) {
            for ((y, label) in yTicks) {
                c.drawLine(labelWidth.toFloat(), getY(y, c).toFloat(), (c.width - rightPadding).toFloat(), getY(y, c).toFloat(), tickPaint)
                // The label is right-aligned 5 px left of the y axis. Subtracting half of descent
                // plus ascent centres the text vertically on the grid line.
                c.drawText(label, (getX(minX, c) - 5).toFloat(), getY(y, c).toFloat() - ((yLabelPaint.descent() + yLabelPaint.ascent()) / 2), yLabelPaint)
            }
        }
    }

    private fun drawLines(c: Canvas) {
        var lastX: Long? = null
        var lastY: Long? = null
        if (points == null) {
            return
        }
        for ((x, y) in points!!)
        {
            // A single point has no segment to draw, so it is shown as a dot.
            if (points!!.size == 1) {
                c.drawCircle(getX(x, c).toFloat(), getY(y, c).toFloat(), 8f, linePaint)
            }
            if (lastX != null) {
                c.drawLine(getX(lastX, c).toFloat(), getY(lastY!!, c).toFloat(), getX(x, c).toFloat(), getY(y, c).toFloat(), linePaint)
            }
            lastX = x
            lastY = y
        }
    }

    private fun drawBars(c: Canvas) {
        c.drawLine(getX(minX, c).toFloat(), getY(minY, c).toFloat(), getX(minX, c).toFloat(), getY(maxY, c).toFloat(), barPaint)
        c.drawLine(getX(minX, c).toFloat(), getY(minY, c).toFloat(), getX(maxX, c).toFloat(), getY(minY, c).toFloat(), barPaint)
    }

    // Maps a data x value to a horizontal canvas coordinate right of the label column
    private fun getX(x: Long, c: Canvas): Long {
        // With width 1090, labelWidth 80 and rightPadding 10, the data span gets 1000 px. For minX
        // 0, maxX 100 and x 25, this gives 1000 / 100 * 25 + 80 = 330.
        return ((c.width - labelWidth - rightPadding).toDouble() / (maxX - minX) * (x - minX) + labelWidth).toLong()
    }

    // Maps a data y value to a vertical canvas coordinate above the label row
    private fun getY(y: Long, c: Canvas): Long {
        // With height 1000, labelHeight 50 and topPadding 10, minY maps to 960 and maxY maps to
        // 20, so the data spans 940 px.
        return (c.height - (y - minY) * ((c.height - labelHeight - topPadding).toDouble() / (maxY - minY)) - labelHeight).toLong() + topPadding
    }

    fun setYRange(max: Long) {
        var max = max

        // yTicks is left unchanged here, but onDraw skips drawing anyway.
        if (max <= 0) {
            minY = 0
            maxY = 0
            return
        }
        if (max > 100) {
            // Rounds up to two significant digits, for example 1234 becomes 1300.
            max = BigDecimal(max).round(MathContext(2, RoundingMode.CEILING)).toLong()
        }
        val ticksCount: Int
        if (max <= 7) {
            // One tick per unit, so a max of 4 gives ticks 1, 2, 3 and 4.
            ticksCount = max.toInt()
        } else {
            ticksCount = 5
            // Rounds up to a multiple of 10 and uses five evenly spaced ticks. For example, 83
            // becomes 90, with ticks 18, 36, 54, 72 and 90.
            max = (Math.ceil(max / 10.0) * 10.0).toLong()
        }
        minY = 0
        maxY = max

        val yTicks = ConcurrentSkipListMap<Long, String>()
        // A fresh sorted map replaces the old ticks before it is filled.
        this.yTicks = yTicks

        for (y in 1..ticksCount) {
            val value = max * y / ticksCount
            yTicks.put(value, NumberHelper.suffix(value.toDouble()))
        }
    }
}
