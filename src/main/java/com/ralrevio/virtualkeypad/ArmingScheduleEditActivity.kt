/*
 * Activity for editing an XT arming schedule. The companion's edit() shows a progress dialog,
 * loads area settings, then starts this activity with the schedule and create set to false. init()
 * reads those extras, closes the screen if no schedule came with them, and wires the week and
 * area-settings controllers and the buttons. Both save() and submitJob() first run
 * prepareSchedule(), which alerts and stops on an incomplete schedule.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.controllers.AreaSettingsController
import com.ralrevio.virtualkeypad.controllers.WeekController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XTArmingSchedule

import org.jetbrains.anko.startActivity

class ArmingScheduleEditActivity : ScheduleActivity() {
    internal lateinit var schedule: XTArmingSchedule
    internal var nameView: TextView? = null
    lateinit var weekController: WeekController
    var areaSettingsController: AreaSettingsController? = null

    companion object {
        suspend fun load() {
            awaitAll(
                    { AreaSettingsController.load() }
            )
        }

        suspend fun edit(context: Context, s: XTArmingSchedule) {
            val dialog = ProgressDialog(context)
            dialog.show()

            // The dialog is cancelled in finally, so it closes even when load or startActivity
            // throws.
            try {
                load()

                context.startActivity<ArmingScheduleEditActivity>(
                        "schedule" to s,
                        "create" to false)
            } finally {
                dialog.cancel()
            }
        }
    }

    override var contentViewId = R.layout.dialog_arming_schedule

    override fun init() {
        // Missing extras default to false, so the screen is treated as editing an existing
        // schedule.
        create = intent?.extras?.getBoolean("create") ?: false

        intent?.extras?.getParcelable<XTArmingSchedule>("schedule")?.let {
            schedule = it
        } ?: run {
            finish()
            return
        }

        findViewById<View>(R.id.back_button)?.setOnClickListener { finish() }

        val areaSettingsRoot = findViewById<View>(R.id.area_settings_root_view)
        areaSettingsController = AreaSettingsController(this, areaSettingsRoot, this, true)

        weekController = WeekController(this,
                findViewById<View>(R.id.days_layout) as ViewGroup,
                schedule,
                R.string.disarm,
                R.string.arm)

        findViewById<View>(R.id.save_button)?.setOnClickListener {
            uiTryTo ({ save() })
        }
        // Apply controls are rendered only when LoginManager.inAdministration is true.
        if (LoginManager.inAdministration) renderApply()
    }

    override suspend fun submitJob(verb: String) {
        // When the check fails nothing is submitted; prepareSchedule has already shown the alert.
        if (prepareSchedule()) submitXTArmingJobGroup(schedule, appliedSystems, verb)
    }

    // The schedule needs at least one begin and one end time set
    private fun prepareSchedule(): Boolean {
        var hasB = false
        var hasE = false
        // Begin and end are tracked across all days, so a begin set only on day 1 and an end only
        // on day 3 passes. Each key must parse as an Int.
        for (p in ScheduleManager.dayPrefixes) {
            val day = p.key.toInt()
            if (schedule.getBegin(day).type != Schedule.TimeType.UNSET)
                hasB = true
            if (schedule.getEnd(day).type != Schedule.TimeType.UNSET)
                hasE = true
        }

        if (!hasB || !hasE) {
            DialogHelper.alert(this, R.string.error_no_schedule_open_close)
            return false
        }

        return true
    }

    suspend fun save() {
        // Validation runs before the dialog appears, so an invalid schedule never shows a progress
        // dialog.
        if (!prepareSchedule()) return

        val dialog = ProgressDialog(this)
        dialog.setTitle(R.string.saving)
        dialog.show()

        uiTryTo({
            awaitAll(
                    { ScheduleManager.update(schedule) },
                    { areaSettingsController?.save() }
            )
            dialog.dismiss()
            finish()
        }, {
            // The error path does not call finish, and the dialog is dismissed only while the
            // activity is not finishing.
            if (!isFinishing) dialog.dismiss()
        })
    }
}
