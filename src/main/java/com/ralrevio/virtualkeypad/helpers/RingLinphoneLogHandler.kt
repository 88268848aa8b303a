/*
 * Forwards Linphone log messages to the app's Logger under the tag "Linphone" and translates the
 * numeric level into a Logger.Level. Levels 8 and 16 both become ERROR, and unrecognised values
 * fall back to VERBOSE. The throwable is passed only when present.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.logging.Logger

import org.linphone.core.LinphoneLogHandler

class RingLinphoneLogHandler : LinphoneLogHandler {
  override fun log(loggerName: String, level: Int, levelString: String, msg: String, e: Throwable?) {
    val loggerLevel = when (level) {
      1 -> Logger.Level.VERBOSE
      2 -> Logger.Level.DEBUG
      4 -> Logger.Level.WARN
      8 -> Logger.Level.ERROR
      16 -> Logger.Level.ERROR
      else -> Logger.Level.VERBOSE
    }

    if (e != null) {
      Logger.log(loggerLevel, "Linphone", msg, e)
    } else {
      Logger.log(loggerLevel, "Linphone", msg)
    }
  }
}
