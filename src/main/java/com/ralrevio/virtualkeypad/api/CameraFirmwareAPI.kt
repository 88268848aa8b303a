/*
 * Wraps camera firmware calls that go to full URLs given by the caller, through the base API
 * rather than VKAPI. It covers a byte stream delivered on a channel, a peripheral status read,
 * light, move and preset commands, a stream stop and a session request.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel

class CameraFirmwareAPI : API()
{
    companion object
    {
        suspend fun getStream(url: String, scope: CoroutineScope) : Channel<ByteArray>
        {
            // No params are passed; the given scope runs the streaming into the returned
            // channel.
            return API.getStream(url, emptyMap(), scope);
        }

        suspend fun peripheralStatus(url: String) : Deferred<APIResponse>
        {
            val params = hashMapOf<String, Any>()
            return API.get(url, params)
        }

        suspend fun light(url: String, on: Boolean) : Deferred<APIResponse>
        {
            val params = hashMapOf<String, Any>()
            // The light flag is sent as the string 1 or 0, so light(url, true) posts action=1.
            val onInt = if(on) "1" else "0"
            params.put("action", onInt)

            return API.post(url, params);
        }

        suspend fun move(url: String, query: String) : Deferred<APIResponse>
        {
            val params = hashMapOf<String, Any>()
            // The move query is passed through unchanged under the mv key.
            params.put("mv", query);

            return API.post(url, params);
        }

        suspend fun movePreset(url: String, query: String) : Deferred<APIResponse>
        {
            val params = hashMapOf<String, Any>()
            // The preset query is passed through unchanged under the preset key.
            params.put("preset", query);

            return API.post(url, params);
        }

        suspend fun stopStream(path: String) : Deferred<APIResponse>
        {
            val params = hashMapOf<String, Any>()
            // The stop endpoint is the given path with /stop appended: a path ending in /stream
            // becomes /stream/stop.
            val endpoint = "$path/stop"

            return API.post(endpoint, params)
        }

        suspend fun requestSession(url: String): Deferred<APIResponse>
        {
            // The session request posts an empty map.
            return API.post(url, hashMapOf<String, String>())
        }
    }
}
