/*
 * Looks up a person's photo URL on the LogosAPI service and fetches raw image bytes from a path.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class PersonPhotosAPI: LogosAPI() {

    companion object {

        suspend fun getPhotoURL(uuid: String, imageSize: String): Deferred<APIResponse> {

            val path = "/api/v1/Users/GetUserImageURL"

            val params = hashMapOf<String, Any>()

            params["UUID"] = uuid
            params["ImageSize"] = imageSize

            return get(path, params)
        }

        suspend fun getPhoto(path: String): Deferred<APIResponse> {
            val params = hashMapOf<String, Any>()

            // Uses getBytes rather than get, with empty params.
            return getBytes(path, params)
        }
    }
}
