/*
 * Models a group of scheduled jobs: extract reads its id and status, jsonify builds a request body
 * from the group type, panel, email and job list, and isRunning classifies the status. The
 * companion's poller fetches the group by id, parses each response into a fresh instance and stops
 * once isRunning turns false.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.api.JobsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class ScheduledJobGroup : Model() {
    var id = 0
    var status: String? = null
    var templatePanelId = 0
    var groupTypeId = 0
    var email: String? = null
    override fun extract(j: JSONObject) {
        if (j.has("scheduled_job_group_id")) {
            id = j.getInt("scheduled_job_group_id")
        }
        // When both keys are present, "Id" is read second and wins.
        if (j.has("Id")) {
            id = j.getInt("Id")
        }
        if (j.has("GroupStatus")) {
            status = j.getString("GroupStatus")
        }
    }

    /**
     * This reads jobs, so jobs must be assigned first or the lateinit access throws.
     */
    override fun jsonify(): JSONObject {
        val o = JSONObject()
        o.put("SchedulerJobGroupTypeId", groupTypeId)
        o.put("PanelId", templatePanelId)
        o.put("Email", email)
        val a = JSONArray()
        for (j in jobs) {
            a.put(j.jsonify())
        }
        o.put("SchedulerJobs", a)
        return o
    }

    lateinit var jobs: List<ScheduledJob>

    /**
     * A null status or any status not listed counts as finished, which ends the polling loop.
     */
    val isRunning: Boolean
        get() = (status == "running"
                || status == "new"
                || status == "started"
                || status == "acquired")

    companion object {
        // Polls the status of a scheduled job group once a second until it is no longer running.
        suspend fun hackyJobGroupStatus(id: Int) {
            if (id <= 0) {
                return
            }
            while (true) {
                val group = try {
                    APIParser.plainSingletonParser.parse(
                        JobsAPI.hackyGroupJobStatus(id).await(),
                        ScheduledJobGroup::class.java.newInstance()
                    )
                } catch (e: CancellationException) {
                    // This is rethrown unchanged so that coroutine cancellation is not wrapped by
                    // errorFor.
                    throw e
                } catch (e: Exception) {
                    throw APIParser.errorFor(e)
                }
                if (!group.isRunning) {
                    return
                }
                delay(1000)
            }
        }
    }
}
