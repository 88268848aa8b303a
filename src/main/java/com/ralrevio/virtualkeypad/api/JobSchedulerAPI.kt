/*
 * Creates a scheduler job group by posting the given JSON through JobsAPI.
 */
package com.ralrevio.virtualkeypad.api

import org.json.JSONObject

class JobSchedulerAPI : JobsAPI() {
    companion object {
        suspend fun makeJob(`object`: JSONObject) = JobsAPI.post("/api/v1/SchedulerJobGroups/", `object`)
    }

}
