/*
 * Polls the job status API until a job reaches a wanted state, and turns each failure into a typed
 * error. The waitOnJob entry points find a job id in a response or a pending call, then hand it to
 * the lambda-based poller. waitOnStagedJob does the same for a target stage. Both loops wait 500
 * ms after each pending result and throw TimeoutError once their attempts run out.
 */
package com.ralrevio.virtualkeypad.managers

import android.util.Log

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.JobStatusAPI
import com.ralrevio.virtualkeypad.api.NetworkError
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.api.TimeoutError

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

/**
 * Object to handle errors from job calls and polling for job completion
 */
object JobStatusManager {

    /**
     * Loops run 0..MAX_LOADS inclusive, so there are up to 121 polls, which is about a minute at
     * 500 ms each.
     */
    private const val MAX_LOADS = 120

    /**
     * Method to check if the job is responding to web calls
     * @param jobData json response from api call to get job
     */
    suspend fun waitOnStagedJob(jobData: APIResponse, targetStage: String) : APIResponse  {
        // The response must carry an object with job_number, or this line throws.
        val jobId = jobData.`object`!!.getString("job_number")
        return checkStagedJobStatus(jobId, targetStage)
    }

    internal suspend fun checkStagedJobStatus(jobId: String, targetStage: String): APIResponse {
        var response = APIResponse()
        for (i in 0..MAX_LOADS) {
            response = JobStatusAPI.checkJobStatus(jobId).await()
            val json = response.`object` ?: throw NetworkError(response)
            val status = json.get("status").toString()
            if (status == "error") {
                throw RejectionError(response)
            }
            val jStage = json.optString("stage") ?: ""
            // Only pending is expected here, and the call returns once the job reports
            // targetStage. Any other status, success included, is logged and thrown as APIError.
            when (status) {
                "pending" -> {
                    if (jStage != targetStage) {
                        delay(500)
                        continue
                    } else {
                        return response
                    }
                }
                else -> {
                    Log.e("jobstatus", "$status $jStage")
                    throw APIError(response)
                }
            }
        }

        throw TimeoutError(response)
    }

    suspend fun waitOnJob(jobData: APIResponse) : APIResponse {
        // Array responses are not jobs and pass through unchanged.
        jobData.array?.let {
            return jobData
        }
        val json = jobData.`object` ?: throw NetworkError(jobData)
        // The id comes from job_number, else from job.uuid. If neither exists, the response is
        // returned without polling.
        var job: String? = json.optString("job_number", null)
        if (job == null) {
            val jobObj = json.optJSONObject("job")
            if (jobObj != null) {
                job = jobObj.getString("uuid")
            }
        }
        job?.let {
            return waitOnJob(it, jobData)
        }
        return jobData
    }

    /**
     * Wait for the job to be complete
     * @param jobId uuid of the job.
     * @param initialTask the response of the initialTask
     */
    suspend fun waitOnJob(jobId :String, initialTask: APIResponse):APIResponse  {
        // The call is wrapped in a lambda so the poller can re-issue it on each attempt.
        return waitOnJob( { JobStatusAPI.checkJobStatus(jobId) }, initialTask)
    }

    internal suspend fun waitOnJob(caller : suspend () -> Deferred<APIResponse>, initialTask: APIResponse) : APIResponse {
        var response: APIResponse? = null
        for (i in 0..MAX_LOADS) {
            response = caller().await()
            val json = response.`object` ?: throw NetworkError(response)
            // The status may sit in a nested job object or at the top level.
            val jobObj = json.optJSONObject("job") ?: json
            val status = jobObj.get("status").toString()
            // Statuses other than these three skip the delay and poll again at once.
            when (status) {
                "pending" -> {
                    delay(500)
                }
                "success" -> {
                    // Connect permissions are updated from the finished job before it is returned.
                    UserAuthorityManager.setConnectPermissions(jobObj)
                    return response
                }
                "error" -> {
                    throw RejectionError(response, initialTask)
                }
            }
        }
        // The loop always runs at least once, so response is set by this point.
        throw TimeoutError(R.string.not_responding, response!!, initialTask)
    }

    /**
     * Wait for the pending api call, then for the job it started to complete
     * @param job pending api call
     */
    suspend fun waitOnJob(job: Deferred<APIResponse>): APIResponse{
        // The initial call is awaited first, then the job id found in its result is followed.
        val response = job.await()

        return waitOnJob(response)
    }
}
