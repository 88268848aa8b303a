/*
 * Keeps the app's schedule lists for the connected control system and runs schedule create,
 * update, delete and reload calls against ScheduleAPI. For the XR550 family it pages one list of
 * XR schedules. For other panels it loads the arming schedule, favorite schedules and output
 * schedules in parallel, then merges them into `schedules` through updateXTSchedules. Reads go
 * through the Promissory `promise` built from loadPromise. Each mutating call clears that promise,
 * waits on the server job through JobStatusManager, and only then edits the in-memory lists.
 * Linked and site schedules are fetched and parsed on demand and never cached here.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.ScheduleAPI
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.ControlSystemOutput
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XRSchedule
import com.ralrevio.virtualkeypad.models.XTArmingSchedule
import com.ralrevio.virtualkeypad.models.XTFavoriteSchedule
import com.ralrevio.virtualkeypad.models.XTOutputSchedule
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import com.ralrevio.virtualkeypad.views.CellID
import java.net.HttpURLConnection

/**
 * `armingSchedule`, `favorites` and `outputs` hold the XT-style pieces, and `schedules` is the
 * merged or XR list that `find` and `delete` also read; several methods replace these lists with
 * new instances rather than editing them in place.
 */
object ScheduleManager {
    var armingSchedule: XTArmingSchedule? = null
    var schedules: MutableList<Schedule> = mutableListOf()
    var favorites: MutableList<XTFavoriteSchedule> = mutableListOf()
    var outputs: MutableList<XTOutputSchedule> = mutableListOf()

    /**
     * Copies every favorite and removes those that already have a favorite schedule, matched by
     * number through FavoriteManager. For example, with favorites 1, 2 and 3 and a schedule on 2,
     * the result is 1 and 3.
     */
    fun availableFavorites(): Collection<Favorite> {
        val all = ArrayList(FavoriteManager.favorites.values)
        val used = favorites.map { FavoriteManager.findByNumber(it.number) }
        all.removeAll(used)
        return all
    }

    /**
     * Same subtraction for tracked outputs of the current panel, matched by output number; the
     * `!!` throws if no system is selected.
     */
    fun availableOutputs(): Collection<ControlSystemOutput> {
        val all = ArrayList(ControlSystemsManager.currentSystem!!.panel.trackedOutputs.values)
        val used = outputs.map { ControlSystemsManager.currentSystem!!.panel.trackedOutputs[it.number] }
        all.removeAll(used)
        return all
    }

    /**
     * For non-XR panels a non-empty merged list is returned as is. A single-area system returns
     * even when empty. Otherwise it falls through to refresh(), which first asks the panel to
     * refresh before reading again.
     */
    private suspend fun loadPromise(): List<Schedule> {
        when (ControlSystemsManager.currentSystem?.panel?.hardwareFamily) {
            ControlSystemPanel.Family.XR550 -> return getXr()
            else  -> {
                // The three loads run together; each writes its own field, so updateXTSchedules
                // must run only after all of them finish.
                awaitAll({
                    getArming()
                }, {
                    getFavorites()
                }, {
                    getOutputs()
                })
                updateXTSchedules()
                if (schedules.isNotEmpty()) {
                    return schedules
                }
                val singleArea = ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem
                if (singleArea == true) {
                    return schedules
                }
                return refresh()
            }
        }
    }

    val promise = Promissory<List<Schedule>> {
        loadPromise()
    }

    suspend fun get(): List<Schedule> {
        return promise.get()
    }

    /**
     * Unlike get(), this first has the server refresh schedules from the panel, then stores the
     * rebuilt list back into the promise with set.
     */
    suspend fun refresh(): List<Schedule> {
        promise.clear()

        when (ControlSystemsManager.currentSystem?.panel?.hardwareFamily) {
            ControlSystemPanel.Family.XR550 -> return refreshXR()
            else  -> {
                awaitAll({
                    refreshArming()
                }, {
                    refreshFavorites()
                }, {
                    refreshOutputs()
                })
                updateXTSchedules()
                promise.set(schedules)
                return schedules
            }
        }
    }

    /**
     * Logs an analytics event before delegating; the other uiCreate overloads skip logging.
     */
    suspend fun uiCreate(schedule: XRSchedule): XRSchedule {
        Logger.log(Logger.Level.ANALYTICS, "Schedules", "Created Schedules")
        return create(schedule)
    }

    suspend fun create(schedule: XRSchedule): XRSchedule {
        promise.clear()
        val json = schedule.jsonify()
        // The schedule is added locally only after the job finishes, so a failed job leaves
        // `schedules` unchanged.
        JobStatusManager.waitOnJob(ScheduleAPI.createXRSchedule(json))
        schedules.add(schedule)
        return schedule
    }

