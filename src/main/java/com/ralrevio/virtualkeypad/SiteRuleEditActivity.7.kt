package com.ralrevio.virtualkeypad

import android.app.TimePickerDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.models.Model
import com.ralrevio.virtualkeypad.models.Schedule.ScheduleTime
import com.ralrevio.virtualkeypad.models.Schedule.TimeType
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import com.google.android.material.button.MaterialButton
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * UI for displaying and editing site rules
 */
class SiteRuleEditActivity: ApplicationActivity() {
    inner class UiSchedule: Model {
        /**
         * Pinned to one fixed calendar day in UTC so two defaults compare equal whatever day they
         * are created on; only the clock part is meant to vary.
         */
        val DEFAULT_START = DateTime(DateTimeZone.UTC).withTime(8, 0, 0, 0).withYear(2000).withMonthOfYear(1).withDayOfMonth(3)
        val DEFAULT_END = DateTime(DateTimeZone.UTC).withTime(17, 0, 0, 0).withYear(2000).withMonthOfYear(1).withDayOfMonth(3)

        var startTime = ScheduleTime(DEFAULT_START)
        var endTime = ScheduleTime(DEFAULT_END)
        var sundayEnabled = false
        var mondayEnabled = false
        var tuesdayEnabled = false
        var wednesdayEnabled = false
        var thursdayEnabled = false
        var fridayEnabled = false
        var saturdayEnabled = false
        var endsNextDay = false
        var doDelete = false

        constructor(): super() {}
        constructor(other: UiSchedule): this() {
            sundayEnabled = other.sundayEnabled
            mondayEnabled = other.mondayEnabled
            tuesdayEnabled = other.tuesdayEnabled
            wednesdayEnabled = other.wednesdayEnabled
            thursdayEnabled = other.thursdayEnabled
            fridayEnabled = other.fridayEnabled
            saturdayEnabled = other.saturdayEnabled
            endsNextDay = other.endsNextDay
            // New ScheduleTime instances are built rather than sharing other's, so setting time on
            // the copy leaves the original alone.
            startTime = ScheduleTime(other.startTime)
            endTime = ScheduleTime(other.endTime)
            doDelete = other.doDelete
        }

        constructor(siteSchedule: SiteSchedule): this() {
            siteSchedule.week.apply {
                sundayEnabled = get("sunOpen")?.type == TimeType.TIME
                mondayEnabled = get("monOpen")?.type == TimeType.TIME
                tuesdayEnabled = get("tueOpen")?.type == TimeType.TIME
                wednesdayEnabled = get("wedOpen")?.type == TimeType.TIME
                thursdayEnabled = get("thuOpen")?.type == TimeType.TIME
                fridayEnabled = get("friOpen")?.type == TimeType.TIME
                saturdayEnabled = get("satOpen")?.type == TimeType.TIME

                val scheduleStartTimes = listOf(
                        get("sunOpen"),
                        get("monOpen"),
                        get("tueOpen"),
                        get("wedOpen"),
                        get("thuOpen"),
                        get("friOpen"),
                        get("satOpen"))
                val scheduleEndTimes = listOf(
                        get("sunClose"),
                        get("monClose"),
                        get("tueClose"),
                        get("wedClose"),
                        get("thuClose"),
                        get("friClose"),
                        get("satClose"))

                // Grab the first enabled day
                val idx = scheduleStartTimes.indexOfFirst { it?.type == TimeType.TIME }
                // Only the first enabled day's open and close times are kept; later days' times
                // are dropped. With no day enabled, both fall back to a plain ScheduleTime().
                startTime = if (idx != -1) ScheduleTime(scheduleStartTimes[idx]) else ScheduleTime()
                endTime = if (idx != -1) ScheduleTime(scheduleEndTimes[idx]) else ScheduleTime()
                // Next-day is taken from the close time falling on a different day than the open
                // time, not from comparing clock times.
                endsNextDay = endTime.day != startTime.day
            }
        }
        constructor(rule: UserProgrammableAction): this() {
            // activeDays numbers Monday as 1 through Sunday as 7, so [1, 7] enables Monday and
            // Sunday.
            sundayEnabled = rule.activeDays.contains(7)
            mondayEnabled = rule.activeDays.contains(1)
            tuesdayEnabled = rule.activeDays.contains(2)
            wednesdayEnabled = rule.activeDays.contains(3)
            thursdayEnabled = rule.activeDays.contains(4)
            fridayEnabled = rule.activeDays.contains(5)
            saturdayEnabled = rule.activeDays.contains(6)

            startTime = ScheduleTime().also {
                // toDateTimeToday puts the rule's time on today's date, so a rule time and a
                // default with the same clock time are not equal DateTimes.
                it.time = rule.startTime?.toDateTimeToday() ?: DEFAULT_START
            }
            endTime = ScheduleTime().also {
                it.time = rule.endTime?.toDateTimeToday() ?: DEFAULT_END
            }

            // An end at or before the start is read as wrapping past midnight, e.g. 22:00 to 06:00
            // gives true, and equal times also give true.
            endsNextDay = endTime.isBeforeOrSame(startTime)
        }

        /**
         * doDelete is left out, so a schedule marked for deletion still equals its unmarked copy.
         */
        fun isEqual(other: UiSchedule): Boolean {
            if (sundayEnabled != other.sundayEnabled) return false
            if (mondayEnabled != other.mondayEnabled) return false
            if (tuesdayEnabled != other.tuesdayEnabled) return false
            if (wednesdayEnabled != other.wednesdayEnabled) return false
            if (thursdayEnabled != other.thursdayEnabled) return false
            if (fridayEnabled != other.fridayEnabled) return false
            if (saturdayEnabled != other.saturdayEnabled) return false
            if (endsNextDay != other.endsNextDay) return false
            // Compares full DateTime values, date and zone included, not just hour and minute.
            if (startTime.time != other.startTime.time) return false
            if (endTime.time != other.endTime.time) return false
            return true
        }
    }
    inner class SchedulesAdapter: BaseAdapter() {
        /**
         * A live view of uiSchedules, not a snapshot; changes there show after
         * notifyDataSetChanged.
         */
        private val items: List<UiSchedule>
            get() = uiSchedules

        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * Ids are positions, so they are not stable if the list is reordered.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every listener is reassigned on each bind; otherwise a reused
            // row would still edit the item it was first built for.
            val view = convertView ?: LayoutInflater.from(this@SiteRuleEditActivity).inflate(R.layout.minimal_schedule_view, parent, false)
            val item = getItem(position)

            val startTimeView = view.findViewById<TextView>(R.id.start_time)
            val endTimeView = view.findViewById<TextView>(R.id.end_time)
            val nextDayLabel = view.findViewById<TextView>(R.id.next_day_label)
            // The remove control is always hidden in this list.
            view.findViewById<TextView>(R.id.remove_button).visibility = View.GONE

            val sunBtn = view.findViewById<MaterialButton>(R.id.sunday_btn)
            val monBtn = view.findViewById<MaterialButton>(R.id.monday_btn)
            val tueBtn = view.findViewById<MaterialButton>(R.id.tuesday_btn)
            val wedBtn = view.findViewById<MaterialButton>(R.id.wednesday_btn)
            val thuBtn = view.findViewById<MaterialButton>(R.id.thursday_btn)
            val friBtn = view.findViewById<MaterialButton>(R.id.friday_btn)
            val satBtn = view.findViewById<MaterialButton>(R.id.saturday_btn)

            sunBtn.isChecked = item.sundayEnabled
            monBtn.isChecked = item.mondayEnabled
            tueBtn.isChecked = item.tuesdayEnabled
            wedBtn.isChecked = item.wednesdayEnabled
            thuBtn.isChecked = item.thursdayEnabled
            friBtn.isChecked = item.fridayEnabled
            satBtn.isChecked = item.saturdayEnabled

            startTimeView.text = TimeHelper.formatTime(item.startTime.time)
            endTimeView.text = TimeHelper.formatTime(item.endTime.time)

            startTimeView.setOnClickListener {
                val time = item.startTime.time
                TimePickerDialog(this@SiteRuleEditActivity, {_, hour, minute ->
                    item.startTime.time = time.withHourOfDay(hour).withMinuteOfHour(minute)
                    startTimeView.text = TimeHelper.formatTime(item.startTime.time)
                    view.requestLayout()
                }, time.hourOfDay, time.minuteOfHour, false).show()
            }
            endTimeView.setOnClickListener {
                val time = item.endTime.time
                TimePickerDialog(this@SiteRuleEditActivity, {_, hour, minute ->
                    item.endTime.time = time.withHourOfDay(hour).withMinuteOfHour(minute)
                    endTimeView.text = TimeHelper.formatTime(item.endTime.time)
                    view.requestLayout()
                }, time.hourOfDay, time.minuteOfHour, false).show()
            }
            sunBtn.setOnClickListener {
                // Reads the button's checked state as the source for the flag.
                item.sundayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }
            monBtn.setOnClickListener {
                item.mondayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }
            tueBtn.setOnClickListener {
                item.tuesdayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }
            wedBtn.setOnClickListener {
                item.wednesdayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }
            thuBtn.setOnClickListener {
                item.thursdayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }
            friBtn.setOnClickListener {
                item.fridayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }
            satBtn.setOnClickListener {
                item.saturdayEnabled = (it as MaterialButton).isChecked
                notifyDataSetChanged()
            }

            // Recomputed on every bind so the label follows the current start and end times.
            item.endsNextDay = item.endTime.isBeforeOrSame(item.startTime)
            nextDayLabel.visibility = if (!item.endsNextDay) View.INVISIBLE else View.VISIBLE

            return view
        }
    }

    companion object

    lateinit var rule: SiteRule
}
