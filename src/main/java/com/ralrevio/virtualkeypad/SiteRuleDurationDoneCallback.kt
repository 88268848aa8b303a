package com.ralrevio.virtualkeypad

import org.jdeferred.DoneCallback
import org.joda.time.Seconds

/**
 * Stores the chosen duration on the rule and redraws.
 */
internal class SiteRuleEditActivityInit18Done(private val listener: SiteRuleEditActivityInit18) : DoneCallback<Seconds> {
    override fun onDone(seconds: Seconds) {
        listener.activity.rule.duration = seconds
        listener.activity.updateView()
    }
}
