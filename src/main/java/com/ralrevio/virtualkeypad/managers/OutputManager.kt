/*
 * Keeps a cached list of outputs and loads site outputs and site floors from the API. Output calls
 * are awaited through JobStatusManager and parsed as response arrays. get and update store the
 * result in outputs, which findByNumber searches. Site outputs and floors are fetched page by page
 * inside Promissory holders that also keep the loaded lists. A control system change resets both
 * holders and the stored site lists.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.OOutputAPI
import com.ralrevio.virtualkeypad.api.OutputAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.OPager
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.Output
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput

object OutputManager {

    /**
     * Set only by get and update, and read by findByNumber, so it stays null until one of them
     * succeeds.
     */
    var outputs: Collection<Output>? = null

    var siteFloors: Collection<SiteOutput>? = null
    var siteOutputs: Collection<SiteOutput>? = null

    /**
     * Each page request uses the current site's id, or 0 when no site is selected; any parse
     * failure is rethrown as the error APIParser.errorFor builds from it.
     */
    var sitePromise: Promissory<List<SiteOutput>> = Promissory {
        val loadedOutputs = OPager { page ->
            val deferred = OOutputAPI.getSiteOutputs(SiteManager.currentSite?.id ?: 0, page)
            val parser = APIParser.valueArrayParser
            try {
                parser.parse(deferred.await(), SiteOutput::class.java)
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        }.loadAll()

        siteOutputs = loadedOutputs
        return@Promissory loadedOutputs
    }

    /**
     * Same paging and error mapping as sitePromise, but it requests floors and keeps the result in
     * siteFloors.
     */
    var siteFloorsPromise: Promissory<List<SiteOutput>> = Promissory {
        val loadedFloors = OPager { page ->
            val deferred = OOutputAPI.getSiteFloors(SiteManager.currentSite?.id ?: 0, page)
            val parser = APIParser.valueArrayParser
            try {
                parser.parse(deferred.await(), SiteOutput::class.java)
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        }.loadAll()

        siteFloors = loadedFloors
        return@Promissory loadedFloors
    }

    init {
        // Cached site data is dropped whenever the control system changes
        ControlSystemsManager.onChange { _, _ ->
            clear()
        }
    }

    /**
     * Only the site data is reset here; the outputs list from get or update is left as it was.
     */
    internal fun clear() {
        sitePromise.clear()
        siteFloorsPromise.clear()

        siteFloors = null
        siteOutputs = null
    }

    suspend fun get(): List<Output> {
        val response = JobStatusManager.waitOnJob(OutputAPI.get())

        val parser = APIParser.responseArrayParser
        val outputs = try {
            parser.parse(response, Output::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        this@OutputManager.outputs = outputs
        return outputs

    }

    /**
     * The parsed refresh response is discarded; the list returned comes from the following get,
     * which also replaces the cached outputs.
     */
    suspend fun refresh(): List<Output> {
        APIParser.parseResponse { JobStatusManager.waitOnJob(OutputAPI.refresh()) }
        return this.get()
    }

    /**
     * Unlike get, the parsed list is returned without being stored in outputs.
     */
    suspend fun getNoTracked(): List<Output> {
        val response = JobStatusManager.waitOnJob(OutputAPI.getNoTracked())

        val parser = APIParser.responseArrayParser
        try {
            return parser.parse(response, Output::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    /**
     * With a null legacyId no request is made and an empty list is returned; otherwise the
     * output's number and status are passed on.
     */
    suspend fun update(legacyId: String?, output: Output, type: String?): List<Output> {
        return if (legacyId != null) update(legacyId, output.number, type, output.status) else emptyList()
    }

    /**
     * legacyId, type and status are force-unwrapped, so a null in any of them throws
     * NullPointerException before the request is made; a parsed result replaces outputs.
     */
    suspend fun update(legacyId: String?, number: Int, type: String?, status: String?, userCode: String? = null): List<Output> {
        val response = JobStatusManager.waitOnJob(OutputAPI.update(legacyId!!, number, type!!, status!!, userCode))

        val parser = APIParser.responseArrayParser
        val outputs = try {
            parser.parse(response, Output::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        this@OutputManager.outputs = outputs
        return outputs
    }

    /**
     * Searches only the cached list, so it returns null until get, refresh or update has stored
     * one; if numbers repeat, the first match is returned.
     */
    fun findByNumber(number: Int): Output? {
        if (outputs == null) return null

        for (output in outputs!!) {
            if (output.number == number) return output
        }
        return null
    }

    suspend fun getSiteOutputs(): List<SiteOutput> {
        return sitePromise.get()
    }

    suspend fun refreshSiteOutputs(): List<SiteOutput> {
        return sitePromise.get(true)
    }

    suspend fun getSiteFloors(): List<SiteOutput> {
        return siteFloorsPromise.get()

    }

    suspend fun refreshSiteFloors(): List<SiteOutput> {
        return siteFloorsPromise.get(true)
    }

}
