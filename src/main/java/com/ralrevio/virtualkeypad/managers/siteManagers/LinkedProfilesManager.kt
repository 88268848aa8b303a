/*
 * Loads a linked profile with its nested time schedules and site profiles from the API, then tears
 * that structure down. Schedules are removed one at a time through ScheduleManager, and then the
 * site profiles are flagged and saved as a single batch through ProfileManager.
 */
package com.ralrevio.virtualkeypad.managers.siteManagers

import com.ralrevio.virtualkeypad.api.OProfileApi
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import org.json.JSONException

object LinkedProfilesManager {
    @Throws(JSONException::class)
    suspend fun getLinkedProfilesAndTimeSchedules(linkedProfileId: Int): LinkedProfile {
        val d : LinkedProfile = LinkedProfile()
        val res = OProfileApi.getLinkedProfileWithNested(linkedProfileId).await()
        // If the response object is null, the !! throws a NullPointerException.
        d.extract(res.`object`!!)

        return d
    }

    // Deletes the nested schedules first, then sends the site profiles as a batch marked for deletion.
    suspend fun superLinkedProfileDelete(linkedProfile: LinkedProfile): Int {
        // With no id there is nothing to fetch, so it returns 0 and makes no API calls.
        if (linkedProfile.id == null) return 0
        val myLP = linkedProfile
        val d = getLinkedProfilesAndTimeSchedules(myLP.id!!)
        d.linkedTimeSchedules?.forEach { linkedTimeSchedule ->
            linkedTimeSchedule.schedules?.forEach { schedule ->
                if(schedule.number != 0){
                    ScheduleManager.delete(schedule)
                }
            }
            if(linkedTimeSchedule.id != null) {
                ScheduleManager.deleteLinkedSchedule(linkedTimeSchedule)
            }
        }
        d.siteProfiles?.forEach { siteProfile ->
            siteProfile.doDelete = true
        }

        // The batch uses the freshly fetched site profiles, not any held by the passed-in object.
        val json = myLP.jsonifyBatch(d.siteProfiles, true)
        return ProfileManager.saveBatchLinkedProfile(json)
    }
}
