/*
 * Keeps one shared, in-memory list of keypad profiles and wraps the profile API calls for plain
 * profiles, site profiles and linked profiles. Reads go through promise, whose loader fetches the
 * list, sets the two support flags and replaces profiles. Create, update and delete wait for the
 * server job through JobStatusManager, then clear the cache and call refresh so later reads
 * reflect the change. Most API failures are rethrown as the error that APIParser.errorFor builds.
 * Any change reported by ControlSystemsManager clears the cache.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.OProfileApi
import com.ralrevio.virtualkeypad.api.ProfileAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.Profile
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.SiteProfile
import org.json.JSONObject

object ProfileManager {
    var profiles: MutableList<Profile> = mutableListOf()

    var promise: Promissory<List<Profile>> = Promissory {
        val call = ProfileAPI.get()
        val raw = try {
            APIParser.v2ArrayParser.parse(call.await(), Profile::class.java)
        } catch (e: Exception) { throw APIParser.errorFor(e) }
        // Each flag is true when at least one profile has that option key, so an empty list leaves
        // both false.
        supportsWifiSetup    = raw.any { it.optionMap.containsKey("wifiSetup") }
        supportsEnhancedLockdown = raw.any { it.optionMap.containsKey("lkdnOvrrd") }
        // A new ArrayList copy means clear() empties the cache without changing the list returned
        // to callers.
        profiles = ArrayList(raw)
        raw
    }

    suspend fun get(): List<Profile> = promise.get()

    suspend fun create(profile: Profile): Profile {
        JobStatusManager.waitOnJob(ProfileAPI.create(JSONObject().apply { put("profile", profile.jsonify()) }))
        // Clearing first drops the stale list, so refresh rebuilds it from the server after the
        // job ends.
        clear()
        refresh()
        return profile
    }

    /**
     * Only fetches a template profile and caches nothing.
     */
    suspend fun new(): Profile = try {
        APIParser.namedSingletonParser.parse(ProfileAPI.new().await(), Profile())
    } catch (e: Exception) { throw APIParser.errorFor(e) }

    suspend fun delete(profile: Profile): Profile {
        JobStatusManager.waitOnJob(ProfileAPI.delete(profile.number))
        clear()
        refresh()
        return profile
    }

    suspend fun update(profile: Profile): Profile {
        JobStatusManager.waitOnJob(ProfileAPI.update(profile.number,
            JSONObject().apply { put("profile", profile.jsonify()) }
        ))
        clear()
        refresh()
        return profile
    }

    suspend fun refresh(): List<Profile> {
        // The server refresh job must finish before the list is loaded again.
        JobStatusManager.waitOnJob(ProfileAPI.refresh())
        return promise.get(true)
    }

    suspend fun getSite(): List<SiteProfile> {
        try       {
            // With no current site, 0 is sent as the site id, and the result overwrites profiles.
            val json     = OProfileApi.getSiteProfiles(SiteManager.currentSite?.id ?: 0).await()
            val profiles = APIParser.valueArrayParser.parse(json, SiteProfile::class.java)
            this.profiles = profiles.toMutableList()
            return profiles
        } catch (e: Exception) { throw APIParser.errorFor(e) }
    }

    suspend fun refreshSite():                         List<SiteProfile> = getSite()
    suspend fun getSiteLinkedProfiles():               List<LinkedProfile> {
        val loaded = Pager(
            { pageId ->
                val page = try       {
                    val json = ProfileAPI.getLinked(pageId).await()
                    APIParser.v2ArrayParser.parse(json, LinkedProfile::class.java)
                } catch (e: Exception) { throw APIParser.errorFor(e) }
                // keep only the linked profiles of the current site
                page.filter { it.siteId == SiteManager.currentSite?.id }
            },
            { profile -> profile.id ?: 0 }
        ).loadAll()
        linkedProfiles = loaded
        return loaded
    }

    suspend fun deleteLinkedProfile(linkedProfile: LinkedProfile) {
        // A linked profile without an id is skipped without any call.
        val id = linkedProfile.id ?: return
        JobStatusManager.waitOnJob(ProfileAPI.deleteLinked(id))
    }

    suspend fun updateLinkedProfile(linkedProfile: LinkedProfile): LinkedProfile {
        // A null id returns an empty LinkedProfile instead of throwing.
        val id = linkedProfile.id ?: return LinkedProfile()
        try       {
            val json = ProfileAPI.updateLinked(id, linkedProfile.jsonify()).await()
            return APIParser.namedSingletonParser.parse(json, LinkedProfile())
        } catch (e: Exception) { throw APIParser.errorFor(e) }
    }

    suspend fun saveBatchLinkedProfile(body: JSONObject): Int {
        val json = ProfileAPI.batchLinkedProfileSave(body).await()
        // Returns 0 when the response has no object or lacks the key. Errors here are not wrapped
        // by errorFor.
        return json.`object`?.optInt("scheduled_job_group_id") ?: 0
    }

    suspend fun newLinkedProfile(): LinkedProfile = try {
        APIParser.namedSingletonParser.parse(
            ProfileAPI.newLinked().await(), LinkedProfile()
        )
    } catch (e: Exception) { throw APIParser.errorFor(e) }

    fun clear() {
        profiles.clear()
        promise.clear()
    }

    var supportsWifiSetup:        Boolean = false
    var supportsEnhancedLockdown: Boolean = false
    var linkedProfiles:           List<LinkedProfile> = emptyList()

    init {
        // Registered once, when the object is first initialized.
        ControlSystemsManager.onChange { _, _ -> clear() }
    }
}
