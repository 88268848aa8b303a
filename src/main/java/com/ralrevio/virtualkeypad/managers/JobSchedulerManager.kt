/*
 * Builds scheduled-job groups that apply a user code or schedule change to several panels, and
 * posts them. Each ready method makes one ScheduledJob per panel id. It maps the verb to a remote
 * action and takes type ids from JobScheduleTypesManager by keys built from the verb. Schedule
 * jobs are then wrapped by readyXTScheduleGroup or readyXRScheduleGroup, while readyUserJob
 * returns its own group; postGroup serializes a group and sends it. Group builders and
 * readyXRScheduleJobs read ControlSystemsManager.currentSystem with !!, so a current system must
 * be set before they are called.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.JobSchedulerAPI
import com.ralrevio.virtualkeypad.models.ScheduledJob
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.XRSchedule
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.models.XTArmingSchedule
import com.ralrevio.virtualkeypad.models.XTFavoriteSchedule
import com.ralrevio.virtualkeypad.models.XTOutputSchedule
import com.ralrevio.virtualkeypad.models.XTUserCode

import org.json.JSONException
import org.json.JSONObject

object JobSchedulerManager {

    suspend fun postGroup(group : ScheduledJobGroup) {
        // Suspends until the API call made from the group's JSON completes; any failure there
        // reaches the caller.
        JobSchedulerAPI.makeJob(group.jsonify()).await()
    }

    /**
     * Any verb other than ADD or UPDATE, including an unknown one, maps to DELETE.
     */
    private fun getRemoteAction(verb : String) : String {
        return when (verb) {
            "ADD" -> "POST"
            "UPDATE" -> "PUT"
            else -> "DELETE"
        }
    }

    /**
     * With verb UPDATE and type T, each job gets type UPDATE_T_USER_V2 and the group gets
     * UPDATE_T_USER; getValue throws NoSuchElementException if either key is absent.
     */
    @Throws(JSONException::class)
    fun readyUserJob(userCode : UserCode, systems : Collection<Int>, verb : String, type : String) : ScheduledJobGroup {
        val result = ArrayList<ScheduledJob>()
        // At most one of these casts is non-null, and the payload prefers the XT form when
        // present.
        val xrUserCode = if (userCode is XRUserCode) userCode else null
        val xtUserCode = if (userCode is XTUserCode) userCode else null
        for (system in systems) {
            val job = ScheduledJob()
            // Only UPDATE and DELETE name the existing item by its number; ADD jobs leave
            // selectedItem unset.
            if (verb != "ADD") {
                job.selectedItem = userCode.number
            }
            job.panelId = system
            job.jobTypeId = JobScheduleTypesManager.jobTypes.getValue("${verb}_${type}_USER_V2").id
            job.remoteAction = getRemoteAction(verb)

            // DELETE jobs carry no payload; for ADD and UPDATE the code must be an XTUserCode or
            // XRUserCode, or the !! below throws NullPointerException.
            if (verb != "DELETE") {
                val temp = JSONObject()
                temp.put("user_code", (xtUserCode?.jsonify() ?: xrUserCode!!.jsonify()))
                job.remoteJson = temp
            }

            result.add(job)
        }

        val group = ScheduledJobGroup()
        group.groupTypeId = JobScheduleTypesManager.jobGroups.getValue("${verb}_${type}_USER").id
        group.templatePanelId = ControlSystemsManager.currentSystem!!.id
        // Copies the built list into a new ArrayList for the group.
        group.jobs = ArrayList<ScheduledJob>(result)
        group.email = UserManager.user.person?.visibleEmail
        return group
    }

    /**
     * Arming schedules always target item "01" for UPDATE and DELETE, and their JSON is sent
     * without a wrapping key, unlike the favorite and output overloads.
     */
    @Throws(JSONException::class)
    fun readyXTScheduleJobs(schedule : XTArmingSchedule, systems : Collection<Int>, verb : String) : Collection<ScheduledJob> {
        val result = ArrayList<ScheduledJob>()
        for (system in systems) {
            val job = ScheduledJob()
            if (verb != "ADD") {
                job.selectedItem = "01"
            }
            job.panelId = system
            job.jobTypeId = JobScheduleTypesManager.jobTypes.getValue("${verb}_ARM_SCHEDULE").id
            job.remoteAction = getRemoteAction(verb)

            if (verb != "DELETE") {
                job.remoteJson = schedule.jsonify()
            }

            result.add(job)
        }
        return result
    }

    @Throws(JSONException::class)
    fun readyXTScheduleJobs(schedule : XTFavoriteSchedule, systems : Collection<Int>, verb : String) : Collection<ScheduledJob> {
        val result = ArrayList<ScheduledJob>()
        for (system in systems) {
            val job = ScheduledJob()
            if (verb != "ADD") {
                job.selectedItem = schedule.number.toString()
            }
            job.panelId = system
            // Indexing with !! throws NullPointerException when the key is missing, where getValue
            // in the overload above throws NoSuchElementException.
            job.jobTypeId = JobScheduleTypesManager.jobTypes["${verb}_FAV_SCHEDULE"]!!.id
            job.remoteAction = getRemoteAction(verb)

            if (verb != "DELETE") {
                val temp = JSONObject()
                temp.put("favorite_schedule", schedule.jsonify())
                job.remoteJson = temp
            }

            result.add(job)
        }
        return result
    }

    @Throws(JSONException::class)
    fun readyXTScheduleJobs(schedule : XTOutputSchedule, systems : Collection<Int>, verb : String) : Collection<ScheduledJob> {
        val result = ArrayList<ScheduledJob>()
        for (system in systems) {
            val job = ScheduledJob()
            if (verb != "ADD") {
                job.selectedItem = schedule.number.toString()
            }
            job.panelId = system
            job.jobTypeId = JobScheduleTypesManager.jobTypes["${verb}_OUT_SCHEDULE"]!!.id
            job.remoteAction = getRemoteAction(verb)

            if (verb != "DELETE") {
                val temp = JSONObject()
                temp.put("output_schedule", schedule.jsonify())
                job.remoteJson = temp
            }

            result.add(job)
        }
        return result
    }

    /**
     * The attributes apply only to jobs for panels other than the current system.
     */
    @Throws(JSONException::class)
    fun readyXRScheduleJobs(schedule : XRSchedule, systems : Collection<Int>, verb : String, attributes : Collection<String>) : Collection<ScheduledJob> {
        val result = ArrayList<ScheduledJob>()
        for (system in systems) {
            val job = ScheduledJob()
            if (verb != "ADD") {
                job.selectedItem = schedule.number.toString()
            }
            job.panelId = system
            job.jobTypeId = JobScheduleTypesManager.jobTypes["${verb}_XR_SCHEDULE"]!!.id
            job.remoteAction = getRemoteAction(verb)

            if (verb != "DELETE") {
                // The current panel gets the full schedule, other panels only the given attributes
                val scheduleObj = if (system == ControlSystemsManager.currentSystem!!.id) schedule.jsonify() else schedule.prune(attributes)
                val temp = JSONObject()
                temp.put("time_schedule", scheduleObj)
                job.remoteJson = temp
            }

            result.add(job)
        }
        return result
    }

    /**
     * Groups every XT schedule kind under the same verb_XT_SCHEDULE type, so arming, favorite and
     * output jobs can share one group for the same verb.
     */
    @Throws(JSONException::class)
    fun readyXTScheduleGroup(jobs : Collection<ScheduledJob>, verb : String) : ScheduledJobGroup {
        val schGroup = ScheduledJobGroup()
        schGroup.groupTypeId = JobScheduleTypesManager.jobGroups["${verb}_XT_SCHEDULE"]!!.id
        schGroup.templatePanelId = ControlSystemsManager.currentSystem!!.id
        schGroup.jobs = ArrayList<ScheduledJob>(jobs)
        schGroup.email = UserManager.user.person?.visibleEmail
        return schGroup
    }

    @Throws(JSONException::class)
    fun readyXRScheduleGroup(jobs : Collection<ScheduledJob>, verb : String) : ScheduledJobGroup {
        val schGroup = ScheduledJobGroup()
        schGroup.groupTypeId = JobScheduleTypesManager.jobGroups["${verb}_XR_SCHEDULE"]!!.id
        schGroup.templatePanelId = ControlSystemsManager.currentSystem!!.id
        schGroup.jobs = ArrayList<ScheduledJob>(jobs)
        schGroup.email = UserManager.user.person?.visibleEmail
        return schGroup
    }

}