    suspend fun update(schedule: XRSchedule): XRSchedule {
        promise.clear()
        val json = schedule.jsonify()
        JobStatusManager.waitOnJob(ScheduleAPI.updateXRSchedule(schedule.number, json))
        // Replaces any entry with the same number, so the edited schedule moves to the end:
        // numbers [1,2,3] updated at 2 become [1,3,2].
        this.schedules = schedules.filter { schedule.number != it.number }.toMutableList()
        this.schedules.add(schedule)
        return schedule
    }

    suspend fun update(schedule: XTArmingSchedule): XTArmingSchedule {
        promise.clear()
        val json = schedule.jsonify()
        JobStatusManager.waitOnJob(ScheduleAPI.updateArmingSchedule(json))
        // The single arming schedule is replaced outright and the merged list is rebuilt so
        // `schedules` reflects it.
        armingSchedule = schedule
        updateXTSchedules()
        return schedule
    }

    suspend fun update(schedule: XTFavoriteSchedule): Collection<XTFavoriteSchedule> {
        promise.clear()
        val json = schedule.jsonify()
        JobStatusManager.waitOnJob(ScheduleAPI.updateFavoriteSchedule(schedule.number, json))
        // Builds a new list without the old entry of this number and appends the new one, so no
        // number appears twice.
        val favs = ArrayList(favorites.filter { schedule.number != it.number })
        favs.add(schedule)
        favorites = favs
        updateXTSchedules()
        return favorites
    }

    suspend fun uiCreate(schedule: XTFavoriteSchedule): Collection<XTFavoriteSchedule> {
        return create(schedule)
    }

    suspend fun create(schedule: XTFavoriteSchedule): Collection<XTFavoriteSchedule> {
        promise.clear()
        val json = schedule.jsonify()
        JobStatusManager.waitOnJob(ScheduleAPI.createFavoriteSchedule(json))
        favorites.add(schedule)
        updateXTSchedules()
        return favorites
    }

    suspend fun update(schedule: XTOutputSchedule): Collection<XTOutputSchedule> {
        promise.clear()
        val json = schedule.jsonify()
        JobStatusManager.waitOnJob(ScheduleAPI.updateOutputSchedule(schedule.number, json))
        this.outputs = ArrayList(this.outputs.filter { schedule.number != it.number })
        this.outputs.add(schedule)
        updateXTSchedules()
        return this.outputs
    }

    suspend fun uiCreate(schedule: XTOutputSchedule): Collection<XTOutputSchedule> {
        return create(schedule)
    }

    suspend fun create(schedule: XTOutputSchedule): Collection<XTOutputSchedule> {
        promise.clear()
        val json = schedule.jsonify()
        JobStatusManager.waitOnJob(ScheduleAPI.createOutputSchedule(json))
        this.outputs.add(schedule)
        updateXTSchedules()
        return this.outputs
    }

    /**
     * Single-area systems have no arming schedule, so the field is cleared without a request.
     */
    suspend fun getArming(): XTArmingSchedule? {
        if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true) {
            armingSchedule = null
            return null
        }
        val obj = try {
            APIParser.v2ArrayParser.parse(fetchArmingSchedules().await(), XTArmingSchedule::class.java)
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }

        // An empty array is treated as an error asking the user to refresh rather than as "no
        // schedule".
        if (obj.isEmpty()) {
            throw LocalError(R.string.schedules_need_to_be_refreshed)
        }

