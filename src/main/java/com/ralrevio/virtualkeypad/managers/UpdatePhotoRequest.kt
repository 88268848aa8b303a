/*
 * Uploads image bytes as a person's photo, then removes matching cached photo URLs and resumes the
 * continuation with null.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.PersonsAPI
import com.ralrevio.virtualkeypad.helpers.APIHelper
import com.ralrevio.virtualkeypad.then
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal suspend fun updatePhotoRequest(cont: Continuation<Void?>, id: Int, bytes: ByteArray) {
	PersonsAPI.updatePhoto(id, hashMapOf("photo[file]" to APIHelper.makeApiImage(bytes))).then {
		// Drop cached photo URLs of this person so they are fetched again
		PersonsManager.photos.valueMap.keys.filter { it.first == PersonsManager.persons[id]?.photoUuid }.forEach {
			PersonsManager.photos.valueMap.remove(it)
		}
		cont.resume(null)
	}
}
