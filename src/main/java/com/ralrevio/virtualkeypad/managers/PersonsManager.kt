/*
 * Keeps a process-wide map of Person records by id and a cache of photo bitmaps, and loads both
 * through the persons and photos APIs. The lazy promise collects ids from credentials and users,
 * fetches them and fills the map, and get, getAll(ids) and create merge their results into the
 * same map. Every photo lookup, whether by person, id or URL, reduces to a uuid and size key into
 * the photos cache. A control-system change clears the promise and the photos cache, while
 * getSitePersons replaces the map outright.
 */
package com.ralrevio.virtualkeypad.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.LogosAPI.ImageSize
import com.ralrevio.virtualkeypad.api.PersonPhotosAPI
import com.ralrevio.virtualkeypad.api.PersonsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.BitMapInputStreamHelper
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup
import com.ralrevio.virtualkeypad.models.siteModels.OPERATIONS
import com.ralrevio.virtualkeypad.models.siteModels.SitePerson

import java.net.URL

import kotlin.coroutines.suspendCoroutine

import org.json.JSONException

object PersonsManager {

    /**
     * Most methods merge into this map by id, but getSitePersons assigns a new map, which drops
     * every entry loaded before.
     */
    var persons: MutableMap<Int, Person> = hashMapOf()
    var promise = Promissory {
        val personsCredentialsIDs = CredentialsManager.allPersonIds()
        val usersPersonIDs = UserManager.getUsers().map { it.personId }
        // The two id lists are concatenated, so an id may appear twice; putAll by id still keeps
        // one entry per person.
        val promisesList = PersonsAPI.get(personsCredentialsIDs + usersPersonIDs)
        // Each response is stored as soon as it has been parsed
        promisesList.map { personPromise ->
            APIParser.parse(personPromise, APIParser.v2ArrayParser, Person::class.java)
                .also { personsList -> persons.putAll(personsList.associateBy { it.id!! }) }
        }
        // Returns the map instance that is current when the block runs, so later merges by get or
        // create into that same map show up in the result.
        return@Promissory persons
    }

    /**
     * Entries already in persons are kept; only the promise and the photo cache are cleared.
     */
    fun clear() {
        promise.clear()
        photos.clear()
    }

    suspend fun getAll(): List<Person> = promise.get().values.toList()

    /**
     * Null ids are dropped and nothing is returned; results only land in persons.
     */
    suspend fun getAll(ids: List<Int?>) {
        val idsNotNull = ids.filterNotNull()
        val promisesList = PersonsAPI.get(idsNotNull)
        promisesList.map { personPromise ->
            APIParser.parse(personPromise, APIParser.v2ArrayParser, Person::class.java)
                .also { personsList -> persons.putAll(personsList.associateBy { it.id!! }) }
        }
    }

    /**
     * Throws from first() if the response holds no person, and from !! if a returned person has no
     * id.
     */
    suspend fun get(id: Int): Person {
        val promise = PersonsAPI.get(listOf(id)).first()
        val personsList = APIParser.parse(promise, APIParser.v2ArrayParser, Person::class.java)
        persons.putAll(personsList.associateBy { it.id!! })
        return personsList.first()
    }

    /**
     * Copies only visibleEmail onto the given person; a missing array or "person" key, or any
     * parse error, leaves it unchanged.
     */
    suspend fun show(person: Person) {
        val id = person.id ?: return
        val response = APIParser.parse { showPersonRequest(id) }
        try {
            val loadedJson = response.array?.getJSONObject(0)?.getJSONObject("person") ?: return
            val loadedPerson = Person()
            loadedPerson.extract(loadedJson)
            person.visibleEmail = loadedPerson.visibleEmail
        } catch (e: Exception){
            return
        }
    }

    suspend fun getPhoto(
        p: Person?,
        size: ImageSize = ImageSize.Thumb
    ): Bitmap? = getPhoto(p?.photoUuid, size)

    /**
     * Only looks in the cached map, so an id not loaded yet gives null without a request.
     */
    suspend fun getPhoto(
        id: Int?,
        size: ImageSize = ImageSize.Thumb
    ): Bitmap? = persons[id]?.let { getPhoto(it, size) }

    suspend fun getPhoto(
        url: URL?,
        size: ImageSize = ImageSize.Thumb
    ): Bitmap? {
        // For a URL ending in "/abc123.jpg", the last segment "abc123.jpg" is split at ".jpg",
        // giving the uuid "abc123".
        val uuid = url?.toString()?.split("/")?.last()
                       ?.split("\\.[a-z]+".toRegex())?.first() ?: return null
        return getPhoto(uuid, size)
    }

    /**
     * Each size of a photo has its own cache entry, because the key pairs the uuid with the size.
     */
    suspend fun getPhoto(uuid: String?, size: ImageSize = ImageSize.Thumb): Bitmap? {
        return photos.get(Pair(uuid, size))
    }

