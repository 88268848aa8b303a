/*
 * Edits or creates one XR panel schedule. The companion's edit and create load favorites, doors,
 * areas and, when supported, area information, then start this activity with a schedule parcel and
 * a create flag. init reads those extras, fills the form and adds one switch row per area, door,
 * favorite and tracked output, and each switch writes straight into the schedule's lists.
 * WeekController binds the day times to the same schedule object. prepareSchedule validates the
 * form and copies name, number and the single area flag into the schedule, and both save and
 * submitJob run it before sending anything.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.controllers.WeekController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SystemAreaInformationManager
import com.ralrevio.virtualkeypad.models.Area
import com.ralrevio.virtualkeypad.models.ControlSystemOutput
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XRSchedule

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

open class XRScheduleEditActivity : ScheduleActivity() {
    /**
     * The single object that every switch listener, date picker and WeekController changes in
     * place; save and submitJob send it as it stands.
     */
    lateinit var schedule: XRSchedule
    lateinit var numberView: TextView
    lateinit var nameView: TextView
    lateinit var areaSwitch: Switch
    lateinit var areasView: ViewGroup
    lateinit var tempScheduleView: ViewGroup
    lateinit var tempScheduleCell: ViewGroup
    lateinit var tempScheduleSwitch: Switch
    lateinit var tempScheduleBegin: TextView
    lateinit var tempScheduleEnd: TextView
    lateinit var doorsView: ViewGroup
    lateinit var favoritesView: ViewGroup
    lateinit var outputsView: ViewGroup
    /**
     * Points the base activity at the XR schedule dialog layout.
     */
    override var contentViewId: Int = R.layout.dialog_xr_schedule


    override fun init() {
        // With no extras or no flag the screen behaves as an edit of an existing schedule.
        create = intent.extras?.getBoolean("create") ?: false
        // Without a schedule parcel the activity finishes and init stops here, so none of the
        // views below are looked up.
        val schedule: XRSchedule = intent.extras?.getParcelable("schedule")
                ?: return finish()
        this.schedule = schedule

        numberView = findViewById(R.id.number)
        numberView.text = schedule.number.toString()

        nameView = findViewById(R.id.name)
        nameView.text = schedule.name

        areaSwitch = findViewById(R.id.area_switch)
        areasView = findViewById(R.id.areas)

        tempScheduleView = findViewById(R.id.temp_schedule)
        tempScheduleCell = findViewById(R.id.temp_schedule_layout)
        tempScheduleSwitch = findViewById(R.id.temp_schedule_switch)
        tempScheduleBegin = findViewById(R.id.begin_time)
        tempScheduleEnd = findViewById(R.id.end_time)
        // Runs only after all five temporary-schedule views are found, because it reads every one
        // of them.
        renderTempSchedule()

        doorsView = findViewById(R.id.doors)
        if (DoorManager.doors.size == 0) {
            doorsView.visibility = View.GONE
        } else {
            renderDoors()
        }

        favoritesView = findViewById(R.id.favorites)
        if (FavoriteManager.favorites.isEmpty()) {
            favoritesView.visibility = View.GONE
        } else {
            renderFavorites()
        }

        outputsView = findViewById(R.id.outputs)
        // Only a known, empty tracked-output map hides the section; if the system, panel or map is
        // null the comparison is false and renderOutputs runs with an empty list, so the section
        // stays visible with no rows.
        if (ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.isEmpty() == true) {
            outputsView.visibility = View.GONE
        } else {
            renderOutputs()
        }

        // With per-area scheduling each area gets its own switch; otherwise one switch stands for
        // all areas, checked when any stored number is non-zero, e.g. areas [0] is off and [0, 1]
        // is on.
        if (SystemAreaInformationManager.information.areaSch) {
            renderAreas()
        } else {
            val switchLayout = findViewById<View>(R.id.area_switch_layout)
            switchLayout.visibility = View.VISIBLE
            areaSwitch.isChecked = schedule.areas.any { it != 0 }
        }

        // When editing, the number cannot change: the field is disabled and prepareSchedule never
        // reads it back.
        if (!create) {
            numberView.isEnabled = false
            numberView.setBackgroundResource(R.drawable.rounded_disabled_background)
            val nameTitle = findViewById<TextView>(R.id.name_title)
            nameTitle.text = schedule.name
        }

        findViewById<View>(R.id.save_button)?.setOnClickListener {
            save()
        }

        findViewById<View>(R.id.back_button)?.setOnClickListener {
            finish()
        }

        val daysView = findViewById<ViewGroup>(R.id.days_layout)
        // Constructed only for its effect of binding the day rows in daysView to this schedule;
        // the instance is not kept.
        WeekController(this, daysView, schedule)
        if (LoginManager.inAdministration) renderApply()
    }

    // Other panels keep their own areas, doors, favorites and outputs.
    override suspend fun submitJob(verb: String) {
        // Validation runs first, so a form that fails the checks or has no day times sends nothing
        // to appliedSystems.
        if (prepareSchedule()) submitXRJobGroup(schedule, appliedSystems, verb, listOf("area_ids", "door_ids", "favorite_ids", "output_ids"))
    }

    private fun renderTempSchedule() {
        // A null system or null capabilities counts as unsupported and hides both the section and
        // the date cell.
        if (ControlSystemsManager.currentSystem?.capabilities?.temporaryScheduling == true) {
            tempScheduleView.visibility = View.VISIBLE
            tempScheduleSwitch.isChecked = schedule.tempSchedule
            // isChecked is set before the listener is attached, so that assignment fires no
            // callback; the line after the listener sets the cell's initial visibility instead.
            tempScheduleSwitch.setOnCheckedChangeListener { _, enabled ->
                schedule.tempSchedule = enabled
                tempScheduleCell.visibility = if (enabled) { View.VISIBLE } else { View.GONE }
            }
            tempScheduleCell.visibility = if (schedule.tempSchedule) { View.VISIBLE } else { View.GONE }

            tempScheduleBegin.text = TimeHelper.formatWeekMonthDay(schedule.tempScheduleBeginDate)
            tempScheduleBegin.setOnClickListener {
                showTimeDialog(tempScheduleBegin, schedule.tempScheduleBeginDate)
            }

            tempScheduleEnd.text = TimeHelper.formatWeekMonthDay(schedule.tempScheduleEndDate)
            tempScheduleEnd.setOnClickListener {
                showTimeDialog(tempScheduleEnd, schedule.tempScheduleEndDate)
            }
        } else {
            tempScheduleView.visibility = View.GONE
            tempScheduleCell.visibility = View.GONE
        }
    }

    private fun showTimeDialog(fromView: TextView, time: DateTime) {
        // DatePicker months start at zero, so month 0 becomes January; the new value is midnight
        // UTC on the picked day.
        DialogHelper.monthDayDialog(this, time, DatePicker.OnDateChangedListener { _, year, month, day ->
            val newTime = DateTime(year, month + 1, day, 0, 0, DateTimeZone.UTC)
            // The view's identity picks the field to update, and any view other than the begin
            // view updates the end date.
            if (fromView === tempScheduleBegin) {
                tempScheduleBegin.text = TimeHelper.formatWeekMonthDay(newTime)
                schedule.tempScheduleBeginDate = newTime
            } else {
                tempScheduleEnd.text = TimeHelper.formatWeekMonthDay(newTime)
                schedule.tempScheduleEndDate = newTime
            }
        })
    }

    private fun renderAreas() {
        val inflater = LayoutInflater.from(this)
        for (area in AreasManager.areas) {
            inflateArea(area, inflater, areasView)
        }
    }

    /**
     * The row is inflated without attaching and then added by hand. The initial check state comes
     * from schedule.areas before the listener is set, so rendering adds no numbers. Later toggles
     * add or remove the area number.
     */
    fun inflateArea(area: Area, inflater: LayoutInflater, parent: ViewGroup) {
        val areaView = inflater.inflate(R.layout.partial_checkable, parent, false)
        val nameView = areaView.findViewById<TextView>(R.id.name)
        val onSwitch = areaView.findViewById<Switch>(R.id.on_switch)

        nameView.text = area.name
        onSwitch.isChecked = schedule.areas.contains(area.number)

        onSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                schedule.areas.add(area.number)
            } else {
                schedule.areas.remove(area.number)
            }
        }

        parent.addView(areaView)
    }

    private fun renderDoors() {
        val inflater = LayoutInflater.from(this)
        for (door in DoorManager.doors) {
            inflateDoor(door, inflater, doorsView)
        }
    }

    /**
     * Same row pattern as inflateArea, backed by schedule.doors and keyed by door number.
     */
    fun inflateDoor(door: Door, inflater: LayoutInflater, parent: ViewGroup) {
        val doorView = inflater.inflate(R.layout.partial_checkable, parent, false)
        val nameView = doorView.findViewById<TextView>(R.id.name)
        val onSwitch = doorView.findViewById<Switch>(R.id.on_switch)

        nameView.text = door.name
        onSwitch.isChecked = schedule.doors.contains(door.number)

        onSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                schedule.doors.add(door.number)
            } else {
                schedule.doors.remove(door.number)
            }
        }

        parent.addView(doorView)
    }

    private fun renderFavorites() {
        val inflater = LayoutInflater.from(this)
        // Rows follow the iteration order of the favorites map's values.
        for (favorite in FavoriteManager.favorites.values) {
            inflateFavorite(favorite, inflater, favoritesView)
        }
    }

    /**
     * Same row pattern as inflateArea, backed by schedule.favorites.
     */
    fun inflateFavorite(favorite: Favorite, inflater: LayoutInflater, parent: ViewGroup) {
        val favoriteView = inflater.inflate(R.layout.partial_checkable, parent, false)
        val nameView = favoriteView.findViewById<TextView>(R.id.name)
        val onSwitch = favoriteView.findViewById<Switch>(R.id.on_switch)

        nameView.text = favorite.name
        onSwitch.isChecked = schedule.favorites.contains(favorite.number)

        onSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                schedule.favorites.add(favorite.number)
            } else {
                schedule.favorites.remove(favorite.number)
            }
        }

        parent.addView(favoriteView)
    }

    private fun renderOutputs() {
        val inflater = LayoutInflater.from(this)

        // Any null along the system, panel and outputs chain yields no rows.
        val outputs: Iterable<ControlSystemOutput> = ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.values
                ?: listOf()
        for (output in outputs) {
            inflateOutput(output, inflater, outputsView)
        }
    }

    /**
     * Same row pattern as inflateArea, backed by schedule.outputs and keyed by output number.
     */
    fun inflateOutput(output: ControlSystemOutput, inflater: LayoutInflater, parent: ViewGroup) {
        val outputView = inflater.inflate(R.layout.partial_checkable, parent, false)
        val nameView = outputView.findViewById<TextView>(R.id.name)
        val onSwitch = outputView.findViewById<Switch>(R.id.on_switch)

        nameView.text = output.name
        onSwitch.isChecked = schedule.outputs.contains(output.number)

        onSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                schedule.outputs.add(output.number)
            } else {
                schedule.outputs.remove(output.number)
            }
        }

        parent.addView(outputView)
    }

    protected fun prepareSchedule(): Boolean {
        val validator = Validator()
        // The name must be present and at least 3 characters long, and the number must be present;
        // validator.valid() decides whether to go on.
        val nameValidation = validator.validate(nameView,
                Validator.present,
                Validator.minLength(3))
        nameValidation.validate(numberView,
                Validator.present)
        if (!validator.valid()) {
            return false
        }

        var hasSchedule = false
        // The schedule counts as set if any day has a begin or end whose type is not UNSET; if
        // every day is UNSET, an error alert is shown and false is returned.
        for (dayNumber in ScheduleManager.dayPrefixes.keys) {
            if (schedule.getBegin(dayNumber).type != Schedule.TimeType.UNSET) {
                hasSchedule = true
            }
            if (schedule.getEnd(dayNumber).type != Schedule.TimeType.UNSET) {
                hasSchedule = true
            }
        }

        if (!hasSchedule) {
            DialogHelper.alert(this, R.string.error_no_schedule)
            return false
        }

        // Name and number are copied only after every check passes; the switch lists, however,
        // have already changed while the user toggled them.
        schedule.name = nameView.text.toString()
        if (create) {
            schedule.number = Integer.parseInt(numberView.text.toString())
        }
        if (!SystemAreaInformationManager.information.areaSch) {
            // Without per-area scheduling the area list is replaced with one element: [1] when the
            // switch is on, [0] when it is off.
            schedule.areas = if (areaSwitch.isChecked) {
                mutableListOf(1)
            } else {
                mutableListOf(0)
            }
        }

        return true
    }

    protected open fun save() {
        // A failed preparation has already reported its problem, so save returns without a network
        // call.
        if (!prepareSchedule()) {
            return
        }

        uiTryTo {
            val dialog = ProgressDialog(this@XRScheduleEditActivity)
            dialog.setTitle(R.string.saving)
            dialog.show()

            try {
                // Creating uses uiCreate and editing uses update. On success the progress dialog
                // closes and the screen finishes.
                if (create) {
                    ScheduleManager.uiCreate(schedule)
                } else {
                    ScheduleManager.update(schedule)
                }

                dialog.dismiss()

                finish()
            } catch (e: APIError) {
                dialog.dismiss()
                alert {
                    titleResource = R.string.error
                    message = e.message ?: ""
                }.show()
            }
        }
    }

    companion object {
        /**
         * The progress dialog covers loading. If load fails, the dialog is cancelled and the error
         * is rethrown to the caller. Otherwise the activity starts in edit mode with s, and
         * finally cancels the dialog.
         */
        suspend fun edit(context: Context, s: XRSchedule) {
            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
            } catch (e: Throwable) {
                dialog.cancel()
                throw e
            }

            try {
                context.startActivity<XRScheduleEditActivity>("schedule" to s, "create" to false)
            } finally {
                dialog.cancel()
            }
        }

        /**
         * Loads the same way as edit, then picks a free number. When none is left it shows the
         * out-of-schedules alert and returns, and finally still cancels the dialog after the hide.
         */
        suspend fun create(context: Context) {
            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
            } catch (e: Throwable) {
                dialog.cancel()
                throw e
            }

            try {
                val number = nextXRNumber()
                if (number < 0) {
                    context.alert(R.string.error, R.string.out_of_schedules).show()

                    dialog.hide()

                    return
                }

                // initialize runs before the number is set, so the chosen number is the one that
                // ends up in the schedule.
                val schedule = XRSchedule()
                schedule.initialize()
                schedule.number = number
                context.startActivity<XRScheduleEditActivity>("schedule" to schedule, "create" to true)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun load() {
            // Favorites, doors and areas are always fetched, and area information is added only
            // when the system supports it. All of them are passed to awaitAll together.
            val promises = mutableListOf<suspend () -> Unit>(
                    { FavoriteManager.get() },
                    { DoorManager.get() },
                    { AreasManager.get() }
            )
            if (SystemAreaInformationManager.supportsAreaInformation()) {
                promises.add { SystemAreaInformationManager.get() }
            }
            awaitAll(*promises.toTypedArray())
        }

        // First schedule number from 1 to 99 not yet in use, or -1 when all are taken
        private fun nextXRNumber(): Int {
            val takenNumbers = HashSet<Int>()
            // Each existing schedule's number is recorded; for example, with 1, 2 and 4 taken, the
            // loop below returns 3.
            for (schedule in ScheduleManager.schedules) {
                takenNumbers.add((schedule as XRSchedule).number)
            }
            for (i in 1..99) {
                if (!takenNumbers.contains(i)) {
                    return i
                }
            }
            return -1
        }
    }
}
