/*
 * An ErrorLevel whose handler for any Throwable logs its message at ERROR, prefixed with this
 * level, and returns true.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.logging.Logger

class DefaultLevel : ErrorLevel() {
	init {
		handle(Throwable::class.java, object : ErrorHandler<Throwable> {
			override fun onError(e: Throwable): Boolean {
				Logger.log(Logger.Level.ERROR, "CaughtException", "${this@DefaultLevel}: ${e.message}", e)
				return true
			}
		})
	}
}
