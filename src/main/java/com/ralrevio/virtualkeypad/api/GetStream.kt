package com.ralrevio.virtualkeypad.api

import android.net.Uri
import com.ralrevio.virtualkeypad.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.URL

/**
 * Opens a data stream for a given [url] and [params] and sends the resulting bytes to a [Channel].
 *
 * @param url The full URL for the API request.
 * @param params An optional hashmap to be used as query parameters in the request.
 * @param channel Channel which bytes should be sent to.
 */
internal suspend fun API.Companion.getStream(url: String, params: MutableMap<String, Any?>?, channel: Channel<ByteArray>) {
    withContext(Dispatchers.IO) {
        val buffer = ByteArray(8192)

        val uri = Uri.parse(url)
        val builder = uri.buildUpon()
        // A null parameter value is sent as the literal text "null".
        params?.keys?.forEach { builder.appendQueryParameter(it, params[it].toString()) }

        var inputStream: InputStream? = null
        val connection = URL(builder.build().toString()).openConnection()
        try {
            // Milliseconds. Must be set before getInputStream, which is where the connection
            // opens. Reads are not time-bounded here.
            connection.connectTimeout = 2500
            inputStream = connection.getInputStream()
            var bytesRead = inputStream?.read(buffer) ?: -1
            while (bytesRead != -1) {
                // Copy only the bytes read, because the next read overwrites the shared buffer.
                channel.send(buffer.copyOfRange(0, bytesRead))
                bytesRead = inputStream?.read(buffer) ?: -1
            }
        } catch (e: Exception) {
            Logger.log(Logger.Level.ERROR, "StreamError", e.message, e)
            channel.close(e)
        } finally {
            inputStream?.close()
            // Closed on success or failure, so receivers always stop. Errors are logged and
            // close it with their cause above.
            channel.close()
        }
    }
}
