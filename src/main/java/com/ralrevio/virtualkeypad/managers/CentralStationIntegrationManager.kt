/*
 * Loads and caches central station integration data (features, selection options, emergency
 * contacts and test status) for the currently selected control system through GraphQL. Each data
 * kind has a Promissory block that fetches by system id, parses into a fresh model instance,
 * stores it in the matching field and returns it. When no system is selected, a block returns
 * whatever is already stored instead of fetching. A change of control system clears all four
 * promises. The write operations look up the system id from the features, send the change, then
 * clear and re-read the affected promise.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.GraphQLAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationEmergencyContacts
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationFeatures
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationSelectionOptions
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationTestStatus

object CentralStationIntegrationManager {
    /**
     * Last parsed results, written only by the promise blocks below; clear() does not reset them,
     * so with no system selected a block can return data from an earlier system.
     */
    var features: CentralStationIntegrationFeatures? = null
    var selectionOptions: CentralStationIntegrationSelectionOptions? = null
    var emergencyContacts: CentralStationIntegrationEmergencyContacts? = null
    var testStatus: CentralStationIntegrationTestStatus? = null

    /**
     * With a system selected this awaits the query, parses it and overwrites features before
     * returning it; with none it skips the network entirely.
     */
    var featuresPromise = Promissory {
        if (ControlSystemsManager.currentSystem == null) return@Promissory this@CentralStationIntegrationManager.features
        val data = GraphQLAPI.getCentralStationIntegrationInfo(ControlSystemsManager.currentSystem?.id ?: 0)
        val parser = APIParser.gqlSingletonParser
        features = try {
            // newInstance() needs a no-arg constructor on the model, and a new empty instance is
            // filled on every run rather than the old one.
            parser.parse(data.await(), CentralStationIntegrationFeatures::class.java.newInstance())
        } catch (e: Exception) {
            // Any exception, from the await or from parsing, is rethrown as whatever
            // APIParser.errorFor builds, and features keeps its previous value.
            throw APIParser.errorFor(e)
        }
        this@CentralStationIntegrationManager.features
    }
    /**
     * Same fetch, parse and store steps as featuresPromise, for the selection options query.
     */
    var selectionOptionsPromise = Promissory {
        if (ControlSystemsManager.currentSystem == null) return@Promissory this@CentralStationIntegrationManager.selectionOptions
        val data = GraphQLAPI.getSelectionOptions(ControlSystemsManager.currentSystem?.id ?: 0)
        val parser = APIParser.gqlSingletonParser
        selectionOptions = try {
            parser.parse(data.await(), CentralStationIntegrationSelectionOptions::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        this@CentralStationIntegrationManager.selectionOptions
    }
    var contactsPromise = Promissory {
        if (ControlSystemsManager.currentSystem == null) return@Promissory this@CentralStationIntegrationManager.emergencyContacts
        val data = GraphQLAPI.getEmergencyContacts(ControlSystemsManager.currentSystem?.id ?: 0)
        val parser = APIParser.gqlSingletonParser
        emergencyContacts = try {
            parser.parse(data.await(), CentralStationIntegrationEmergencyContacts::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        this@CentralStationIntegrationManager.emergencyContacts
    }
    var testPromise = Promissory {
        if (ControlSystemsManager.currentSystem == null) return@Promissory this@CentralStationIntegrationManager.testStatus
        val data = GraphQLAPI.getSystemTestExpiration(ControlSystemsManager.currentSystem?.id ?: 0)
        val parser = APIParser.gqlSingletonParser
        testStatus = try {
            parser.parse(data.await(), CentralStationIntegrationTestStatus::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        this@CentralStationIntegrationManager.testStatus
    }

    /**
     * Registered on first use of this object; both callback arguments are ignored and every system
     * change clears all four promises.
     */
    init {
        ControlSystemsManager.onChange { _, _ -> clear() }
    }

    fun clear() {
        featuresPromise.clear()
        selectionOptionsPromise.clear()
        contactsPromise.clear()
        testPromise.clear()
    }

    /**
     * Unlike the three getters below, this checks for a system itself and returns null rather than
     * the stored features when none is selected.
     */
    suspend fun getFeatures(): CentralStationIntegrationFeatures? {
        if (ControlSystemsManager.currentSystem != null) {
            return featuresPromise.get()
        }
        return null
    }

    /**
     * No system check here; the promise block handles that case by returning the stored value.
     */
    suspend fun getSelectionOptions(): CentralStationIntegrationSelectionOptions? = selectionOptionsPromise.get()

    suspend fun getContacts(): CentralStationIntegrationEmergencyContacts? = contactsPromise.get()

    suspend fun getTestStatus(): CentralStationIntegrationTestStatus? = testPromise.get()

    suspend fun startSystemTest(minutes: Int): CentralStationIntegrationTestStatus? {
        if (ControlSystemsManager.currentSystem != null) {
            // May trigger a features fetch first, since the mutation is keyed by the features'
            // systemId rather than the control system id.
            val systemId = getFeatures()?.systemId ?: ""
            val data = GraphQLAPI.setSystemTest(systemId, minutes)
            val parser = APIParser.gqlSingletonParser
            try {
                // The parsed status is discarded; parsing only surfaces API errors, which skip the
                // clear and re-read below.
                parser.parse(data.await(), CentralStationIntegrationTestStatus::class.java.newInstance())
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
            // Cleared before getTestStatus so the status is read again after the change on the
            // server.
            testPromise.clear()
            return getTestStatus()
        }
        return null
    }

    /**
     * Same steps as startSystemTest, using the end test mutation.
     */
    suspend fun endSystemTest(): CentralStationIntegrationTestStatus? {
        if (ControlSystemsManager.currentSystem != null) {
            val systemId = getFeatures()?.systemId ?: ""
            val data = GraphQLAPI.endSystemTest(systemId)
            val parser = APIParser.gqlSingletonParser
            try {
                parser.parse(data.await(), CentralStationIntegrationTestStatus::class.java.newInstance())
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
            testPromise.clear()
            return getTestStatus()
        }
        return null
    }

    /**
     * Returns nothing; after a successful save the contacts promise is cleared and getContacts
     * reloads the stored contacts.
     */
    suspend fun saveEmergencyContacts(contacts: CentralStationIntegrationEmergencyContacts) {
        if (ControlSystemsManager.currentSystem != null) {
            val systemId = getFeatures()?.systemId ?: ""
            val data = GraphQLAPI.saveEmergencyContacts(systemId, contacts)
            val parser = APIParser.gqlSingletonParser
            try {
                parser.parse(data.await(), CentralStationIntegrationEmergencyContacts::class.java.newInstance())
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
            contactsPromise.clear()
            getContacts()
        }
    }
}
