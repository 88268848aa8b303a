/*
 * Wraps an unresponsive API or panel job as an APIError: it uses the not_responding message, a
 * given string id, or a given id and logs the failed job.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.logging.Logger

class TimeoutError: APIError {
    constructor(r: APIResponse): super(R.string.not_responding, r)
    constructor(st: Int): super(st)
    /**
     * st takes the place of not_responding. The super call runs first, and then the original
     * response's uuid and text are logged at ERROR level.
     */
    constructor(st: Int, r: APIResponse, originalResponse: APIResponse): super(st, r) {
        Logger.log(Logger.Level.ERROR, "APIError", "Panel Job failed: ${originalResponse.uuid} - ${originalResponse.text()}")
    }

    override fun report() {
        report("Timeout Error")
    }
}
