/*
 * Base screen for schedule editors that can apply one schedule to several control systems through
 * the job scheduler. renderApply shows the systems panel, builds one switch per eligible system
 * and turns the save button into an apply button. Clicking it loads job types and groups, then
 * calls the subclass's submitJob with ADD, UPDATE or DELETE. Subclasses implement submitJob and
 * can use the submit helpers, which build jobs, wrap them in a group and post it.
 * appliedSystemsMap is set only in renderApply, so appliedSystems fails if read before that call.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.JobScheduleTypesManager
import com.ralrevio.virtualkeypad.managers.JobSchedulerManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.XRSchedule
import com.ralrevio.virtualkeypad.models.XTArmingSchedule
import com.ralrevio.virtualkeypad.models.XTFavoriteSchedule
import com.ralrevio.virtualkeypad.models.XTOutputSchedule

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONException

abstract class ScheduleActivity : ExtendedActivity() {
    /**
     * When true, apply submits ADD at once; otherwise the user chooses between pushing and
     * deleting.
     */
    protected var create: Boolean = false
    protected lateinit var appliedSystemsMap: Map<Int, Switch>
    /**
     * Recomputed on each read from the switches' current state, e.g. {1: on, 2: off} gives the id
     * set {1}.
     */
    protected val appliedSystems get() = appliedSystemsMap.filterValues { it.isChecked }.keys

    protected fun renderApply() {
        // The safe call leaves layouts without this panel unchanged instead of throwing.
        findViewById<View>(R.id.systems_dialog)?.visibility = View.VISIBLE
        // Only systems with multi-panel schedule permission, schedule editing and the current panel's hardware family
        val systems = ControlSystemsManager.systems!!.values
                .filter {
                    // The !! on systems throws if the systems map has not been loaded.
                    val userPermission = UserManager.user.userPermissions[it.id]
                    val servicesManager = it.servicesManager
                    userPermission != null && userPermission.multiPanelSchedulesEnabled
                            && servicesManager != null && servicesManager.scheduleEditEnabled
                            && it.panel.hardwareFamily == ControlSystemsManager.currentSystem?.panel?.hardwareFamily
                }
        // The switches are keyed by system id, and the filtered values are copied into a new
        // ArrayList for the helper.
        appliedSystemsMap = ViewHelper.renderApplyToSystems(this, findViewById<View>(R.id.systems_list) as LinearLayout, ArrayList (systems))

        findViewById<TextView>(R.id.save_button)?.apply {
            setText(R.string.apply)
            // Anko's coroutine onClick runs the handler as a coroutine, which is what allows the
            // suspend calls below.
            onClick {
                // The job and group types name what the scheduler is asked to do.
                awaitAll({ JobScheduleTypesManager.types() }, { JobScheduleTypesManager.groups() })
                if (create)
                    submitJob("ADD")
                else when (DialogHelper.selectDialog(this@ScheduleActivity, "", arrayOf(getString(R.string.push_to_systems), getString(R.string.delete_from_systems)))) {
                    null -> null
                    0 -> submitJob("UPDATE")
                    else -> submitJob("DELETE")
                }
            }
        }
    }

    /**
     * Receives "ADD", "UPDATE" or "DELETE" from the apply click.
     */
    protected abstract suspend fun submitJob(verb: String)

    @Throws(JSONException::class)
    suspend protected fun submitXTArmingJobGroup(schedule: XTArmingSchedule, systems: Collection<Int>, verb: String) {
        // Jobs are built from the schedule, the system ids and the verb, grouped under the same
        // verb, then posted; a JSONException from any step propagates to the caller.
        val jobs = JobSchedulerManager.readyXTScheduleJobs(schedule, systems, verb)
        val group = JobSchedulerManager.readyXTScheduleGroup(jobs, verb)
        return JobSchedulerManager.postGroup(group)
    }

    @Throws(JSONException::class)
    suspend protected fun submitXTFavoriteJobGroup(schedule: XTFavoriteSchedule, systems: Collection<Int>, verb: String) {
        // Uses the same XT job and group builders as the arming variant, with a favorite schedule.
        val jobs = JobSchedulerManager.readyXTScheduleJobs(schedule, systems, verb)
        val group = JobSchedulerManager.readyXTScheduleGroup(jobs, verb)
        return JobSchedulerManager.postGroup(group)
    }

    @Throws(JSONException::class)
    suspend protected fun submitXTOutputJobGroup(schedule: XTOutputSchedule, systems: Collection<Int>, verb: String) {
        // Uses the same XT builders again, with an output schedule.
        val jobs = JobSchedulerManager.readyXTScheduleJobs(schedule, systems, verb)
        val group = JobSchedulerManager.readyXTScheduleGroup(jobs, verb)
        return JobSchedulerManager.postGroup(group)
    }

    @Throws(JSONException::class)
    suspend protected fun submitXRJobGroup(schedule: XRSchedule, systems: Collection<Int>, verb: String, attributes: Collection<String>) {
        // XR jobs also take the attribute names to include, and use the XR group builder.
        val jobs = JobSchedulerManager.readyXRScheduleJobs(schedule, systems, verb, attributes)
        val group = JobSchedulerManager.readyXRScheduleGroup(jobs, verb)
        return JobSchedulerManager.postGroup(group)
    }
}
