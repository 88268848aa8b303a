/*
 * Signs each outgoing OkHttp request with an authorization header built from its body, a server
 * nonce and a fresh client nonce, and adds device identity headers. Server nonces come from a
 * shared queue that successful responses refill through their X-unikey-nonce header. When the
 * queue is empty, a separate nonce call is made and the thread blocks until it succeeds or its
 * retries run out. Both nonces are also sent as headers alongside the signature.
 */
package com.nortafen.sdk.common

import android.annotation.SuppressLint
import android.util.Base64

import com.nortafen.sdk.common.DeviceIdentifiers.Companion.userAgent
import com.nortafen.sdk.residential.error.NotAuthorizedException
import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider
import com.nortafen.sdk.residential.network.authorization.NonceClient
import com.nortafen.sdk.support.logging.Unilog

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.io.IOException
import java.security.SecureRandom
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

import retrofit2.Call

/**
 * @suppress
 *
 * Requests a nonce from the server then calculates the proper authorization header.
 */
@SuppressLint("NewApi")
internal class AuthorizationHeaderInjectorInterceptor(
    private val headerProvider: AuthHeaderProvider,
    private val nonceClient: NonceClient,
    private val deviceIdentifiers: DeviceIdentifiers
) : Interceptor {
    /**
     * Thread-safe queue shared by concurrent intercept calls, and poll removes each nonce so no
     * nonce is handed to two requests.
     */
    private val nonceCache: Queue<String> = ConcurrentLinkedQueue()

    private fun generateClientNonce() : String {
        // 64 random bytes encode to an 88-character Base64 string with no line breaks.
        val randomBytes = ByteArray(64)
        val random = SecureRandom()
        random.nextBytes(randomBytes)

        // Encode the bytes as a Base64 string
        return Base64.encodeToString(randomBytes, Base64.NO_WRAP)
    }

    private fun buildAuthHeader(request: Request, nonce: String, clientNonce: String): String? {
        val copy = request.newBuilder().build()
        val buffer = Buffer()
        // A request without a body leaves the buffer empty, so the header is computed over zero
        // bytes.
        copy.body()?.writeTo(buffer)
        val bodyBytes = buffer.readByteArray()
        // A null header means no valid session and makes intercept throw NotAuthorizedException.
        return headerProvider.calculateHeader(bodyBytes, nonce, clientNonce)
    }

    private fun fetchServerNonce(): String? {
        // Pull a cached nonce that the server handed out to us last time so we don't have
        // to wait on the server to get a new nonce every time
        nonceCache.poll()?.let {
            return it
        }

        val call = nonceClient.createNonce()

        val subscriber = NonceSubscriber(call)

        return try {
            Single.create(subscriber)
                .toObservable()
                // For various reasons, request may fail so we retry 3 times with a 2 second delay each time
                .retryWhen(RetryWithDelay(3, 2_000))
                // This will hang until we pull a value or error out
                .blockingFirst()
        } catch (e: RuntimeException) {
            // blockingFirst rethrows the last error as a RuntimeException once retries are
            // exhausted, and it is turned into an IOException so OkHttp reports it as a failed
            // call.
            val error = IOException("Error retrieving nonce from server!", e)
            Unilog.e(error)
            throw error
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val clientNonce = generateClientNonce()
        // fetch X-unikey-nonce
        val nonce = fetchServerNonce() ?: ""
        val authHeader = buildAuthHeader(request, nonce, clientNonce)

        if (authHeader == null) {
            val e = NotAuthorizedException(
                "This device is not authorized to talk to UniKey's servers. " +
                        "Make sure you have a valid session with the server"
            )
            Unilog.e(e)
            throw e
        }

        val builder = request.newBuilder()
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", deviceIdentifiers.userAgent)
            .addHeader("Authorization", authHeader)
            .addHeader("X-unikey-context", "Mobile")
            .addHeader("X-unikey-device-type", "2")
            .addHeader("X-unikey-device-os", deviceIdentifiers.platformName)
            .addHeader("x-device-version", deviceIdentifiers.deviceVersion)
            .addHeader("x-unikey-device-version", deviceIdentifiers.deviceVersion)
            .addHeader("X-unikey-device-os-version", deviceIdentifiers.platformVersion)
            .addHeader("X-unikey-device-make", deviceIdentifiers.deviceMake)
            .addHeader("X-unikey-device-model", deviceIdentifiers.deviceModel)
            .addHeader("X-unikey-sdk-version", deviceIdentifiers.sdkVersion)
            .addHeader("X-unikey-cnonce", clientNonce)
            .addHeader("X-unikey-nonce", nonce)

        // The device id header is sent only when the provider currently returns a non-null id.
        deviceIdentifiers.deviceId?.let {
            builder.addHeader("X-unikey-device-id", it)
        }

        val response = chain.proceed(builder.build())

        // Only successful responses refill the cache, so a failed response's nonce is not kept.
        if (response.isSuccessful) {
            response.header("X-unikey-nonce")?.let {
                nonceCache.offer(it)
            }
        }

        return response
    }

    private class NonceSubscriber(private val call: Call<*>) : SingleOnSubscribe<String> {
        override fun subscribe(emitter: SingleEmitter<String>) {
            // A Retrofit Call can be executed only once, so each retry subscription executes a
            // fresh clone.
            val response = call.clone().execute()
            // A missing nonce header throws here, which Single.create turns into an error, and
            // that triggers another retry.
            emitter.onSuccess(response.headers()["X-unikey-nonce"]!!)
        }
    }

    companion object {
    }
}
