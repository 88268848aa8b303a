/*
 * Builds the list of actions a site rule may take and shows it in a selection dialog. It starts
 * from the lockdown and notify actions, adds output and camera actions when those exist, and then
 * trims or extends the list by the rule's trigger. SiteRuleActionDoneCallback stores the pick.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteCamerasTab

internal class SiteRuleActionClickListener(val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val selectDialog = SelectDialog<SiteRule.ACTION>(activity)
        // A set keeps insertion order and ignores repeats, so the dialog lists actions in the
        // order they are added.
        val options = mutableSetOf<SiteRule.ACTION>()
        options.addAll(setOf(SiteRule.ACTION.LOCKDOWN, SiteRule.ACTION.ONLY_NOTIFY))
        // A null output list counts as empty, so output actions appear only when at least one site
        // output is known.
        if ((OutputManager.siteOutputs ?: listOf()).isNotEmpty()) {
            options.addAll(setOf(SiteRule.ACTION.OUTPUT_ON, SiteRule.ACTION.OUTPUT_OFF))
        }
        // RECORD_CAMERA needs both the camera tab to be available and at least one video channel.
        if (SiteCamerasTab.available() && VideoManager.channels.values.isNotEmpty()) {
            options.add(SiteRule.ACTION.RECORD_CAMERA)
        }

        // Adjust the offered actions to the currently chosen trigger
        when (activity.rule.trigger) {
            // LOCKDOWN_RESET is only added for DOOR_INPUT, so removing it here has no effect. For
            // example, DOOR_INPUT with outputs gives LOCKDOWN, ONLY_NOTIFY, OUTPUT_ON, OUTPUT_OFF,
            // LOCKDOWN_RESET, PANIC.
            SiteRule.SYSTEM_TRIGGER.LOCKDOWN -> options.removeAll(setOf(SiteRule.ACTION.LOCKDOWN, SiteRule.ACTION.LOCKDOWN_RESET))
            SiteRule.SYSTEM_TRIGGER.LOCKDOWN_RESET -> options.removeAll(setOf(SiteRule.ACTION.LOCKDOWN, SiteRule.ACTION.LOCKDOWN_RESET))
            SiteRule.DEVICE_TRIGGER.DOOR_INPUT -> options.addAll(setOf(SiteRule.ACTION.LOCKDOWN_RESET, SiteRule.ACTION.PANIC))
        }

        for (action in options) {
            selectDialog.add(SiteRuleActionInflater(this, action), action)
        }
        selectDialog.show(activity.getString(R.string.then_no_colon)).then(SiteRuleActionDoneCallback(this))
    }
}
