/*
 * Shows a month calendar for picking a day: the header row gets weekday names, the grid shows six
 * weeks around the current month, and the prev and next buttons step the month. Which days can be
 * picked depends on a weekday set and a set of excluded date strings, fetched once from
 * ModemUpgradeManager at construction. Tapping an enabled day assigns selectedDate, whose setter
 * passes the value to the listener registered through setOnDateSelectedListener. currentMonth and
 * currentYear are the shared state that the buttons change and that updateCalendar reads to
 * rebuild the adapter and title.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ModemUpgradeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.joda.time.DateTime
import org.joda.time.Years
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class CustomCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), ErrorHandler {

    protected var listener: ((DateTime?) -> Unit)? = null
    /**
     * The setter calls the listener on every assignment, including null or the same date again.
     */
    var selectedDate: DateTime? = null
        set(value) {
            field = value
            listener?.invoke(value)
        }
    override var localScope: CoroutineScope? = MainScope()
    override var errorLevel: ErrorLevel = ErrorLevel()
    var currentMonth: Int = DateTime().monthOfYear
    var currentYear: Int = DateTime().year
    /**
     * Joda day-of-week numbers, 1 for Monday to 7 for Sunday, compared against each cell's
     * dayOfWeek.
     */
    var daysAvailable = setOf<Int>()
    /**
     * Dates as month/day/year with a two-digit day, the form produced by the M/dd/yyyy pattern in
     * the adapter.
     */
    var datesUnavailable = setOf<String>()

    var viewHeader: LinearLayout
    var btnPrev: TextView
    var btnNext: TextView
    var txtDateYear: TextView
    var txtDisplayDate: TextView
    var gridView: GridView

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.calendar_view_layout, this, true)

        viewHeader = findViewById(R.id.calendar_header)
        btnPrev = findViewById(R.id.calendar_prev_button)
        btnNext = findViewById(R.id.calendar_next_button)
        txtDateYear = findViewById(R.id.date_display_year)
        txtDisplayDate = findViewById(R.id.date_display_date)
        gridView = findViewById(R.id.calendar_grid)

        val calendar: Calendar = Calendar.getInstance()
        val child: ViewGroup = findViewById<ViewGroup>(R.id.calendar_header)

        // label each header cell with the short name of its weekday
        val numOfChild: Int = child.childCount - 1
        // Child i gets java.util.Calendar day i + 1, where 1 is Sunday, so the header starts on
        // Sunday to match the grid built in updateCalendar. Each child must be a TextView or the
        // cast fails.
        if (numOfChild >= 0) {
            for (i in 0..numOfChild) {

                val tx: TextView = child.getChildAt(i) as TextView

                calendar.set(Calendar.DAY_OF_WEEK, i + 1)

                tx.text = DateTime(calendar.timeInMillis).toString("E")
            }
        }

        uiTryTo {
            try {
                val available = ModemUpgradeManager.getDaysAvailable()
                daysAvailable = available.first
                datesUnavailable = available.second
            } catch (exc: Exception) {
                Logger.log(Logger.Level.ERROR, "FOO", exc.message, exc)
            }
            btnNext.setOnClickListener {
                // Adding a month to December rolls over to January of the next year; only the
                // resulting month and year are kept.
                val date = DateTime().withMonthOfYear(currentMonth).withYear(currentYear).plusMonths(1)
                currentMonth = date.monthOfYear
                currentYear = date.year
                updateCalendar()
            }

            btnPrev.setOnClickListener {
                val date = DateTime().withMonthOfYear(currentMonth).withYear(currentYear).minusMonths(1)
                currentMonth = date.monthOfYear
                currentYear = date.year
                updateCalendar()
            }

            updateCalendar()
        }
    }

    protected fun updateCalendar() {
        val cells = ArrayList<DateTime>()
        val calendar = DateTime().withTimeAtStartOfDay().withMonthOfYear(currentMonth).withYear(currentYear)
        // Example: if the first of the month is a Wednesday, DAY_OF_WEEK is 4 and offset is -3, so
        // the grid starts on the preceding Sunday. Forty-two cells always reach past the month's
        // end, since at most 6 leading days plus 31 days fill 37.
        val monthBeginingCell = calendar.withDayOfMonth(1)

        // move calendar backwards to the beginning of the week
        var offset = 1 - monthBeginingCell.toCalendar(Locale.getDefault()).get(Calendar.DAY_OF_WEEK)

        // fill cells, six weeks in all
        while (cells.size < 42) {
            cells.add(monthBeginingCell.plusDays(offset))
            offset++
        }

        // update grid
        gridView.adapter = CalendarAdapter(context, cells)

        // update title
        val d = DateTime().withMonthOfYear(currentMonth).withYear(currentYear)
        // Split on commas: index 1 is the short month name and index 2 the year, while the weekday
        // part is unused.
        val sdf = d.toString("EEEE,MMM,yyyy")
        val date = sdf.split(",")
        txtDisplayDate.text = date[1]
        txtDateYear.text = date[2]

        // update buttons
        val now = DateTime()
        // Going back is blocked only on the current month, so months before it cannot be shown.
        btnPrev.isEnabled = d.year != now.year || d.monthOfYear != now.monthOfYear
        // d keeps today's day of month. Example: on the 15th, showing the month eleven months
        // ahead gives the 14th of the following month, under a year away, so next stays enabled.
        // One month further the result is a full year away and next is disabled.
        btnNext.isEnabled = Years.yearsBetween(now, d.plusMonths(1).minusDays(1)).years < 1
    }

    fun setOnDateSelectedListener(listener: ((DateTime?) -> Unit)) {
        this.listener = listener
    }

    protected inner class CalendarAdapter(context: Context?, val days: ArrayList<DateTime>) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views keep the previous cell's look, so every property is reset below
            // before this cell's rules apply.
            var view: TextView? = convertView as TextView?
            if (view == null) {
                view = inflater.inflate(R.layout.custom_calendar_day, parent, false) as TextView
            }
            val date = getItem(position)
            val day: Int = date.dayOfMonth

            val monthOfDate: Int = date.monthOfYear
            val yearOfDate: Int = date.year
            // End of today, so today's cell, which starts at midnight, counts as before it and is
            // disabled along with every past day.
            val today: DateTime = DateTime().withTime(23, 59, 59, 999)

            view.setTypeface(null, Typeface.NORMAL)
            view.visibility = View.VISIBLE
            view.setTextColor(Colors.get(R.color.white_text))
            view.setBackgroundResource(R.drawable.circle_accent_background)
            view.isEnabled = true
            view.typeface = Typeface.DEFAULT
            // notifyDataSetChanged rebinds the grid after the selection is stored.
            view.setOnClickListener {
                selectedDate = date
                notifyDataSetChanged()
            }

            // Days of neighbouring months stay in the grid as invisible placeholders so the week
            // columns line up.
            if (monthOfDate != currentMonth || yearOfDate != currentYear)
                view.visibility = View.INVISIBLE
            else {
                if (date.isBefore(today)) {
                    view.isEnabled = false
                    view.setBackgroundResource(R.drawable.gray_circled_background)
                }
                else if (Years.yearsBetween(today, date).years >= 1 || !daysAvailable.contains(date.dayOfWeek) || datesUnavailable.contains(date.toString("M/dd/yyyy"))) {
                    // Also disabled are days a year or more ahead, days whose weekday is not in
                    // daysAvailable, and dates listed in datesUnavailable.
                    view.isEnabled = false
                    view.setBackgroundResource(R.drawable.gray_circled_background)
                }
            }

            // Today is drawn bold even though it is disabled.
            if (day == today.dayOfMonth && yearOfDate == today.year && monthOfDate == today.monthOfYear)
                view.typeface = Typeface.DEFAULT_BOLD

            view.text = date.dayOfMonth.toString()
            return view
        }

        override fun getItem(position: Int): DateTime {
            return days[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return days.size
        }
    }

}
