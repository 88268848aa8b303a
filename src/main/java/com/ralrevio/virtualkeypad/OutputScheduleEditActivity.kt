/*
 * Lets the user create or edit a weekly output schedule. The companion's create or edit starts the
 * activity with a parcelled schedule and a create flag; init reads them, wires the buttons, and
 * shows either the fixed output's title or an output selector. WeekController gets the same
 * schedule object that prepareSchedule later checks. Both save and submitJob run prepareSchedule
 * first. After that, save creates or updates through ScheduleManager and closes on success, while
 * submitJob sends a job group to appliedSystems.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.controllers.WeekController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XTOutputSchedule

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class OutputScheduleEditActivity : ScheduleActivity() {

    override var contentViewId: Int = R.layout.dialog_output_schedule
    internal lateinit var schedule: XTOutputSchedule
    internal lateinit var outputSelect: ViewGroup

    lateinit var outputName: TextView
    lateinit var titleView: TextView

    override fun init() {

        // If the extras or the key are missing this is false, so the screen defaults to update
        // mode.
        create = (intent.extras?.getBoolean("create")) ?: false

        // Without a parcelled schedule the activity closes and init returns at once, leaving the
        // lateinit views unassigned.
        schedule = intent.extras?.getParcelable("schedule") as XTOutputSchedule? ?: let {
            finish()
            return
        }

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.save_button).setOnClickListener {
            uiTryTo {
                save()
            }
        }

        val daysLayout = findViewById<View>(R.id.days_layout) as ViewGroup
        outputSelect = findViewById<View>(R.id.output_select) as ViewGroup
        outputName = findViewById<View>(R.id.output_name) as TextView
        titleView = findViewById<View>(R.id.output_title) as TextView

        // A number of 0 means no output is chosen yet. A nonzero number fixes the output, so the
        // title is filled in and the selector is hidden. For example, number 3 with no matching
        // output shows the default_output string with its number placeholder replaced by 3.
        if (schedule.number != 0) {

            val output = OutputManager.findByNumber(schedule.number)

            if (output == null) {
                val template = getString(R.string.default_output)
                val values = HashMap<String, String>().apply {
                    put("number", schedule.number.toString())
                }
                val name = StrSubstitutor(values).replace(template)
                titleView.text = name
            } else {
                titleView.text = output.name
            }

            outputSelect.visibility = View.GONE

        }

        renderSelector()

        WeekController(this, daysLayout, schedule, R.string.on, R.string.off)
        if (LoginManager.inAdministration) renderApply()

    }

    override suspend fun submitJob(verb: String) {
        // When validation fails nothing is sent, and the alert raised by prepareSchedule is the
        // only feedback.
        if (prepareSchedule()) submitXTOutputJobGroup(schedule, appliedSystems, verb)
    }

    private fun prepareSchedule(): Boolean {

        if (schedule.number == 0) {
            DialogHelper.alert(this, R.string.error_no_output)
            return false
        }

        // The loop does not stop early: one set begin or end time on any single day is enough. For
        // example, only a Monday end time passes, while all days UNSET fails.
        var valid = false

        // At least one day needs a begin or end time
        for (day in ScheduleManager.dayPrefixes.keys) {
            if (schedule.getBegin(day).type !== Schedule.TimeType.UNSET) {
                valid = true
            }
            if (schedule.getEnd(day).type !== Schedule.TimeType.UNSET) {
                valid = true
            }
        }

        if (!valid) {
            DialogHelper.alert(this, R.string.error_no_schedule)
            return false
        }

        return true

    }

    /**
     * Runs inside uiTryTo from the save button. Validation failures return before any progress
     * dialog is shown.
     */
    suspend private fun save() {

        if (!prepareSchedule()) {
            return
        }

        val progressDialog = ProgressDialog(this@OutputScheduleEditActivity)
        progressDialog.setTitle(R.string.saving)
        progressDialog.show()

        // finish runs only after the create or update call returns. An APIError shows its message
        // (or an empty one) and keeps the screen open. finally dismisses the progress dialog on
        // every path, including exceptions other than APIError.
        try {
            if (create) {
                ScheduleManager.uiCreate(schedule)
            } else {
                ScheduleManager.update(schedule)
            }
            finish()
        } catch (e: APIError) {
            alert {
                titleResource = R.string.error
                this.message = e.message ?: ""
            }.show()
        } finally {
            progressDialog.dismiss()
        }

    }

    /**
     * Called from init and again after an output is picked, so the label switches from the prompt
     * to the chosen output's name.
     */
    private fun renderSelector() {

        if (schedule.number == 0) {
            outputName.setText(R.string.select_an_output)
            outputSelect.setOnClickListener {
                DialogHelper.showOutputDialog(
                    this@OutputScheduleEditActivity,
                    R.string.output,
                    ScheduleManager.availableOutputs()
                ).done { output ->
                    schedule.number = output.number
                    renderSelector()
                }
            }
        } else {
            // Requires a current control system, and reads the name from its panel's
            // trackedOutputs rather than from OutputManager as init does. An untracked number
            // falls back to the default_output template.
            val panel = ControlSystemsManager.currentSystem!!.panel
            val selectedOutput = panel.trackedOutputs[schedule.number]

            if (selectedOutput == null) {
                val template = getString(R.string.default_output)
                val values = HashMap<String, String>().apply {
                    put("number", schedule.number.toString())
                }
                val name = StrSubstitutor(values).replace(template)
                outputName.text = name
            } else {
                outputName.text = selectedOutput.name
            }
        }

    }

    companion object {

        /**
         * Opens the editor with a new XTOutputSchedule and create set to true. The progress dialog
         * is cancelled in finally even if load or startActivity throws.
         */
        suspend fun create(context: Context) {
            val progressDialog = ProgressDialog(context)
            progressDialog.show()
            try {
                load()
                context.startActivity<OutputScheduleEditActivity>("schedule" to XTOutputSchedule(), "create" to true)
            } finally {
                progressDialog.cancel()
            }
        }

        /**
         * Same flow as create, but passes the given schedule with create set to false, so save
         * calls ScheduleManager.update.
         */
        suspend fun edit(context: Context, schedule: XTOutputSchedule) {
            val progressDialog = ProgressDialog(context)
            progressDialog.show()
            try {
                load()
                context.startActivity<OutputScheduleEditActivity>("schedule" to schedule, "create" to false)
            } finally {
                progressDialog.cancel()
            }
        }

        /**
         * Has no body, so create and edit show their progress dialog only briefly.
         */
        suspend fun load() {
            // Nothing to load
        }

    }

}
