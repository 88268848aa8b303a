/*
 * Sends an authenticated GET through a proxy. The last path segment is the Base64 form of a target
 * path, with Basic credentials and the current user id sent as playbackId.
 */
package com.ralrevio.virtualkeypad.api

import android.util.Base64
import com.ralrevio.virtualkeypad.managers.LoginManager
import kotlinx.coroutines.Deferred

class ProxyAPI : API() {
    companion object {

        suspend fun verifiedProxy(
                basePath: String,
                pathToEncode: String,
                username: String,
                password: String,
                uuid: Int? = LoginManager.currentUser?.user?.id
        ): Deferred<APIResponse> {

            // The trailing slash is dropped first, so "x/" and "x" encode the same. NO_WRAP keeps
            // line breaks out, and each / in the Base64 output becomes _ so the result stays a
            // single path segment.
            val encodedPath = Base64.encodeToString(
                pathToEncode.removeSuffix("/").toByteArray(),
                Base64.NO_WRAP).replace("/", "_")

            val proxyUrl  = "$basePath$encodedPath"

            // Standard HTTP Basic scheme: username:password Base64 encoded without line breaks.
            val authHeader = "Basic " +
                    Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)

            return get(
                proxyUrl,
                mutableMapOf("playbackId" to uuid.toString()),
                mutableMapOf("Authorization" to authHeader)
            )
        }
    }
}
