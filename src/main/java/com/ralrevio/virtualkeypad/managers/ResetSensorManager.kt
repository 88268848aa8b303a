package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ResetSensorAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup

object ResetSensorManager {
    
    /**
     * Resets sensors and waits for the resulting job
     */
    
    suspend fun reset() {
        JobStatusManager.waitOnJob(ResetSensorAPI.reset())
    }

    /**
     * Reset sensors for a site, using the first credential with a panel that allows sensor reset
     */
    suspend fun resetSite(siteId: Int?) {
        // With no site id, or no credential whose panel allows sensor reset, this returns without
        // sending anything.
        siteId ?: return
        val code = SiteManager.getCurrentAuthority()?.credentials?.find {
            it.panels.any { panel -> panel.sensorReset }
        } ?: return
        val response = APIParser.parse { ResetSensorAPI.resetSite(siteId, code.code) }
        // A missing response object or Id yields job 0, which is still passed on.
        val job = response.`object`?.optInt("Id") ?: 0
        ScheduledJobGroup.hackyJobGroupStatus(job)
    }
}
