/*
 * Interceptor that forces a JSON Accept header and gives the chain 30-second connect, read and
 * write timeouts. It turns a socket timeout into a synthetic response instead of an exception.
 */
package com.ralrevio.virtualkeypad.api

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class APIInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Accept value the caller already set.
        val request = chain.request()
                .newBuilder()
                .header("Accept", "application/json").build()

        val timedChain = chain.withConnectTimeout(30, TimeUnit.SECONDS)
                .withReadTimeout(30, TimeUnit.SECONDS)
                .withWriteTimeout(30, TimeUnit.SECONDS)

        // Only SocketTimeoutException is caught, and other IOExceptions still propagate. A timeout
        // reaches callers as a completed response with code 0.
        return try {
            // try the request
            timedChain.proceed(request)
        } catch (e: SocketTimeoutException) {
            // Build a manual response with message "Connection Timeout", an empty body and code 0
            Response.Builder()
                    .protocol(Protocol.HTTP_1_1)
                    .message("Connection Timeout")
                    .body(ResponseBody.create(MediaType.parse("application/json"), ""))
                    .request(request)
                    .code(0)
                    .build()
        }
    }
}
