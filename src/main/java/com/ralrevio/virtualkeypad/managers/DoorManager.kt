/*
 * Keeps the door lists for the current control system or site and turns raw door status codes into
 * lock states. For a single system, `promise` loads paged device info once, keeps doors of type
 * DOOR, and derives tracked and authority-limited lists. `refresh` runs a device refresh job,
 * reloads that promise and refetches each door's status through the `doorStatuses` cache. For
 * sites, `getSiteDoors` pages site doors, loads their door and zone statuses, and splits tracked
 * doors into regular doors and per-panel elevator groups. A system change clears most lists and
 * both caches, so the next `get` reloads.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.DeviceInformationAPI
import com.ralrevio.virtualkeypad.api.DoorReportsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.GenericOPager
import com.ralrevio.virtualkeypad.helpers.OPager
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Output
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object DoorManager {
    var untrackedDoors: List<Door> = emptyList()
    var trackedDoors: List<Door> = emptyList()
    var doors: List<Door> = emptyList()
    var limitedDoors: List<Door> = emptyList()
    var elevatorDoorsMap: Map<Int, List<Door>> = emptyMap()
    /**
     * Caches a raw status code per door number. The loader returns an empty string when there is
     * no current system or when the "value" array has no first object; `detectStatus` maps the
     * code later.
     */
    var doorStatuses = Polyssory<Int, String> { doorNumber: Int ->
        val systemId = ControlSystemsManager.currentSystem?.id ?: return@Polyssory ""
        DoorReportsAPI.getStatus(doorNumber, systemId).await().`object`!!.getJSONArray("value").optJSONObject(0)?.getString("status") ?: ""
    }
    /**
     * Loaded once and cached until cleared or until `get(true)` is called; with no current system
     * it returns an empty list.
     */
    val promise: Promissory<List<Door>> = Promissory<List<Door>> {
        val systemId = ControlSystemsManager.currentSystem?.id ?: return@Promissory emptyList<Door>()

        // A failure here is ignored so doors still load; `limitedDoors` below then keeps every
        // door if `accessibleDoors` is null.
        try {
            UserAuthorityManager.getAuthorities(ControlSystemsManager.currentSystem)
        } catch (e: Exception) {
        }

        untrackedDoors = Pager<Door>(
            { page: Int -> APIParser.parse(DeviceInformationAPI.get(page, systemId), APIParser.v2ArrayParser, Door::class.java) },
            { it.number }).loadAll().filter { it.deviceType == Door.TYPE.DOOR }
        trackedDoors = untrackedDoors.filter { it.tracked }
        // Here `doors` is the same tracked subset as `trackedDoors`, while the site path also
        // drops elevator doors.
        doors = untrackedDoors.filter { it.tracked }
        // Example: with accessibleDoors [1, 3] and doors 1, 2, 3, limitedDoors is 1 and 3; a null
        // list keeps all three.
        limitedDoors = doors.filter { UserAuthorityManager.accessibleDoors?.contains(it.number) ?: true }
        return@Promissory doors
    };

    /**
     * `trackedDoors` and `elevatorDoorsMap` are not reset here and keep their old values until the
     * next load.
     */
    init {
        ControlSystemsManager.onChange { oldSystem, newSystem ->
            untrackedDoors = emptyList()
            doors = emptyList()
            limitedDoors = emptyList()
            // Clearing the promise makes the next `get()` reload for the new system instead of
            // returning the old system's doors.
            promise.clear()
            doorStatuses.clear()
        }
    }

    fun available(): Boolean {
        return ControlSystemsManager.currentSystem?.servicesManager?.doorEditEnabled ?: false
    }

    suspend fun get(): List<Door> {
        return promise.get()
    }

    suspend fun refresh(): List<Door> {
        return coroutineScope {
            // The job must finish before the promise reloads, so the reload reads updated device
            // info.
            val refreshJob = DeviceInformationAPI.refresh()

            // wait on the job
            JobStatusManager.waitOnJob(refreshJob)
            //evaluate and load the promise
            val doors = promise.get(true)

            // Statuses load in parallel on the IO dispatcher, and each one bypasses the cache
            // because doRefresh is true.
            val statusPromises = doors.map { async(Dispatchers.IO) { loadStatus(it, true) } }
            statusPromises.awaitAll()

            // Runs only if some door that should show real-time status still has no status after
            // loading.
            if (doors.any{ showRTS(it) && it.status.isEmpty() }) {
                OutputManager.getNoTracked()
            }

            //return the tracked doors
            doors
        }
    }

    suspend fun refreshSite() {
    }

    suspend fun uiUpdate(legacyId: String?, d: Door, type: String): List<Output> {
        return if (legacyId != null) {
            uiUpdate(legacyId, d.number, type, d.status)
        } else emptyList<Output>()
    }

    /**
     * Without a legacy id it returns an empty list and logs nothing.
     */
    suspend fun uiUpdate(legacyId: String?, number: Int, type: String, status: String): List<Output> {
        return if (legacyId != null) {
            Logger.log(Logger.Level.ANALYTICS, "Doors", "Lock Unlock Access Door 734 Doors")
            update(legacyId, number, type, status)
        } else emptyList<Output>()
    }

    private suspend fun update(legacyId: String, number: Int, type: String, status: String): List<Output> {
        return OutputManager.update(legacyId, number, type, status)
    }

    suspend fun uiSiteUpdate(d: SiteDoor, type: String): List<Output> {
        val panelId:Int = d.panelId
        val legacyId = SiteManager.currentSite?.systems?.get(panelId)?.panel?.legacyId
        return if (legacyId != null) {
            uiSiteUpdate(legacyId, d.id, d.number, type, d.status)
        } else emptyList<Output>()
    }

    suspend fun uiSiteUpdate(legacyId: String?, id: Int, number: Int, type: String, status: String): List<Output> {
        return if (legacyId != null) {
            Logger.log(Logger.Level.ANALYTICS, "Doors", "Lock Unlock Access Door 734 Doors")
            siteUpdate(legacyId, id, number, type, status)
        } else emptyList<Output>()
    }

    private suspend fun siteUpdate(legacyId: String, id: Int, number: Int, type: String, status: String): List<Output> {
        // "access" in any letter case counts as access-only. For that, a credential only needs the
        // door in `accessibleDoors`; any other status also needs `doorLockUnlock`.
        val accessOnly = status.toUpperCase(Locale.ENGLISH) == "ACCESS"
        // Picks the first credential with a qualifying panel. For example, for "UNLOCK", a panel
        // that lists door id 9 but has doorLockUnlock false does not qualify.
        val authority = SiteManager.currentAuthority?.credentials?.firstOrNull { it.panels.any { it.accessibleDoors.contains(id) && (accessOnly || it.doorLockUnlock) }}
        return if (authority != null) OutputManager.update(legacyId, number, type, status, authority.code) else emptyList()
    }

    /**
     * True only for a door with realTimeStatus that is either a SiteDoor or belongs to a system
     * with real-time events enabled.
     */
    fun showRTS(door: Door): Boolean {
        if (door.realTimeStatus) {
            if (door is SiteDoor) return true
            if (ControlSystemsManager.currentSystem?.servicesManager?.realTimeEventsEnabled == true) {
                return true
            }
        }
        return false
    }

    fun showRTS(): Boolean {
        return ControlSystemsManager.currentSystem?.servicesManager?.realTimeEventsEnabled ?: false
    }

    suspend fun loadStatus(door: Door, doRefresh: Boolean = false) {
        val status = doorStatuses.get(door.number, doRefresh)
        door.status = detectStatus(status)
    }

    private fun detectStatus(status: String): String {
        return when (status) {
            "O" -> "LOCKED"
            "S" -> "UNLOCKED"
            else -> ""
        }
    }

    suspend fun lockdown() {
        DeviceInformationAPI.lockdown().await();
    }

    /**
     * Searches only `doors`, so untracked doors, and elevator doors in site mode, give null.
     */
    fun findByNumber(number: Int): Door? {
        return doors.firstOrNull { it.number == number }
    }

    /**
     * Returns every active DOOR-type site door, untracked ones included, and replaces the
     * manager's lists as it goes. With no current site it returns an empty list and leaves the
     * lists unchanged.
     */
    suspend fun getSiteDoors(): Collection<SiteDoor> {
        return SiteManager.currentSite?.let { site ->
            val siteDoors = OPager<SiteDoor>(
                    { page: Int -> APIParser.parse(DoorReportsAPI.getSiteDoors(site.id, page), APIParser.valueArrayParser, SiteDoor::class.java) })
                    .loadAll().filter{ it.active && it.deviceType == Door.TYPE.DOOR }
            // Statuses are written into these same objects before the lists are built, so every
            // derived list sees them.
            getSiteDoorStatuses(siteDoors)
            untrackedDoors = siteDoors
            trackedDoors = siteDoors.filter { it.tracked }
            doors = trackedDoors.filter { (it as SiteDoor).intendedUsage != ControlSystem.IntendedUsage.ELEVATOR }
            // Filters by SiteDoor id rather than by door number; a null `accessibleDoors` keeps
            // every door.
            limitedDoors = doors.filter { SiteManager.currentAuthority?.accessibleDoors?.let { ad -> ad.contains((it as SiteDoor).id) } ?: true }
            val elevatorDoors = trackedDoors.filter { (it as SiteDoor).intendedUsage == ControlSystem.IntendedUsage.ELEVATOR }
            // Example: elevator doors on panels 5, 5 and 7 give {5: two doors, 7: one door}.
            elevatorDoorsMap = elevatorDoors.groupBy { (it as SiteDoor).panelId }
            return siteDoors
        } ?: emptyList<SiteDoor>()
    }

    /**
     * Any exception while loading is swallowed, so doors keep the statuses they already had.
     */
    suspend fun getSiteDoorStatuses() {
        try {
            getSiteDoorStatuses(untrackedDoors.map { it as SiteDoor })
        } catch (e: Exception) {
            //get over it
        }
    }

    private suspend fun getSiteDoorStatuses(doors: List<SiteDoor>) {
        SiteManager.currentSite?.let { site ->
            val jsonArray = GenericOPager(
                    { page: Int -> DoorReportsAPI.getSiteDoorStatuses(site.id, page).await().`object` }
            ).loadAll()
            // A row matches a door only when both record_number and panel_id agree, because door
            // numbers can repeat across panels; rows with no match are skipped.
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                val door = doors.find {
                    it.number == jsonObj.getInt("record_number")
                            && it.panelId == jsonObj.getInt("panel_id")
                }
                if (door != null) {
                    door.status = detectStatus(jsonObj.getString("status"))
                }
            }
            // Zone statuses are looked up by panel id, and a door whose panel has no entry gets an
            // empty list.
            val statuses = ZoneStatusManager.getSite(site.id)
            doors.forEach {
                val zoneStatuses = statuses[it.panelId] ?: emptyList()
                it.findZoneStatus(zoneStatuses)
            }
        }
    }

    /**
     * Returns without a request when siteId is null or when no credential has a panel that allows
     * lockdown.
     */
    suspend fun siteLockdown(siteId: Int?) {
        if (siteId == null) return
        val authority = SiteManager.currentAuthority?.let { a ->
            a.credentials?.firstOrNull { c ->
                c.panels.any { p ->
                    p.lockdown
                }
            }
        } ?: return
        // The job id falls back to 0 when the response has no object or no "Id".
        val jobId = APIParser.parse { DeviceInformationAPI.lockdownSite(siteId, authority.code) }.`object`?.optInt("Id") ?: 0
        ScheduledJobGroup.hackyJobGroupStatus(jobId)
    }
}
