/*
 * Keeps a process-wide cache of credentials keyed by id, filled lazily by a Promissory that
 * fetches every credential id known to UserCodesManager. getAll and allPersonIds read through that
 * promise, while get, update and findCredentialsForPerson work on the map directly. A
 * ControlSystemsManager change clears the map, the promise and PersonsManager, so the next read
 * fetches again.
 */
package com.ralrevio.virtualkeypad.managers

import android.os.Build

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.CredentialsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.Credential

object CredentialsManager {
    var credentials: MutableMap<Int, Credential> = HashMap()
    var promise: Promissory<MutableMap<Int, Credential>>

    init {
        promise = Promissory {
            val allCredentialIds = UserCodesManager.allCredentialIds()
            val promises = CredentialsAPI.get(allCredentialIds)

            // Each batch is parsed and merged into the shared map, and the promise resolves to
            // that same map object rather than to a copy.
            promises.map { deferred ->
                val list = APIParser.parse(deferred, APIParser.v2ArrayParser, Credential::class.java)
                credentials.putAll(list.associateBy { it.id })
                list
            }
            return@Promissory credentials
        }

        // Invalidate cache
        ControlSystemsManager.onChange({ _, _ -> clear() })
    }

    suspend fun getAll(): List<Credential> {
        return promise.get().values.toList()
    }

    private suspend fun get(id: Int): Credential {
        // Reuses the batch endpoint with a one-item list, and first() throws if the response holds
        // no credential.
        val list = APIParser.parse(CredentialsAPI.get(listOf(id)).first(), APIParser.v2ArrayParser, Credential::class.java)
        credentials.putAll(list.associateBy { it.id })
        return list.first()
    }

    fun clear() {
        credentials.clear()
        promise.clear()
        PersonsManager.clear()
    }

    suspend fun getPersonsCredentials(appUsers: List<AppUser>): List<Credential> {
        // Results for every user are collected into this local list, not into the cache, and
        // user.user!! throws for an entry without a user.
        val promises = mutableListOf<suspend () -> List<Credential>>()
        val credentials = mutableListOf<Credential>()
        appUsers.forEach { user ->
            promises.add {
                val list = APIParser.parse({
                    CredentialsAPI.getPersonsCredentials(user.user!!.personId, user.authToken)
                }, APIParser.v2ArrayParser, Credential::class.java)
                credentials.addAll(list)
                list
            }
        }
        awaitAll(*promises.toTypedArray())

        return credentials
    }

    suspend fun update(id: Int, credential: Credential): Credential {
        APIParser.parse { CredentialsAPI.updateCredential(id, credential) }
        // Re-reads the credential after the write so that the cache holds the server's version.
        val updated = get(id)
        credentials[updated.id] = updated
        return updated
    }

    suspend fun tryToDelete(credentialId: Int?) {
        try {
            if (credentialId == null) return
            APIParser.parse { CredentialsAPI.delete(credentialId) }
        } catch (ex: Exception) {
            // Deletion failures are ignored
        }
    }

    suspend fun allPersonIds(): List<Int> {
        // Null, zero and negative person ids are dropped, while duplicates are kept.
        return promise.get().values.mapNotNull { it.personId }.filter { it > 0 }
    }

    fun findCredentialsForPerson(personId: Int?): List<Credential> {
        // Searches only what is already cached, so it finds nothing before the promise has loaded.
        if (personId == null) return mutableListOf()
        return credentials.values.filter { it.personId == personId }
    }

    suspend fun redeem(credential: Credential?) {
        if (credential == null) return
        // authToken stays null when no logged-in user has this person id, and the request is still
        // sent.
        val authToken = LoginManager.users.firstOrNull { it.user?.personId == credential.personId }?.authToken
        val appId = Build.MODEL
        APIParser.parse { CredentialsAPI.redeemCredential(credential.id, appId, authToken) }
    }
}
