/*
 * Exception that holds an optional API response, a fallback string resource and an optional
 * underlying exception. Constructors build the message either from a resource alone or from
 * APIHelper.errorFor on the response. Logging prefers the underlying exception's message and stack
 * trace over its own.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.ClientError
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.APIHelper
import com.ralrevio.virtualkeypad.logging.Logger

open class APIError : Exception {
    var response: APIResponse? = null
    private var fallbackId: Int = 0
    var exception: Exception? = null

    constructor(messageId: Int) : super(
            VirtualKeypadApplication.instance.getString(messageId)
    ) {
        this.fallbackId = messageId
    }

    constructor(r: APIResponse?) : this(R.string.an_error_occurred, r)

    constructor(messageId: Int = R.string.an_error_occurred, r: APIResponse?) : super(
            APIHelper.errorFor(r, messageId)
    ) {
        this.response = r
        this.fallbackId = messageId
    }

    constructor(messageId: Int = R.string.an_error_occurred, e: Exception, r: APIResponse? = null) : this(messageId, r) {
        this.response = r
        this.fallbackId = messageId

        // Volley ClientError causes are not kept, so logError then passes this error itself as the
        // throwable.
        if (e !is ClientError) {
            this.exception = e
        }
    }

    /**
     * The message comes from the outer messageId and r before the inner error's response and
     * fallback id are copied in, so the message and reportMap can be built from different ids.
     */
    constructor(messageId: Int = R.string.an_error_occurred, e: APIError, r: APIResponse? = null) : this(messageId, r) {
        this.response = e.response ?: this.response
        this.fallbackId = e.fallbackId

        if (e.exception !is ClientError) {
            this.exception = e.exception ?: this.exception
        }
    }

    open fun report() {
        this.report("API Error")
    }

    fun report(error: String) {
        logError(error)
    }

    fun reportMap(): Map<String, List<String>> {
        return APIHelper.errorMap(this.response, this.fallbackId)
    }

    fun logError(error: String = "API Error") {
        // The response uuid is appended so the log line can be matched to the request record.
        val msg = "$error: ${this.exception?.message ?: this.message} - ${this.response?.uuid}"
        Logger.log(
                Logger.Level.ERROR,
                "APIError",
                msg,
                throwable = this.exception ?: this
        )
    }
}
