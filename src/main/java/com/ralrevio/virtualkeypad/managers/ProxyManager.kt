/*
 * Asks the proxy at channel.proxyUrl, using the channel's admin credentials, for a verified URL
 * for path. It returns GetProxyResult.url only when its status equals SUCCESS, ignoring case.
 * Otherwise it throws a RejectionError carrying the response.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ProxyAPI
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

class ProxyManager {
    companion object {
        suspend fun verifiedProxy(channel: VideoChannel, path: String): String {
            val response = APIParser.parse { ProxyAPI.verifiedProxy(channel.proxyUrl, path, channel.adminUsername, channel.adminPassword)}
            val json = response.`object`?.getJSONObject("GetProxyResult")
            // A missing object, GetProxyResult or status makes the left side null, so that case
            // also throws instead of reaching the non-null assertion.
            if (json?.getString("status")?.toUpperCase() != "SUCCESS") {
                throw RejectionError(response)
            }
            return json!!.getString("url")
        }
    }
}
