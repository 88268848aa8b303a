/*
 * Shows every system, device and door status trigger in one selection dialog, minus those the
 * current action rules out. SiteRuleTriggerDoneCallback saves the pick.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

internal class SiteRuleTriggerClickListener(val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val selectDialog = SelectDialog<SiteRule.TRIGGER>(activity)
        // A list keeps the display order: system triggers first, then device triggers, then door
        // status triggers.
        val options = mutableListOf<SiteRule.TRIGGER>()
        options.addAll(SiteRule.SYSTEM_TRIGGER.values())
        options.addAll(SiteRule.DEVICE_TRIGGER.values())
        options.addAll(SiteRule.DOOR_STATUS_TRIGGER.values())
        // Hide triggers that conflict with the currently chosen action
        when (activity.rule.action) {
            // A LOCKDOWN action hides both lockdown system triggers.
            SiteRule.ACTION.LOCKDOWN -> options.removeAll(setOf(SiteRule.SYSTEM_TRIGGER.LOCKDOWN, SiteRule.SYSTEM_TRIGGER.LOCKDOWN_RESET))
            // A PANIC action hides only the first PANIC_ALARM entry and leaves every other trigger
            // in place.
            SiteRule.ACTION.PANIC -> options.remove(SiteRule.SYSTEM_TRIGGER.PANIC_ALARM)
            else -> {}
        }
        for (trigger in options) {
            selectDialog.add(SiteRuleTriggerInflater(this, trigger), trigger)
        }
        selectDialog.show(activity.getString(R.string.if_no_colon)).then(SiteRuleTriggerDoneCallback(this))
    }
}
