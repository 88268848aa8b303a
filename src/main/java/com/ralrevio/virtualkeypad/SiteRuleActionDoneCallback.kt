/*
 * Stores the picked action on the edited rule, derives the rule's status from it and refreshes the
 * screen.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.jdeferred.DoneCallback

internal class SiteRuleActionDoneCallback(private val listener: SiteRuleActionClickListener) : DoneCallback<SiteRule.ACTION> {
    override fun onDone(action: SiteRule.ACTION) {
        listener.activity.rule.action = action
        // Only OUTPUT_ON gives ON; every other action, including non-output ones, sets the status
        // to OFF.
        listener.activity.rule.status = if (action == SiteRule.ACTION.OUTPUT_ON) SiteRule.SiteActionDevice.SITE_STATE.ON else SiteRule.SiteActionDevice.SITE_STATE.OFF
        listener.activity.updateView()
    }
}
