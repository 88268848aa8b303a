/*
 * Stores the chosen trigger on the edited rule and refreshes the screen; the next action click
 * rebuilds its options from this trigger.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.jdeferred.DoneCallback

internal class SiteRuleTriggerDoneCallback(private val listener: SiteRuleTriggerClickListener) : DoneCallback<SiteRule.TRIGGER> {
    override fun onDone(trigger: SiteRule.TRIGGER) {
        listener.activity.rule.trigger = trigger
        listener.activity.updateView()
    }
}
