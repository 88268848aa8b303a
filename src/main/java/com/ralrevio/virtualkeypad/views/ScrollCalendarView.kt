/*
 * A vertically stacked calendar that shows thirteen month grids, from the current month onward,
 * and lets the user pick a date. The init block passes uiTryTo three things: a block that loads
 * the allowed weekdays and blocked dates from ModemUpgradeManager, an error handler that logs, and
 * a block that builds each month with updateCalendar and appends it to monthList. Each month's
 * GridView is backed by a CalendarAdapter, which reads daysAvailable and datesUnavailable to
 * enable or gray out cells. Clicking a cell assigns selectedDate, whose setter forwards the value
 * to the registered listener, and then redraws that month's grid.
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

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import org.joda.time.DateTime
import org.joda.time.Years

class ScrollCalendarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), ErrorHandler {
    override var errorLevel: ErrorLevel = ErrorLevel()
    override var localScope: CoroutineScope? = MainScope()

    /**
     * Holds Joda dayOfWeek values (1 is Monday, 7 is Sunday); a future date whose weekday is
     * absent here is disabled.
     */
    var daysAvailable = setOf<Int>()
    /**
     * Entries are matched against date.toString("M/dd/yyyy"), so they must use that exact pattern:
     * month unpadded, day padded to two digits.
     */
    var datesUnavailable = setOf<String>()

    /**
     * The setter calls the listener on every assignment, including null or a repeat of the same
     * date.
     */
    var selectedDate: DateTime? = null
        set(value) {
            field = value
            listener?.invoke(value)
        }


    /**
     * currentMonth and currentYear identify the month this grid displays; cells from neighbouring
     * months are hidden rather than removed.
     */
    protected inner class CalendarAdapter(context: Context, val days: ArrayList<DateTime>, val currentMonth: Int, val currentYear: Int) : BaseAdapter() {
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return days.size
        }

        override fun getItem(position: Int): DateTime {
            return days[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        ///Builds the cell for one date: the view is inflated if needed, its colors and enabled state are set,
        ///and it gets a click listener that selects the date

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Views may be recycled, so every property below is reset before this cell's state is
            // applied.
            var view = convertView as TextView?
            if (view == null) {
                view = inflater.inflate(R.layout.custom_calendar_day, parent, false) as TextView
            }

            //Add day to calendar

            val date = getItem(position)
            val day = date!!.dayOfMonth
            val month = date.monthOfYear
            val year = date.year

            // Uses the last millisecond of today, so today itself is not "before today" and
            // remains selectable.
            val today = DateTime().withTime(23, 59, 59, 999)

            view!!.setTypeface(null, Typeface.NORMAL)
            view.setTextColor(Colors.get(R.color.white))
            view.setBackgroundResource(R.drawable.circle_accent_background)
            view.isEnabled = true
            view.visibility = View.VISIBLE
            view.setTypeface(Typeface.DEFAULT);
            // The lambda captures this cell's date; notifyDataSetChanged redraws only this month's
            // grid, not the other months.
            view.setOnClickListener {
                selectedDate = date
                notifyDataSetChanged()
            }

            // INVISIBLE keeps the padding cells' grid slots, so the real days stay aligned under
            // their weekday headers.
            if (month != currentMonth || year != currentYear) {
                //set text invisible instead
                view.visibility = View.INVISIBLE
            } else if (!date.isBefore(today)) {

                // Counts whole years only. A date 11 months ahead gives 0 and stays selectable,
                // while one a year or more ahead gives 1 or more and is disabled.
                val diff = Years.yearsBetween(today, date).getYears()

                if (diff >= 1) {
                    view.isEnabled = false
                    view.setBackgroundResource(R.drawable.gray_circled_background)
                    view.setTextColor(Colors.get(R.color.black))
                } else if (!daysAvailable.contains(date!!.dayOfWeek) ||
                    datesUnavailable.contains(date.toString("M/dd/yyyy"))) {
                    //disable if we can't move modems this day
                    view.isEnabled = false
                    view.setBackgroundResource(R.drawable.gray_circled_background)
                    view.setTextColor(Colors.get(R.color.black))

                }

            } else {

                // Past dates are always disabled, whatever their weekday.
                view.isEnabled = false
                view.setBackgroundResource(R.drawable.gray_circled_background)
                view.setTextColor(Colors.get(R.color.black))
            }
            //Highlight current day in bold
            if (day == today.dayOfMonth && year == today.year && month == today.monthOfYear) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }

            view.text = date!!.dayOfMonth.toString()
            return view
        }
    }


    protected var listener: ((DateTime?) -> Unit)? = null

    fun setOnDateSelectedListener(listener: (DateTime?) -> Unit) {
        this.listener = listener
    }

    var monthList : ViewGroup? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.scroll_calendar_view_layout, this, true)

        monthList = findViewById<ViewGroup>(R.id.month_list)

        uiTryTo(
            {
                // getDaysAvailable returns a pair: allowed weekday numbers first, then blocked
                // date strings.
                val (days, unavailable) = ModemUpgradeManager.getDaysAvailable()
                daysAvailable = days
                datesUnavailable = unavailable

            },
            { err ->
                Logger.log(Logger.Level.ERROR, "FOO", err.message, err)
                true
            }) {
            // The range 0..12 is inclusive, so thirteen months are built: the current one plus
            // twelve.
            for (i in 0..12) {
                val wv = updateCalendar(i)
                monthList?.addView(wv)
            }
        }
    }

    protected fun updateCalendar(monthDiff: Int): View {
        val cells = ArrayList<DateTime>()
        // Normalises to midnight on the 1st of the target month, so the cell offsets below count
        // from that day.
        val calendar = DateTime().withTimeAtStartOfDay().plusMonths(monthDiff).withDayOfMonth(1)

        // determine the cell for current month's beginning
        var monthBeginningCell = calendar.toCalendar(Locale.getDefault()).get(Calendar.DAY_OF_WEEK)
        // move backwards to the beginning of the week
        monthBeginningCell = 1 - monthBeginningCell

        // fill cells
        while (cells.size < DAYS_COUNT) {
            // Cells start on the Sunday on or before the 1st, because Calendar.DAY_OF_WEEK counts
            // Sunday as 1. If the 1st is a Wednesday (4), the offset is 1 - 4 = -3, so the first
            // three cells belong to the previous month. Exactly DAYS_COUNT cells, six weeks, are
            // filled.
            cells.add(calendar.plusDays(monthBeginningCell))
            monthBeginningCell++
        }

        // update grid
        val inflater: LayoutInflater = LayoutInflater.from(getContext())

        // Inflated against monthList for its layout params but not attached; the init block adds
        // it.
        var v = inflater.inflate( R.layout.calendar_month_layout, monthList, false)
        val dateDisplay = v.findViewById<TextView>(R.id.date_display_date)
        val gridView = v.findViewById<GridView>(R.id.calendar_grid)
        val cal = Calendar.getInstance()
        var daysOfWeek = v.findViewById<ViewGroup>(R.id.calendar_header)
        // Header cells are labelled by setting DAY_OF_WEEK to i+1, Sunday being 1. Columns
        // therefore start on Sunday like the cells, and pattern "E" gives the short weekday name.
        for (i in 0..daysOfWeek.childCount-1){
            var tv = daysOfWeek.getChildAt(i) as TextView
            cal.set(Calendar.DAY_OF_WEEK,i+1)
            val time = cal.getTimeInMillis()
            val date = DateTime(time);
            tv.text = date.toString("E")
        }
        val currentMonth = calendar.getMonthOfYear()
        val currentYear = calendar.getYear()
        gridView.adapter = CalendarAdapter(context, cells, currentMonth, currentYear)

        // update title
        val date = DateTime().plusMonths(monthDiff)
        // The title is computed from the current time rather than from calendar, but both are
        // shifted by monthDiff, so they name the same month.
        dateDisplay.text = date.toString("MMM yyyy")
        return v
    }
}

/**
 * Six rows of seven days, enough for any month including its leading and trailing padding cells.
 */
private const val DAYS_COUNT = 42
