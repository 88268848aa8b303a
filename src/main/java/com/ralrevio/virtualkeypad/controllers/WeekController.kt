/*
 * Builds and maintains an editable list of weekly schedule rows, where each row covers a set of
 * days that share one begin time and, unless the schedule's end type is DISABLED, one end time.
 * The constructor inflates the list into the given parent and creates one single-day row for every
 * day that has any time set. It then calls updateTimes, which merges matching days into an
 * EVERYDAY group, or into WEEKDAYS and WEEKENDS groups, and redraws all rows in size order.
 * groupRows, keyed by each row's day type, is the shared state: the add button, the per-row day
 * picker and the delete action all change it, and every confirmed edit except delete then calls
 * updateTimes to rebuild every row view. Edits are written straight into the Schedule for each day
 * in a row's range, and the matching logic reads them back to decide grouping and how end times
 * are labelled.
 */
package com.ralrevio.virtualkeypad.controllers

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.helpers.okButton
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.Schedule
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.alert
import org.jetbrains.anko.textResource
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Takes the context used for inflation, dialogs and strings, the parent that receives the inflated
 * list, the Schedule that is read and edited in place, and string resource ids for the two column
 * headers, which default to the begin and end labels.
 */
class WeekController(val context: Context,
                     root: ViewGroup,
                     val schedule: Schedule,
                     beginLabel: Int = R.string.begin,
                     endLabel: Int = R.string.end) {

    /**
     * Created from the context in init and reused for the list, every row and the day picker
     * dialog.
     */
    var inflater: LayoutInflater
    /**
     * Inflated with attachToRoot false, so init has to add it to root explicitly.
     */
    var timesView: View
    /**
     * Holds one inflated view per GroupRow; updateTimes empties and refills it.
     */
    var timesList: ViewGroup
    /**
     * Add button; clicking it appends a row for the largest group of unused days, and updateTimes
     * hides it once no day is left free.
     */
    var timesButton: View

    /**
     * Result of comparing the begin and end times of days. UNMATCHED and INVALID keep a group from
     * forming in compareAndReplaceDays. SAME_DAY and NEXT_DAY pick how an end time is labelled and
     * placed on each day. SPECIFIC_DAY means the end falls on a fixed weekday or the days
     * disagree, SUNRISE and SUNSET mark twilight ends, and UNSET means a time is missing. INITIAL
     * is the starting value of the fold in getMatchingState and the state of rows made by the add
     * button.
     */
    enum class MatchState {
        INITIAL,
        INVALID,
        SAME_DAY,
        NEXT_DAY,
        SPECIFIC_DAY,
        UNMATCHED,
        SUNRISE,
        SUNSET,
        UNSET
    }

    /**
     * Every insertion uses the row's own type as the key. The union of the key ranges is what
     * getAvailableDays treats as taken, and insertion order does not decide display order because
     * updateTimes sorts the rows.
     */
    var groupRows: MutableMap<TimeHelper.DayType, GroupRow> = LinkedHashMap()

    init {
        inflater = LayoutInflater.from(context)
        timesView = inflater.inflate(R.layout.times_list, root, false)
        root.addView(timesView)
        val beginText = timesView.findViewById<TextView>(R.id.begin_header)
        val endText = timesView.findViewById<TextView>(R.id.end_header)
        beginText.textResource = beginLabel
        endText.textResource = endLabel

        // With end times disabled the end column header is hidden; each row hides its end field
        // the same way.
        if (schedule.endType === Schedule.EndType.DISABLED) {
            endText.visibility = View.GONE
        }

        timesList = timesView.findViewById<ViewGroup>(R.id.times_list)
        timesButton = timesView.findViewById<View>(R.id.times_button)
        // Adds an empty row for the largest free day group and redraws; no schedule time is
        // written until the user edits that row.
        timesButton.setOnClickListener { _ ->
            val row = getLargestAvailableGroup()
            if (row != null) {
                groupRows[row.type] = row
                updateTimes()
            }
        }
        // Starts with one single-day row for each day in ScheduleManager.dayPrefixes that has a
        // begin or end set; updateTimes then merges them.
        for (day in ScheduleManager.dayPrefixes.keys) {
            val begin = schedule.getBegin(day)
            // When ends are disabled the end is null and counts as UNSET in the check below, so
            // only the begin decides.
            val end = if (schedule.endType != Schedule.EndType.DISABLED) {
                schedule.getEnd(day)
            } else {
                null
            }
            if (begin.type != Schedule.TimeType.UNSET || (end?.type ?: Schedule.TimeType.UNSET) != Schedule.TimeType.UNSET) {
                // Turns the day number into its English weekday name in upper case so it matches a
                // DayType constant; for example, Joda day 3 formats as "Wednesday" and gives
                // WEDNESDAY. Locale.US keeps this independent of the device language.
                val mappedName = DateTimeFormat.forPattern("EEEE").withLocale(Locale.US).print(DateTime().withDayOfWeek(day))
                val typeName = mappedName.toUpperCase()
                val type: TimeHelper.DayType = TimeHelper.DayType.valueOf(typeName)
                // For a single-day type this goes through compareDay, so the row starts with that
                // day's own begin/end relation.
                val state = getMatchingState(type)
                // The Int constructor works out the same type again from the day number.
                val row = GroupRow(day, state)
                groupRows[row.type] = row
            }
        }
        // Runs the merge pass and draws the initial rows.
        updateTimes()
    }

    /**
     * Returns the days of EVERYDAY's range that no key in groupRows covers; an empty result means
     * every day already belongs to a row.
     */
    private fun getAvailableDays(): Set<Int> {
        val allDays = TimeHelper.DayType.EVERYDAY.range
        val usedDays = mutableSetOf<Int>()
        for (t in groupRows.keys) {
            usedDays.addAll(t.range)
        }
        return allDays.subtract(usedDays)
    }

    /**
     * Returns every DayType whose whole range lies inside availableDays, ordered with the largest
     * range first and, among equal sizes, the lowest starting day first.
     */
    private fun getAvailableTypes(availableDays: Set<Int>): Collection<TimeHelper.DayType> {
        val types: MutableCollection<TimeHelper.DayType> = mutableListOf()
        for (e in TimeHelper.DayType.values()) {
            if (availableDays.containsAll(e.range)) {
                types.add(e)
            }
        }
        // The key subtracts 100 per day of range size, so size outweighs the starting day while
        // day numbers stay below 100. For example, a seven-day range starting at 1 gives 1 - 700 =
        // -699 and sorts before single day 3, which gives 3 - 100 = -97.
        return types.sortedBy { t -> t.range.min()!! - t.range.size * 100 }
    }

    /**
     * Picks the first, and so largest, available type for a new row with state INITIAL; first()
     * throws when no type fits, so it needs at least one free day.
     */
    private fun getLargestAvailableGroup(): GroupRow? {
        val availableDays = getAvailableDays()
        val availableTypes = getAvailableTypes(availableDays)
        val type = availableTypes.first()
        return GroupRow(type, MatchState.INITIAL)
    }

    /**
     * Rebuilds the whole list: it removes every row view, merges rows, then renders each row, and
     * each render inflates a fresh view. The add button stays visible while any day is free.
     */
    internal fun updateTimes() {
        timesList.removeAllViews()
        findGroups()
        // Uses the same ordering key as getAvailableTypes, so the largest groups are drawn first.
        val sortedGroups = groupRows.values.sortedBy { t -> t.type.range.min()!! - t.type.range.size * 100 }
        for (day in sortedGroups) {
            day.render()
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        timesButton.visibility = if (getAvailableDays().isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * EVERYDAY is tried first. WEEKDAYS and WEEKENDS are tried only when the whole week does not
     * match as one group, and each is tried on its own, so Monday to Friday can merge even when
     * the weekend differs.
     */
    private fun findGroups() {
        val everydayState = compareAndReplaceDays(TimeHelper.DayType.EVERYDAY)
        if (!everydayState) {
            compareAndReplaceDays(TimeHelper.DayType.WEEKDAYS)
            compareAndReplaceDays(TimeHelper.DayType.WEEKENDS)
        }
    }

    /**
     * When the type's days match, replaces the rows they cover with one row of that type and
     * returns true. UNMATCHED or INVALID leaves groupRows untouched and returns false.
     */
    fun compareAndReplaceDays(type: TimeHelper.DayType): Boolean {
        val state = getMatchingState(type)
        return if (state == MatchState.UNMATCHED || state == MatchState.INVALID) {
            false
        } else {
            replaceDays(type, state)
            true
        }
    }

    /**
     * A single day is checked against itself with compareDay. A longer range is walked as
     * neighbouring pairs from its lowest to its highest day, which assumes the days are
     * consecutive numbers. Any UNMATCHED pair ends the walk at once; pairs that agree keep their
     * shared state, and any disagreement makes the result SPECIFIC_DAY. For range 1 to 5 the pairs
     * are (1,2) to (4,5): four SAME_DAY results give SAME_DAY, while three SAME_DAY and one
     * NEXT_DAY give SPECIFIC_DAY.
     */
    fun getMatchingState(type: TimeHelper.DayType): MatchState {
        var prevState = MatchState.INITIAL
        if (type.range.size == 1) {
            return compareDay(type.range.min()!!)
        }
        for (scheduleDay in type.range.min()!! until type.range.max()!!) {
            val compareTo = scheduleDay + 1
            val state = compareDays(scheduleDay, compareTo)
            if (state == MatchState.UNMATCHED) {
                return state
            }
            prevState = if (prevState == MatchState.INITIAL) {
                state
            } else if (state != prevState) {
                MatchState.SPECIFIC_DAY
            } else {
                state
            }
        }
        return prevState
    }

    /**
     * Classifies one day. With ends disabled the result is always SPECIFIC_DAY. Otherwise two
     * unset times give INVALID and one unset time gives UNSET; for set times the weekdays decide:
     * same weekday is SAME_DAY, an end one day after the begin is NEXT_DAY, anything else
     * SPECIFIC_DAY.
     */
    fun compareDay(day: Int): MatchState {
        if (schedule.endType == Schedule.EndType.DISABLED) {
            return MatchState.SPECIFIC_DAY
        }
        val end = schedule.getEnd(day)
        val begin = schedule.getBegin(day)
        if (end.type == Schedule.TimeType.UNSET && begin.type == Schedule.TimeType.UNSET) {
            return MatchState.INVALID
        } else if (end.type == Schedule.TimeType.UNSET || begin.type == Schedule.TimeType.UNSET) {
            return MatchState.UNSET
        } else if (begin.time.dayOfWeek == end.time.dayOfWeek) {
            return MatchState.SAME_DAY
        } else if (end.time.minusDays(1).dayOfWeek() == begin.time.dayOfWeek()) {
            return MatchState.NEXT_DAY
        } else {
            return MatchState.SPECIFIC_DAY
        }
    }

    /**
     * Decides whether two days can share a row. The begins must pass ScheduleTime.compare, or the
     * pair is UNMATCHED. With ends disabled only the begin counts, and two unset begins give
     * INVALID. With ends enabled the result comes from the ends, and the begin only matters when
     * begin and end are both unset, which gives INVALID.
     */
    fun compareDays(firstDay: Int, secondDay: Int): MatchState {
        var state = MatchState.UNSET
        val begin = schedule.getBegin(firstDay)
        val begin2 = schedule.getBegin(secondDay)
        if (!begin.compare(begin2)) {
            state = MatchState.UNMATCHED
        } else if (begin.type == Schedule.TimeType.UNSET) {
            state = MatchState.UNSET
        } else {
            state = MatchState.SPECIFIC_DAY
        }
        if (schedule.endType == Schedule.EndType.DISABLED) {
            return if (state == MatchState.UNSET) MatchState.INVALID else state
        }
        val end = schedule.getEnd(firstDay)
        val end2 = schedule.getEnd(secondDay)
        var state2 = MatchState.UNSET
        // Differing begin or end types between the two days never match, whatever compare
        // reported.
        return if (begin.type != begin2.type || end.type != end2.type) {
            MatchState.UNMATCHED
        } else {
            if (!end.compare(end2)) {
                state2 = MatchState.UNMATCHED
            } else if (end.type == Schedule.TimeType.TIME) {
                // Both days must have the same begin/end relation; for example, Monday 22:00 to
                // Tuesday 06:00 and Tuesday 22:00 to Wednesday 06:00 are both NEXT_DAY.
                if (begin.time.dayOfWeek == end.time.dayOfWeek && begin2.time.dayOfWeek == end2.time.dayOfWeek) {
                    state2 = MatchState.SAME_DAY
                } else if (end.time.minusDays(1).dayOfWeek == begin.time.dayOfWeek && end2.time.minusDays(
                        1).dayOfWeek == begin2.time.dayOfWeek) {
                    state2 = MatchState.NEXT_DAY
                } else if (end.time.dayOfWeek == end2.time.dayOfWeek) {
                    state2 = MatchState.SPECIFIC_DAY
                }
            } else if (end.type == Schedule.TimeType.SUNRISE) {
                state2 = MatchState.SUNRISE
            } else if (end.type == Schedule.TimeType.SUNSET) {
                state2 = MatchState.SUNSET
            } else if (end.type == Schedule.TimeType.UNSET && end2.type == Schedule.TimeType.UNSET) {
                state2 = MatchState.UNSET
            } else {
                state2 = MatchState.UNMATCHED
            }
            // A pair with neither begin nor end set gives INVALID, so a run of empty days never
            // becomes a group.
            if (state == MatchState.UNSET && state2 == MatchState.UNSET) MatchState.INVALID else state2
        }
    }

    /**
     * Removes every row whose day range lies wholly inside the new type's range, including an
     * existing row of the same type, then stores one row for the new type with the given state.
     * Rows that only partly overlap are kept.
     */
    fun replaceDays(type: TimeHelper.DayType, state: MatchState) {
        val keysToDelete = ArrayList<TimeHelper.DayType>()
        for (key in groupRows.keys) {
            // Turning both ranges into sets makes the containment test ignore order.
            if (type.range.toSet().containsAll(key.range.toSet())) {
                keysToDelete.add(key)
            }
        }

        for (key in keysToDelete) {
            groupRows.remove(key)
        }
        val row = GroupRow(type, state)
        groupRows[row.type] = row
    }

    /**
     * As an inner class, each row reads and writes the controller's schedule, groupRows, inflater
     * and timesList directly. type and state are mutable: the day picker replaces type, and end or
     * twilight edits recompute state.
     */
    inner class GroupRow {
        var type: TimeHelper.DayType
        var state: MatchState
        /**
         * Set by render and used by delete to take this row's view out of the list; it must not be
         * read before the first render.
         */
        lateinit var view: View

        constructor(type: TimeHelper.DayType, mState: MatchState) {
            this.type = type
            this.state = mState
        }

        /**
         * Compares a one-element set with each weekday type's range; a day that matches none of
         * Monday to Saturday becomes SUNDAY.
         */
        constructor(day: Int, mState: MatchState) {
            this.type = when(setOf(day).toSet()) {
                TimeHelper.DayType.MONDAY.range -> TimeHelper.DayType.MONDAY
                TimeHelper.DayType.TUESDAY.range -> TimeHelper.DayType.TUESDAY
                TimeHelper.DayType.WEDNESDAY.range -> TimeHelper.DayType.WEDNESDAY
                TimeHelper.DayType.THURSDAY.range -> TimeHelper.DayType.THURSDAY
                TimeHelper.DayType.FRIDAY.range -> TimeHelper.DayType.FRIDAY
                TimeHelper.DayType.SATURDAY.range -> TimeHelper.DayType.SATURDAY
                else -> TimeHelper.DayType.SUNDAY
            }
            this.state = mState
        }

        /**
         * Called by updateTimes after the list was emptied; each call inflates and adds a new
         * view.
         */
        fun render() {
            this.view = inflateGroupView()
        }

        /**
         * Inflates the row, fills its labels from the first day of the range and wires the day,
         * begin, end and delete actions. Every confirmed edit except delete ends in updateTimes,
         * so this view is discarded and rows may merge again.
         */
        private fun inflateGroupView(): View {
            val timesView = inflater.inflate(R.layout.partial_double_datetime, timesList, false)
            val day = timesView.findViewById<TextView>(R.id.day_button)
            val startTime = timesView.findViewById<TextView>(R.id.first_time)
            val endTime = timesView.findViewById<TextView>(R.id.second_time)
            val delete = timesView.findViewById<TextView>(R.id.delete_button)
            setLabels(day, startTime, endTime)
            if (schedule.endType == Schedule.EndType.DISABLED) {
                endTime.visibility = View.GONE
            }
            // Lets the row move to another day type. The choices are types made only of free days
            // plus this row's own days, so a row can grow into free days or shrink, but never take
            // days from another row.
            day.setOnClickListener { _ ->
                val availableDays = getAvailableDays().toMutableSet()
                availableDays.addAll(type.range)
                val availableTypes = getAvailableTypes(availableDays)
                val dialogView = inflater.inflate(R.layout.day_picker, null)
                val mBuilder = AlertDialog.Builder(day.context)
                mBuilder.setView(dialogView)
                val numberPicker: NumberPicker = dialogView.findViewById(R.id.numberPicker1)
                numberPicker.minValue = 0
                numberPicker.maxValue = availableTypes.size - 1
                numberPicker.displayedValues = availableTypes.map { d -> day.context.getString(d.stringId) }.toTypedArray()
                // Starts on the row's current type, which is always among the choices because its
                // own days were added back.
                numberPicker.value = availableTypes.indexOf(type)
                // New ScheduleTime objects are built from the first day's begin and end now; they
                // carry the old times over to the new type after clear() below wipes the old days.
                val startData = schedule.getBegin(type.range.min()!!)
                val startData2 = Schedule.ScheduleTime(startData)
                val endData: Schedule.ScheduleTime?
                if (schedule.endType !== Schedule.EndType.DISABLED) {
                    val end = schedule.getEnd(type.range.min()!!)
                    endData = Schedule.ScheduleTime(end)
                } else {
                    endData = null
                }
                mBuilder.setPositiveButton(R.string.select) { _, _ ->
                    val types = availableTypes.toList()
                    val selectedType = types[numberPicker.value]
                    // The old key is removed and the old days cleared before type changes, because
                    // clear() and the update calls act on whatever type currently holds.
                    groupRows.remove(type)
                    clear()
                    type = selectedType
                    updateBegin(startData2)
                    if (endData != null) {
                        // SAME_DAY and NEXT_DAY ends are rebuilt for each new day so the relation
                        // holds on each; any other state copies the end unchanged to every day,
                        // keeping its fixed weekday.
                        when(state) {
                            MatchState.NEXT_DAY -> updateEnd(endData, TimeHelper.EndType.NEXT_DAY)
                            MatchState.SAME_DAY -> updateEnd(endData, TimeHelper.EndType.SAME_DAY)
                            else -> updateEnd(endData)
                        }
                    }
                    // Stored under the new type; updateTimes then merges and redraws.
                    groupRows[selectedType] = this
                    updateTimes()
                }
                mBuilder.setNegativeButton(R.string.cancel) { _, _ -> }
                val mDialog = mBuilder.create()
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                mDialog.show()
            }
            startTime.setOnClickListener {
                MainScope().launch(Dispatchers.Main) {
                    // The options are set time, then sunrise or sunset only when the schedule
                    // supports twilight, then clear. So index 1 means twilight or clear depending
                    // on that flag, and index 2 exists only with twilight.
                    val options: MutableList<Int> = mutableListOf(R.string.set_time, R.string.clear)
                    if (schedule.supportsTwilight) {
                        options.add(1, R.string.sunrise_or_sunset)
                    }
                    when (DialogHelper.selectDialog(day.context, null, options.toTypedArray())) {
                        0 -> {
                            val begin = schedule.getBegin(type.range.min()!!)
                            // Only the picked time of day is used; updateBegin keeps each day's
                            // own date and writes the result to every day in the range.
                            DialogHelper.timeDialog(day.context, begin.time).done { time ->
                                val newBegin = Schedule.ScheduleTime()
                                newBegin.type = Schedule.TimeType.TIME
                                newBegin.time = newBegin.time.withTime(time.toLocalTime())
                                updateBegin(newBegin)
                                updateTimes()
                            }
                        }
                        1 -> {
                            if (schedule.supportsTwilight) {
                                setTwilight(schedule.getBegin(type.range.min()!!), true)
                            } else {
                                clearBegin()
                                updateTimes()
                            }
                        }
                        2 -> {
                            clearBegin()
                            updateTimes()
                        }
                    }
                }
            }
            endTime.setOnClickListener {
                MainScope().launch(Dispatchers.Main) {
                    // Same option layout as the begin field; setting a time opens a dialog whose
                    // weekday picker is offered only for ANY_DAY schedules.
                    val options: MutableList<Int> = mutableListOf(R.string.set_time, R.string.clear)
                    if (schedule.supportsTwilight) {
                        options.add(1, R.string.sunrise_or_sunset)
                    }
                    when (DialogHelper.selectDialog(day.context, null, options.toTypedArray())) {
                        0 -> {
                            val end = schedule.getEnd(type.range.min()!!).time
                            val dayTimeView = LayoutInflater.from(day.context).inflate(R.layout.dialog_week_time_picker, null)
                            val mBuilder = AlertDialog.Builder(day.context)
                            mBuilder.setView(dayTimeView)
                            val picker: NumberPicker = dayTimeView.findViewById(R.id.day)
                            val timePicker: TimePicker = dayTimeView.findViewById(R.id.time_picker)
                            // For ANY_DAY the picker lists every end type and starts from the
                            // row's state: NEXT_DAY, the end's own weekday for SPECIFIC_DAY, or
                            // SAME_DAY otherwise. Other end types hide the picker.
                            when (schedule.endType) {
                                Schedule.EndType.ANY_DAY -> {
                                    picker.minValue = 0
                                    picker.maxValue = TimeHelper.EndType.values().size - 1
                                    picker.displayedValues = TimeHelper.EndType.values().map { d -> day.context.getString(d.stringId) }.toTypedArray()
                                    picker.value = when (state) {
                                        MatchState.NEXT_DAY -> TimeHelper.EndType.values().indexOf(TimeHelper.EndType.NEXT_DAY)
                                        // Looks up the EndType named after the end's weekday in
                                        // upper-case US English; for example, a Friday end selects
                                        // FRIDAY.
                                        MatchState.SPECIFIC_DAY -> TimeHelper.EndType.values().indexOf(TimeHelper.EndType.valueOf(end.toString("EEEE", Locale.US).toUpperCase()))
                                        else -> TimeHelper.EndType.values().indexOf(TimeHelper.EndType.SAME_DAY)
                                    }
                                }
                                else -> {
                                    picker.visibility = View.GONE
                                }
                            }

                            timePicker.currentMinute = end.minuteOfHour
                            timePicker.currentHour = end.hourOfDay

                            // The picked index selects the EndType that places the end on each
                            // day; when the picker is hidden, its current value still selects one.
                            mBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
                                val type = TimeHelper.EndType.values()[picker.value]
                                // Only the hour and minute of this UTC value are used; updateEnd
                                // moves it to the right weekday for each day.
                                val time = DateTime(DateTimeZone.UTC)
                                        .withHourOfDay(timePicker.currentHour)
                                        .withMinuteOfHour(timePicker.currentMinute)

                                val newEnd = Schedule.ScheduleTime()
                                newEnd.type = Schedule.TimeType.TIME
                                newEnd.time = time
                                updateEnd(newEnd, type)
                                state = getMatchingState(this@GroupRow.type)
                                updateTimes()
                            }
                            mBuilder.setNegativeButton(android.R.string.cancel) { _, _ -> }
                            val mDialog = mBuilder.create()
                            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            mDialog.show()
                        }
                        1 -> {
                            if (schedule.supportsTwilight) {
                                setTwilight(schedule.getEnd(type.range.min()!!), false)
                            } else {
                                clearEnd()
                                updateTimes()
                            }
                        }
                        2 -> {
                            clearEnd()
                            updateTimes()
                        }
                    }
                }
            }
            // Clears the row's times in the schedule and removes only its view, without a full
            // redraw; the add button is shown because these days are free again.
            delete.setOnClickListener {
                clear()
                groupRows.remove(type)
                timesList.removeView(this.view)
                timesButton.visibility = View.VISIBLE
            }
            timesList.addView(timesView)
            return timesView
        }

        /**
         * The first day of the range stands for the whole row.
         */
        private fun setLabels(day: TextView, first: TextView, second: TextView) {
            day.textResource = type.stringId
            setLabel(schedule.getBegin(type.range.first()), first, false)
            if (schedule.endType !== Schedule.EndType.DISABLED) {
                setLabel(schedule.getEnd(type.range.first()), second, true)
            }
        }

        /**
         * Begin labels show only the time of day. End labels (fullDate true) depend on state.
         * SAME_DAY adds the same-day text for ANY_DAY schedules, shows the bare time for SAME_DAY
         * schedules and leaves the label as inflated for any other end type. NEXT_DAY adds the
         * next-day text, and other states use formatWeekTime.
         */
        private fun setLabel(time: Schedule.ScheduleTime, label: TextView, fullDate: Boolean) {
            when (time.type) {
                Schedule.TimeType.TIME -> {
                    if (fullDate) {
                        when(state) {
                            MatchState.SAME_DAY -> {
                                if (schedule.endType == Schedule.EndType.ANY_DAY) {
                                    label.text = TimeHelper.formatTime(time.time) + " " + context.getString(R.string.same_day)
                                } else if (schedule.endType == Schedule.EndType.SAME_DAY) {
                                    label.text = TimeHelper.formatTime(time.time)
                                }
                            }
                            MatchState.NEXT_DAY -> {
                                label.text = TimeHelper.formatTime(time.time) + " " + context.getString(R.string.next_day)
                            }
                            else -> {
                                label.text = TimeHelper.formatWeekTime(time.time)
                            }
                        }
                    } else {
                        label.text = TimeHelper.formatTime(time.time)
                    }
                }
                Schedule.TimeType.UNSET -> {
                    label.text = ""
                }
                Schedule.TimeType.SUNSET -> {
                    label.text = getTwilightString(R.string.sunset, time)
                }
                Schedule.TimeType.SUNRISE -> {
                    label.text = getTwilightString(R.string.sunrise, time)
                }
            }
        }

        /**
         * Appends the signed offset only when it is non-zero; for example, 15 gives "<sunset text>
         * + 15" and -30 gives "<sunset text> - 30".
         */
        private fun getTwilightString(stringId: Int, time: Schedule.ScheduleTime): String {
            var value = context.getString(stringId)
            if (time.offset != 0) {
                if (time.offset > 0) {
                    value += " + ${time.offset}"
                } else {
                    value += " - ${Math.abs(time.offset)}"
                }
            }
            return value
        }

        /**
         * Clears the begin and, unless ends are disabled, the end of every day this row covers.
         */
        fun clear() {
            clearBegin()
            if (schedule.endType !== Schedule.EndType.DISABLED) {
                clearEnd()
            }
        }

        fun clearBegin() {
            for (day in type.range) {
                val time = schedule.getBegin(day)
                time.clear()
            }
        }

        fun clearEnd() {
            for (day in type.range) {
                val time = schedule.getEnd(day)
                time.clear()
            }
        }

        /**
         * Starts from a ScheduleTime built from each day's current begin, applies the change, then
         * stores it with setBegin. For TIME only the time of day changes, so each day keeps its
         * own date; twilight types take only the new offset; UNSET clears it.
         */
        fun updateBegin(startTime: Schedule.ScheduleTime) {
            for (day in type.range) {
                val time = Schedule.ScheduleTime(schedule.getBegin(day))
                time.type = startTime.type
                when (startTime.type) {
                    Schedule.TimeType.TIME -> {
                        time.time = time.time.withTime(startTime.time.toLocalTime())
                    }
                    Schedule.TimeType.SUNRISE -> {
                        time.offset = startTime.offset
                    }
                    Schedule.TimeType.SUNSET -> {
                        time.offset = startTime.offset
                    }
                    Schedule.TimeType.UNSET -> {
                        time.clear()
                    }
                }
                schedule.setBegin(day, time)
            }
        }

        /**
         * Stores a separate ScheduleTime built from newEnd on every day with the date unchanged,
         * so a fixed end weekday is the same for all days. Twilight ends and ends that are neither
         * SAME_DAY nor NEXT_DAY take this path.
         */
        fun updateEnd(newEnd: Schedule.ScheduleTime) {
            for (day in type.range) {
                val time = Schedule.ScheduleTime(newEnd)
                schedule.setEnd(day, time)
            }
        }

        /**
         * For TIME the hour and minute are copied, then the weekday comes from endType: SAME_DAY
         * uses the row's day, NEXT_DAY that day plus one, and any other value the weekday it
         * names. For example, with NEXT_DAY, day 7 is first set to day 7 and then moves one day
         * forward into the following week's Monday.
         */
        fun updateEnd(endTime: Schedule.ScheduleTime, endType: TimeHelper.EndType) {
            for (day in type.range) {
                val time = Schedule.ScheduleTime(schedule.getEnd(day))
                time.type = endTime.type
                when (endTime.type) {
                    Schedule.TimeType.TIME -> {
                        time.time = time.time.withHourOfDay(endTime.time.hourOfDay).withMinuteOfHour(endTime.time.minuteOfHour)
                        time.time = when (endType) {
                            TimeHelper.EndType.SAME_DAY -> time.time.withDayOfWeek(day)
                            TimeHelper.EndType.NEXT_DAY -> time.time.withDayOfWeek(day).plusDays(1)
                            else -> time.time.withDayOfWeek(endType.dayOfWeek!!)
                        }
                    }
                    Schedule.TimeType.SUNSET -> {
                        time.offset = endTime.offset
                    }
                    Schedule.TimeType.SUNRISE -> {
                        time.offset = endTime.offset
                    }
                    Schedule.TimeType.UNSET -> {
                        time.clear()
                    }
                }
                schedule.setEnd(day, time)
            }
        }

        /**
         * Opens a sunrise/sunset dialog for the begin or end of the row's first day. On OK it
         * writes the chosen type and offset into that time, then to every day of the row.
         */
        fun setTwilight(scheduleTime: Schedule.ScheduleTime, isBegin: Boolean = true) {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_sunset_sunrise_picker, null)
            // Offsets run from -60 to 60 in steps of 15, giving nine values, and the picker index
            // maps into this list.
            val offsets = (-60..60).step(15).toList()
            val offsetNames = offsets.map { StringHelper.minOffset(context, it) }
            val offsetPicker: NumberPicker = view.findViewById(R.id.offset_picker)
            val typePicker: NumberPicker = view.findViewById(R.id.type_picker)

            offsetPicker.minValue = 0
            offsetPicker.maxValue = offsets.size - 1
            offsetPicker.displayedValues = offsetNames.toTypedArray()
            offsetPicker.value = offsets.indexOf(scheduleTime.offset)

            typePicker.minValue = 0
            typePicker.maxValue = 1
            typePicker.displayedValues = arrayOf(
                    context.getString(R.string.sunrise),
                    context.getString(R.string.sunset))
            // Index 0 is sunrise and 1 is sunset; any time that is not sunset starts on sunrise.
            typePicker.value = if (scheduleTime.type == Schedule.TimeType.SUNSET) 1 else 0

            context.alert {
                customView = view
                okButton {
                    // The previous type and offset are kept so a declined conflict can restore
                    // them.
                    val oldType = scheduleTime.type
                    val oldOffset = scheduleTime.offset
                    scheduleTime.type = if (typePicker.value == 0) Schedule.TimeType.SUNRISE else Schedule.TimeType.SUNSET
                    scheduleTime.offset = offsets[offsetPicker.value]
                    // resolveTypes[1 - typePicker.value] is the opposite twilight type: choosing
                    // sunset (1) looks for sunrise (index 0) among all days' begins or ends.
                    val resolveTypes = listOf(Schedule.TimeType.SUNRISE, Schedule.TimeType.SUNSET)

                    // There's a conflict if any of the times are sunrise/sunset but the other one.
                    if (ScheduleManager.dayPrefixes.keys.map { if (isBegin) {schedule.getBegin(it)} else {schedule.getEnd(it)} }.any { it.type == resolveTypes[1 - typePicker.value] }) {
                        val template = context.getString(R.string.resolve_twilight_conflict)
                        val values = mapOf(
                                "conflict" to if (scheduleTime.type == Schedule.TimeType.SUNSET) context.getString(R.string.sunrise) else context.getString(R.string.sunset),
                                "current" to if (scheduleTime.type == Schedule.TimeType.SUNSET) context.getString(R.string.sunset) else context.getString(R.string.sunrise)
                        )
                        // Fills the ${conflict} and ${current} placeholders of the template with
                        // the opposite and the chosen twilight names.
                        val message = StrSubstitutor(values).replace(template)
                        // Declining puts the old type and offset back and returns before any day
                        // or row is updated.
                        if (!DialogHelper.confirm(context, message)) {
                            scheduleTime.type = oldType
                            scheduleTime.offset = oldOffset
                            return@okButton
                        }
                    }
                    // An end uses the plain updateEnd, which copies the twilight value to each
                    // day.
                    if (isBegin) {
                        updateBegin(scheduleTime)
                    } else {
                        updateEnd(scheduleTime)
                    }
                    // State is recomputed before the redraw so merging and labels reflect the new
                    // times.
                    state = getMatchingState(type)
                    updateTimes()
                }
            }.show()
        }
    }
}