        armingSchedule = obj[0]
        return armingSchedule
    }

    suspend fun refreshArming(): XTArmingSchedule? {
        if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true) {
            armingSchedule = null
            return null
        }
        JobStatusManager.waitOnJob(ScheduleAPI.refreshArmingSchedules())
        return getArming()
    }

    suspend fun getFavorites(): List<XTFavoriteSchedule> {
        // The inner catch turns parse and network failures into API errors; the outer catch then
        // treats a 404 as an empty favorites list and rethrows every other APIError.
        try {
            val deferred = ScheduleAPI.favoriteSchedules()
            val obj = try {
                APIParser.v2ArrayParser.parse(deferred.await(), XTFavoriteSchedule::class.java)
            } catch (ex: Exception) {
                throw APIParser.errorFor(ex)
            }
            this.favorites = ArrayList(obj)
            return obj
        } catch (ex: APIError) {
            val resp = ex.response
            if (resp?.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                this.favorites = ArrayList()
                return this.favorites
            } else {
                throw ex
            }
        }
    }

    suspend fun refreshFavorites(): Collection<XTFavoriteSchedule> {
        try {
            // A MissingError from the refresh job is swallowed so the read below still runs.
            APIParser.parseResponse { FavoriteSchedulesRefreshJob()() }
        } catch (ex: MissingError) {
            // ignored; the current list is loaded below
        }
        return getFavorites()
    }

    /**
     * Single-area systems get an empty output list without any request; a 404 is likewise mapped
     * to an empty list.
     */
    suspend fun getOutputs(): List<XTOutputSchedule> {
        try {
            if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true) {
                this.outputs = ArrayList()
                return this.outputs
            }

            val deferred = ScheduleAPI.outputSchedules()
            val obj = try {
                APIParser.v2ArrayParser.parse(deferred.await(), XTOutputSchedule::class.java)
            } catch (ex: Exception) {
                throw APIParser.errorFor(ex)
            }
            this.outputs = ArrayList(obj)
            return obj
        } catch (ex: APIError) {
            val resp = ex.response
            if (resp?.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                this.outputs = ArrayList()
                return this.outputs
            } else {
                throw ex
            }
        }
    }

    suspend fun refreshOutputs(): List<XTOutputSchedule> {
        // The single-area check comes before the refresh job, so no job is started for such
        // systems.
        if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true) {
            this.outputs = ArrayList()
            return this.outputs
        }
        try {
            APIParser.parseResponse { OutputSchedulesRefreshJob()() }
        } catch (ex: MissingError) {
            // ignored; the current list is loaded below
        }
        return getOutputs()
    }

    suspend fun getXr(): List<XRSchedule> {
        // Pager loads every page through fetchXrSchedules, keyed by XrScheduleHashKey, and the
        // full result replaces `schedules`.
        val obj = Pager(::fetchXrSchedules, XrScheduleHashKey).loadAll()
        this.schedules = ArrayList<Schedule>(obj)
        return obj
    }

    suspend fun refreshXR(): List<Schedule> {
        JobStatusManager.waitOnJob(ScheduleAPI.refreshXRSchedules())
        return getXr()
    }

    /**
     * Builds a fresh list in a fixed order: arming schedule first (skipped on single-area systems
     * or when null), then favorites, then outputs.
     */
    private fun updateXTSchedules() {
        val ss = mutableListOf<Schedule>()
        if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem != true) {
            armingSchedule?.let {
                ss.add(it)
            }
        }
        ss.addAll(favorites)
        ss.addAll(outputs)
        schedules = ss
    }

    /**
     * On disconnect only the XT pieces are dropped and `schedules` keeps its last contents; on
     * connect only the promise is cleared; event changes are ignored.
     */
    private fun resetSchedules(event: ControlSystemsManager.Event) {
        when (event) {
            ControlSystemsManager.Event.DISCONNECT   -> {
                favorites = mutableListOf()
                outputs = mutableListOf()
                armingSchedule = null
            }
            ControlSystemsManager.Event.CONNECT      -> {
                promise.clear()
            }
            ControlSystemsManager.Event.EVENT_CHANGE -> return
        }
    }

    /**
     * Maps day numbers to short prefixes with Monday as 1 and Sunday as 7, e.g. 1 gives "mon" and
     * 7 gives "sun". This differs from java.util.Calendar, where Sunday is 1.
     */
    var dayPrefixes: MutableMap<Int, String> = HashMap()

    init {
        dayPrefixes[7] = "sun"
        dayPrefixes[1] = "mon"
        dayPrefixes[2] = "tue"
        dayPrefixes[3] = "wed"
        dayPrefixes[4] = "thu"
        dayPrefixes[5] = "fri"
        dayPrefixes[6] = "sat"
    }

    init {
        ControlSystemsManager.onChange(ClearPromiseOnSystemChange)
    }

    /**
     * Each known type picks its own delete request. An unrecognised subtype throws before any
     * request is made.
     */
    suspend fun delete(s: Schedule): Schedule {
        val opt = when (s) {
            is SiteSchedule -> {
                ScheduleAPI.deleteSiteSchedule(s.number, s.panelId)
            }
            is XRSchedule -> {
                ScheduleAPI.deleteXRSchedule(s.number)
            }
            is XTArmingSchedule -> {
                // The arming schedule cannot be deleted, so it is overwritten with an empty one
                // named from the string resource. update already clears the promise and rebuilds
                // the lists, which is why this branch returns early.
                update(XTArmingSchedule().apply {
                    name = VirtualKeypadApplication.getInstance().getString(R.string.arming_schedule)
                })
                return s
            }
            is XTFavoriteSchedule -> {
                ScheduleAPI.deleteFavoriteSchedule(s.number)
            }
            is XTOutputSchedule -> {
                ScheduleAPI.deleteOutputSchedule(s.number)
            }
            else -> {
                throw RuntimeException("Unknown schedule type")
            }
        }

        // The lists change only after the delete job completes. Each of the three lists then drops
        // entries whose number matches `s`.
        JobStatusManager.waitOnJob(opt)
        promise.clear()

        this.favorites = favorites.filter { it.number != s.number }.toMutableList()
        this.outputs = outputs.filter { it.number != s.number }.toMutableList()
        this.schedules = schedules.filter { it.number != s.number }.toMutableList()

        return s
    }

    /**
     * XR_SCHEDULE searches the merged `schedules` list, while the typed cases read their own
     * field; other cell types yield null.
     */
    fun find(id: CellID): Schedule? {
        return when (id.type) {
            CellID.Type.XR_SCHEDULE       -> schedules.firstOrNull { id.id == it.number }
            CellID.Type.ARMING_SCHEDULE   -> armingSchedule
            CellID.Type.OUTPUT_SCHEDULE   -> outputs.firstOrNull { id.id == it.number }
            CellID.Type.FAVORITE_SCHEDULE -> favorites.firstOrNull { id.id == it.number }
            else                          -> null
        }
    }

    suspend fun newLinkedSchedule(): LinkedTimeSchedule {
        return try {
            // Fetches a server-side template and parses it into a fresh LinkedTimeSchedule created
            // by reflection, so the class needs a no-argument constructor.
            APIParser.namedSingletonParser.parse(ScheduleAPI.newLinkedSchedule().await(), LinkedTimeSchedule::class.java.newInstance())
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun createLinkedSchedule(linkedSchedule: LinkedTimeSchedule): LinkedTimeSchedule {
        val deferred = ScheduleAPI.createLinked(linkedSchedule.jsonify())
        return try {
            APIParser.namedSingletonParser.parse(deferred.await(), LinkedTimeSchedule::class.java.newInstance())
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun deleteLinkedSchedule(s: LinkedTimeSchedule) {
        // A schedule without an id has never been saved, so there is nothing to delete. Errors
        // from this request are not wrapped through APIParser.
        val id = s.id ?: return
        ScheduleAPI.deleteLinkedSchedule(id).await()
    }

    suspend fun getSiteLinkedSchedules(): List<LinkedTimeSchedule> {
        // Loads all pages for the whole account, then keeps only those whose siteId equals the
        // current site's id. With no current site, that id is null and only schedules with a null
        // siteId remain.
        val ret = Pager({
            APIParser.namedArrayParser.parse(ScheduleAPI.getLinkedSchedules(it).await(), LinkedTimeSchedule::class.java)
        }, LinkedScheduleKeySelector).loadAll()
        return ret.filter { it.siteId == SiteManager.currentSite?.id }
    }

    suspend fun updateLinkedSchedule(s: LinkedTimeSchedule) {
        val id = s.id
        // Without an id the call returns silently and sends nothing.
        if (id != null) {
            try {
                ScheduleAPI.updateLinkedSchedule(id, s.jsonify()).await()
            } catch (ex: Exception) {
                throw APIParser.errorFor(ex)
            }
        }
    }

    suspend fun newX1Schedule(panelId: Int): SiteSchedule {
        return try {
            APIParser.namedSingletonParser.parse(ScheduleAPI.newSiteSchedule(panelId).await(), SiteSchedule::class.java.newInstance())
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun getSiteSchedules(): List<SiteSchedule> {
        return try {
            // Uses the value-array parser, unlike the named-array parser used by the
            // doors-and-floors variant below.
            APIParser.valueArrayParser.parse(loadSiteSchedules().await(), SiteSchedule::class.java)
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun getSiteSchedulesWithDoorsAndFloors(): List<SiteSchedule> {
        return try {
            APIParser.namedArrayParser.parse(loadSiteSchedulesWithDoorsAndFloors().await(), SiteSchedule::class.java)
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun getSiteSchedulesForSystem(panelId: Int): List<SiteSchedule> {
        // Pager passes its page argument straight through to the per-system request, keyed by
        // SiteScheduleHashKey.
        return Pager({
            APIParser.namedArrayParser.parse(ScheduleAPI.getSiteSchedulesForSystem(panelId, it).await(), SiteSchedule::class.java)
        }, SiteScheduleHashKey).loadAll()
    }

    suspend fun createSiteSchedule(s: SiteSchedule): SiteSchedule {
        val json = s.jsonify()
        APIParser.parseResponse { createSiteScheduleAndWait(json, s) }
        // After the job, the full site list is reloaded and matched on both number and panelId,
        // since numbers may repeat across panels. If no match is found, an empty SiteSchedule is
        // returned instead of null.
        return getSiteSchedules().find { it.number == s.number && it.panelId == s.panelId } ?: SiteSchedule()
    }

    suspend fun updateSiteSchedule(s: SiteSchedule): SiteSchedule {
        val json = s.jsonify()
        // Same reload-and-match as create, so the caller gets the server's copy rather than the
        // object it passed in.
        APIParser.parseResponse { SiteScheduleUpdateJob(s, json)() }
        return getSiteSchedules().find { it.number == s.number && it.panelId == s.panelId } ?: SiteSchedule()
    }
}
