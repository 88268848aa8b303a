/*
 * Base error for failed panel connections: each constructor logs a "Connection Timeout" analytics
 * event, so every instance, subclasses included, records one when created.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.logging.Logger

open class PanelConnectError: RejectionError {

    constructor(messageId: Int, r: APIResponse): super(messageId, r) {
        Logger.log(Logger.Level.ANALYTICS, "Troubleshooting", "Connection Timeout") }

    constructor(r: APIResponse): super(r) {
        Logger.log(Logger.Level.ANALYTICS, "Troubleshooting", "Connection Timeout")  }

    override fun report() {
        report("Panel Connect Error")
    }
}
