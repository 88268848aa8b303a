/*
 * Opens a duration dialog in seconds, starting from the rule's current duration and capped at
 * SiteRule.MAXIMUM_DURATION_SECONDS. The result goes to SiteRuleDurationDoneCallback.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.joda.time.Seconds

internal class SiteRuleDurationClickListener(val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
            // The rule's duration must be a Seconds instance here, or the cast throws.
            val currentDuration = activity.rule.duration
            DialogHelper.durationDialogSeconds(activity, currentDuration as Seconds, Seconds.seconds(SiteRule.MAXIMUM_DURATION_SECONDS)).done(SiteRuleDurationDoneCallback(this))
    }
}
