/*
 * Builds authorized GET calls to the job status service, including a status lookup for one job id.
 */
package com.ralrevio.virtualkeypad.api

class JobStatusAPI : API() {
	companion object {
		suspend fun get(path: String, params: MutableMap<String, Any>? = null) =
				API.get("https://task-status.service.example${path}", API.authorize(params))
	
		suspend fun checkJobStatus(jobId: String) =
				this.get("/1/jobs/$jobId/status")
		
	}
}
