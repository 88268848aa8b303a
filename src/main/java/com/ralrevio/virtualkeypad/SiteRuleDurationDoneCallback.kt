/*
 * Writes the chosen duration back to the edited rule and refreshes the screen.
 */
package com.ralrevio.virtualkeypad

import org.jdeferred.DoneCallback
import org.joda.time.Seconds

internal class SiteRuleDurationDoneCallback(private val listener: SiteRuleDurationClickListener) : DoneCallback<Seconds> {
    override fun onDone(seconds: Seconds) {
        listener.activity.rule.duration = seconds
        listener.activity.updateView()
    }
}
