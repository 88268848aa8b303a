/*
 * Sends caught throwables to the logger at ERROR level, passing the throwable's message as the
 * detail.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.logging.Logger

object ErrorHelper {

    fun report(t: Throwable) {
        report("Caught Exception", t)
    }

    fun report(error: String, t: Throwable) {
        Logger.log(Logger.Level.ERROR, error, t.message, t)
    }
}