    suspend fun update(
        id: Int,
        person: Person
    ): Person {
        // The update response is discarded, and the person is fetched again so the map and the
        // returned value match the server.
        APIParser.parse { updatePersonRequest(id, person) }
        return get(id)
    }

    @Throws(JSONException::class)
    suspend fun create(
        credentialId: Int,
        firstName: String,
        lastName: String
    ): Person {
        val promise = PersonsAPI.createPerson(credentialId, firstName, lastName)
        val p = APIParser.parse(promise, APIParser.namedSingletonParser, Person::class.java)
        // Throws if the created person comes back without an id.
        persons[p.id!!] = p
        return p
    }

    /**
     * Loader that resolves the photo path, downloads the file, decodes the bytes and passes them
     * to drawCirclular; it throws LocalError when decoding returns null.
     */
    var photos = Polyssory<Pair<String?, ImageSize>, Bitmap?> { key ->
        if (key.first == null) return@Polyssory null
        val path = APIParser.parse({ photoUrlRequest(key) }, APIParser.stringValueParser)
        return@Polyssory PersonPhotosAPI.getPhoto(path).await()
            .let { file ->
                BitmapFactory.decodeByteArray(file.data, 0, file.data.size)
                    ?.let { ViewHelper.drawCirclular(it) }
                    ?: throw LocalError(R.string.failed_to_make_thumbnail)
            }
    }

    init {
        // Runs on first access to the object, and from then on every control-system change calls
        // clear.
        ControlSystemsManager.onChange { _, _ -> clear() }
    }

    suspend fun updatePhoto(
        id: Int?,
        bm: Bitmap
    ) {
        if (id == null) return
        val task = BitMapInputStreamHelper()
        // The callback is set before execute so it is in place when the task delivers the stream;
        // this coroutine stays suspended until the continuation handed to updatePhotoRequest is
        // resumed.
        suspendCoroutine<Void?> { continuation ->
            task.setCallBack { stream ->
                updatePhotoRequest(continuation, id, stream)
            }
            task.execute(bm)
        }
        // Only the persons promise is cleared; the photos cache is left as it is.
        promise.clear()
    }

    suspend fun getSitePersons(): List<Person> {
        // Returns an empty list without a request when there is no current user or site.
        val currentUserId = LoginManager.currentUser?.accessibleId ?: return emptyList()
        val currentSiteId = SiteManager.currentSite?.id ?: return emptyList()
        val sitePersonsList = APIParser.parse(
            { getSitePersonsRequest(currentUserId, currentSiteId) }, APIParser.arrayParser,
            SitePerson::class.java
        )
        persons = sitePersonsList.associateBy { it.id!! }.toMutableMap()
        return persons.values.toList()
    }

    suspend fun saveSitePerson(
        customerId: Int?,
        person: SitePerson
    ): Int? {
        if (customerId == null) return null
        // Every user code of a credential flagged isFromInvalid gets inv_code = true in its
        // remoteParams before sending.
        person.credentialList.filter { it.isFromInvalid }.forEach { it.userCodeList.forEach { it.remoteParams["inv_code"] = true } }
        val params = mutableMapOf<String, Any>()
                .apply {
                    // Sends -1 when there is no current site.
                    this["site_id"] = SiteManager.currentSite?.id ?: -1
                }
        val response = APIParser.parse { saveSitePersonRequest(customerId, person, params) }
        // optInt gives 0 when the key is missing, so 0 is also passed on.
        val job_id = response.`object`?.optInt("job_group_id") ?: 0
        ScheduledJobGroup.hackyJobGroupStatus(job_id)
        // Only the first invalid credential's event is set to false, keyed by site id and event
        // id, with 0 for either when missing.
        person.credentialList.firstOrNull { it.isFromInvalid }?.let {
            EventManager.siteClientEventPromises.set(Pair(SiteManager.currentSite?.id ?: 0, it.invalidEventId ?: 0L), false)
        }

        return response.`object`?.optInt("person_id")
    }

    suspend fun deleteSitePerson(
        customerId: Int?,
        person: SitePerson
    ) {
        if (customerId == null) return
        // Marks the person, all of its credentials and their user codes, and only the users whose
        // accessibleId equals customerId (with their permissions) as DELETE, then sends the whole
        // person.
        person.operation = OPERATIONS.DELETE
        person.credentialList.forEach { cred ->
            cred.userCodes.forEach { it.operation = OPERATIONS.DELETE }
            cred.operation = OPERATIONS.DELETE
        }
        person.usersList.filter { it.accessibleId == customerId }
            .forEach { user ->
                user.userPermissions.forEach { (_, permission) ->
                    permission.operation = OPERATIONS.DELETE
                }
                user.operation = OPERATIONS.DELETE
            }
        val params = mutableMapOf<String, Any>()
            .apply {
                this["site_id"] = SiteManager.currentSite?.id ?: -1
            }
        val response = APIParser.parse { deleteSitePersonRequest(customerId, person, params) }
        val job_id = response.`object`?.optInt("job_group_id") ?: 0
        ScheduledJobGroup.hackyJobGroupStatus(job_id)
    }

}
