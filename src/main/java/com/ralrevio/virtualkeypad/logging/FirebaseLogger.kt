/*
 * Sends ANALYTICS-level log calls to Firebase Analytics as events and ignores every other level.
 * The event name is built from the tag and message and cut to 40 characters, and the bundle
 * becomes the event parameters.
 */
package com.ralrevio.virtualkeypad.logging

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseLogger(context: Context) : Logger.Sub {
    private var mFirebaseAnalytics: FirebaseAnalytics?

    init {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    override fun log(level: Logger.Level, tag: String, message: String?, throwable: Throwable?, bundle: Bundle?) {
        when(level) {
            Logger.Level.ANALYTICS -> {
                // The tag is upper-cased and its spaces become underscores, while the message
                // keeps its case. For example, tag "Zone Status" with message "open all" gives
                // "ZONE_STATUS_open_all". String.replace here is literal, not a regex.
                var event = "${tag.replace(" _", "_").replace(" ", "_").replace("_$", "").toUpperCase()}_${message?.replace(" _", "_")?.replace(" ", "_")?.replace("_$", "")}"
                // Firebase event names are limited in length
                val maxLen = 40
                event = event.subSequence(0, minOf(event.length, maxLen)).toString()
                // A null bundle is sent as an empty Bundle.
                val bun = bundle ?: Bundle()
                mFirebaseAnalytics?.logEvent(event, bun)
            }
            else -> {}
        }
    }

}
