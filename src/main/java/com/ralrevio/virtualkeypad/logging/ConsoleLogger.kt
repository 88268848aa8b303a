/*
 * Writes each log call to Android logcat, picking the logcat priority from the level and appending
 * any bundle entries to the message.
 */
package com.ralrevio.virtualkeypad.logging

import android.os.Bundle
import android.util.Log

class ConsoleLogger : Logger.Sub {
    override fun log(level: Logger.Level, tag: String, message: String?, throwable: Throwable?, bundle: Bundle?) {
        // The bundle becomes ": key : value" pairs joined by ", ", so message "tap" with {id=3}
        // gives "tap : id : 3"; a null message prints as "null ".
        val msg = "$message " + (bundle?.let{bundle -> ": ${bundle.keySet()?.joinToString(transform = {key -> "$key : ${bundle.get(key)}"})}"} ?: "")
        when(level) {
            Logger.Level.VERBOSE -> Log.v(tag, msg, throwable)
            Logger.Level.DEBUG -> Log.d(tag, msg, throwable)
            Logger.Level.WARN -> Log.w(tag, msg, throwable)
            Logger.Level.ERROR -> Log.e(tag, msg, throwable)
            Logger.Level.ASSERT -> Log.wtf(tag, msg, throwable)
            else -> Log.i(tag, msg, throwable)
        }
    }
}
