/*
 * Fetches the scheduler's group types and job types through JobsAPI GET requests.
 */
package com.ralrevio.virtualkeypad.api

class JobScheduleTypesAPI : JobsAPI() {
    companion object {
        suspend fun getGroupTypes() = JobsAPI.get("/api/v1/SchedulerJobGroupTypes")
        suspend fun getJobTypes() = JobsAPI.get("/api/v1/SchedulerJobTypes")
    }

}
