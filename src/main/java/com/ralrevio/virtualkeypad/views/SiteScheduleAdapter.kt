/*
 * Binds a list of ScheduleGroup entries to editable rows, each with unlock and lock times, weekday
 * toggles, and optional delete, temporary-date and auto-unlock-suppress controls. Every edit is
 * written straight into the group's uiSchedule, and most edits then call notifyDataSetChanged so
 * rows re-bind and derived state such as endsNextDay and section visibility is recomputed.
 * Deleting only sets doDelete, and the filtered items view then hides the group, so every position
 * refers to that filtered list rather than to scheduleGroups. The constructor flags fix which
 * optional sections appear.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.DatePicker
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteProfileEditActivity.ScheduleGroup
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.google.android.material.button.MaterialButton

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * scheduleGroups is read again through items on every call, so flag changes made to its groups
 * show on the next bind.
 */
class SiteScheduleAdapter(
        val context: Context,
        val scheduleGroups: List<ScheduleGroup>,
        val supportsMinusButton: Boolean = false,
        val supportsTemporary: Boolean = false,
        val supportsAutoUnlockOverride: Boolean = false
) : BaseAdapter() {

    /**
     * Read only in getView, so changing it has no visible effect until the rows are bound again.
     */
    var showDoorsOnlyWarning: Boolean = false

    /**
     * A recycled row still holds the listeners from its previous schedule, which is why every
     * listener below is reassigned on each bind.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val g = getItem(position)
        val s = g.uiSchedule
        val view  = convertView ?: LayoutInflater.from(context).inflate(R.layout.minimal_schedule_view, parent, false)

        val startTimeView: TextView = view.findViewById(R.id.start_time)
        val endTimeView: TextView = view.findViewById(R.id.end_time)
        val nextDayLabel: TextView = view.findViewById(R.id.next_day_label)
        val sundayBtn: MaterialButton = view.findViewById(R.id.sunday_btn)
        val mondayBtn: MaterialButton = view.findViewById(R.id.monday_btn)
        val tuesdayBtn: MaterialButton = view.findViewById(R.id.tuesday_btn)
        val wednesdayBtn: MaterialButton = view.findViewById(R.id.wednesday_btn)
        val thursdayBtn: MaterialButton = view.findViewById(R.id.thursday_btn)
        val fridayBtn: MaterialButton = view.findViewById(R.id.friday_btn)
        val saturdayBtn: MaterialButton = view.findViewById(R.id.saturday_btn)

        val deleteBtn: TextView = view.findViewById(R.id.remove_button)

        val tempSection: ViewGroup = view.findViewById(R.id.temporary_section)
        val tempBlock: View = view.findViewById(R.id.temporary_block)
        val tempSwitch: SwitchCompat = view.findViewById(R.id.temp_switch)
        val beginTimeView: TextView = view.findViewById(R.id.begin_time)
        val expiryView: TextView = view.findViewById(R.id.expiry)

        val autoUnlockSuppressSection: ViewGroup = view.findViewById(R.id.auto_unlock_suppress_section)
        val autoUnlockSwitch: SwitchCompat = view.findViewById(R.id.auto_unlock_suppress_toggle)
        val doorsOnlyWarning: TextView = view.findViewById(R.id.doors_only_warning)

        deleteBtn.showIf { supportsMinusButton}
        // After this, count drops by one and later rows shift up; with three groups, deleting
        // position 1 leaves two, and the former position 2 becomes position 1.
        deleteBtn.setOnClickListener {
            s.doDelete = true
            notifyDataSetChanged()
        }

        tempSection.showIf { supportsTemporary }
        tempBlock.showIf { s.tempSchedule }
        // The listener is cleared first so that setting isChecked cannot fire a recycled row's old
        // listener and write into another schedule.
        tempSwitch.setOnCheckedChangeListener(null)
        tempSwitch.isChecked = s.tempSchedule
        tempSwitch.setOnCheckedChangeListener { _, checked ->
            tempBlock.showIf { checked }
            s.tempSchedule = checked
            notifyDataSetChanged()
        }

        autoUnlockSuppressSection.showIf { supportsAutoUnlockOverride }
        autoUnlockSwitch.setOnCheckedChangeListener { _, checked ->
            s.autoUnlockSuppress = checked
            notifyDataSetChanged()
        }
        autoUnlockSwitch.isChecked = s.autoUnlockSuppress

        // Depends on the switch state assigned just above, so it must come after that assignment.
        doorsOnlyWarning.showIf { showDoorsOnlyWarning && autoUnlockSwitch.isChecked }

        val startTimeLabel: View = view.findViewById(R.id.start_time_label)
        (startTimeLabel as TextView).text = context.getString(R.string.unlock)

        val endTimeLabel: View = view.findViewById(R.id.end_time_label)
        (endTimeLabel as TextView).text = context.getString(R.string.lock)

        sundayBtn.isChecked = s.sundayEnabled
        mondayBtn.isChecked = s.mondayEnabled
        tuesdayBtn.isChecked = s.tuesdayEnabled
        wednesdayBtn.isChecked = s.wednesdayEnabled
        thursdayBtn.isChecked = s.thursdayEnabled
        fridayBtn.isChecked = s.fridayEnabled
        saturdayBtn.isChecked = s.saturdayEnabled

        startTimeView.text = TimeHelper.formatTime(s.startTime.time)
        endTimeView.text = TimeHelper.formatTime(s.endTime.time)

        startTimeView.setOnClickListener {
            // The label is updated at once, and notifyDataSetChanged re-binds so that endsNextDay
            // is recomputed from the new time.
            DialogHelper.timeDialog(view.context, s.startTime.time).done { time ->
                s.startTime.time = time
                startTimeView.text = TimeHelper.formatTime(s.startTime.time)
                notifyDataSetChanged()
            }
        }
        endTimeView.setOnClickListener {
            DialogHelper.timeDialog(view.context, s.endTime.time).done { time ->
                s.endTime.time = time
                endTimeView.text = TimeHelper.formatTime(s.endTime.time)
                notifyDataSetChanged()
            }
        }

        beginTimeView.text = TimeHelper.formatWeekMonthDay(s.tempScheduleBeginDate)
        beginTimeView.setOnClickListener {
            // With no begin date set yet, the picker opens on the current time.
            val time = s.tempScheduleBeginDate ?: DateTime()
            DialogHelper.monthDayDialog(view.context, time, object: DatePicker.OnDateChangedListener {
                override fun onDateChanged(picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // DatePicker months are zero-based, so monthOfYear 0 becomes January (1); the
                    // chosen day is pinned to midnight UTC.
                    val t =  DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, DateTimeZone.UTC)
                    s.tempScheduleBeginDate = t
                    beginTimeView.text = TimeHelper.formatWeekMonthDay(t)
                    // A new begin date can put the existing end date before it, so the end date is
                    // checked again here.
                    massageEndDate(g)
                    notifyDataSetChanged()
                }
            })
        }
        expiryView.text = TimeHelper.formatWeekMonthDay(s.tempScheduleEndDate)
        expiryView.setOnClickListener {
            val time = s.tempScheduleEndDate ?: DateTime.now()
            DialogHelper.monthDayDialog(view.context, time, object: DatePicker.OnDateChangedListener {
                override fun onDateChanged(picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // Same conversion as for the begin date: zero-based month plus one, midnight
                    // UTC.
                    val t =  DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, DateTimeZone.UTC)
                    s.tempScheduleEndDate = t
                    expiryView.text = TimeHelper.formatWeekMonthDay(t)
                    massageEndDate(g)
                    notifyDataSetChanged()
                }
            })
        }

        // The weekday toggles only flip the model flag and do not call notifyDataSetChanged.
        sundayBtn.setOnClickListener {
            s.sundayEnabled = !s.sundayEnabled
        }
        mondayBtn.setOnClickListener {
            s.mondayEnabled = !s.mondayEnabled
        }
        tuesdayBtn.setOnClickListener {
            s.tuesdayEnabled = !s.tuesdayEnabled
        }
        wednesdayBtn.setOnClickListener {
            s.wednesdayEnabled = !s.wednesdayEnabled
        }
        thursdayBtn.setOnClickListener {
            s.thursdayEnabled = !s.thursdayEnabled
        }
        fridayBtn.setOnClickListener {
            s.fridayEnabled = !s.fridayEnabled
        }
        saturdayBtn.setOnClickListener {
            s.saturdayEnabled = !s.saturdayEnabled
        }

        // Recomputed on every bind from the current times, so it follows any time edit that
        // triggers a re-bind.
        s.endsNextDay = s.endTime.isBeforeOrSame(s.startTime)
        // INVISIBLE rather than GONE keeps the label's space, so the row layout does not shift
        // when it toggles.
        nextDayLabel.visibility = if (s.endsNextDay) View.VISIBLE else View.INVISIBLE

        return view
    }

    override fun getItem(position: Int): ScheduleGroup {
        // Indexes the filtered list, so a deleted group is never returned.
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions in the filtered list, so they move when a group is deleted.
        return position.toLong()
    }

    /**
     * A new filtered list is built on each access, so every getItem and getCount call scans all of
     * scheduleGroups.
     */
    private val items: List<ScheduleGroup> get() = scheduleGroups.filter { !it.uiSchedule.doDelete }

    override public fun getCount(): Int {
        return items.size
    }

    // An end date before the begin date (or before today) is taken to fall in the following year
    internal fun massageEndDate(g: ScheduleGroup) {
        // A null end date passes through unchanged.
        var end  = g.uiSchedule.tempScheduleEndDate
        val start = g.uiSchedule.tempScheduleBeginDate ?: DateTime()
        // Only one year is added, so with a begin date in December and an end chosen in January of
        // the same year, the end moves to the next January; an end more than a year before the
        // start still stays before it.
        if (end != null && end.isBefore(start)) {
            end = end.plusYears(1)
        }
        g.uiSchedule.tempScheduleEndDate = end
    }
}

/**
 * Shows the view when the condition holds, else takes it out of the layout.
 */
private inline fun View.showIf(condition: () -> Boolean) {
    visibility = if (condition()) View.VISIBLE else View.GONE
}
