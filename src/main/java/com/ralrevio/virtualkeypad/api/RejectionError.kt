/*
 * APIError for rejected actions. Its four constructors forward to APIError, and the one given a
 * source response also logs that response's uuid and text at ERROR level as a failed panel job.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.logging.Logger

/**
 * Error for a response whose action was rejected.
 */
open class RejectionError : APIError {
    constructor(messageId: Int, r: APIResponse?) : super(messageId, r)
    constructor(r: APIResponse) : super(r)
    constructor(r: APIResponse, e: Exception) : super(e = e, r = r)
    constructor(r: APIResponse?, source: APIResponse): super(r) {
        Logger.log(Logger.Level.ERROR, "APIError", "Panel Job failed: ${source.uuid} - ${source.text()}")
    }

    /**
     * Delegates to the base report with the label Rejection Error.
     */
    override fun report() {
        report("Rejection Error")
    }
}
