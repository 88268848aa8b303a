/*
 * Sends Unilog entries to Bugfender after masking JSON-style password values. Only INFO and
 * ERROR/ASSERT are forwarded; other priorities are dropped.
 */
package com.nortafen.sdk.support.logging

import android.util.Log
import com.bugfender.sdk.Bugfender

/**
 * Unikey logging Bugfender flavour
 */
class BugfenderTree : Unilog.Tree() {

    override fun log(priority: Int, tag: String?, message: String?, throwable: Throwable?) {

        //scrub
        val scrubbedMessage = message?.replace("\"password\":\"[^\"]+\"".toRegex(), "\"password\": \"<scrubbed>\"")

        // A null message falls back to the throwable's text for error levels only.
        val messageResult = scrubbedMessage ?: throwable.toString()

        when (priority) {
            // INFO goes to Bugfender's debug level.
            Log.INFO -> Bugfender.d(tag, scrubbedMessage)
            Log.ERROR, Log.ASSERT -> Bugfender.e(tag, messageResult)
        }
    }
}
