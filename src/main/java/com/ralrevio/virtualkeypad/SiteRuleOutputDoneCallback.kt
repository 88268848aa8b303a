/*
 * Turns the picked output into the rule's single output device and refreshes the screen.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.jdeferred.DoneCallback

internal class SiteRuleOutputDoneCallback(private val listener: SiteRuleOutputClickListener) : DoneCallback<SiteOutput> {
    override fun onDone(output: SiteOutput) {
        // Clearing first keeps exactly one device on the rule, so a new pick replaces the previous
        // one.
        listener.activity.rule.siteDevices.clear()
        val siteDevice = SiteRule.SiteActionDevice().apply {
            // The output number is stored as text; for example, output 3 becomes "3".
            number = output.siteOutputNum.toString()
            deviceType = UserProgrammableAction.ActionDevice.DEVICE_TYPE.OUTPUT
            // Copies the status set when the action was picked, so the device is ON only if the
            // action was OUTPUT_ON at this moment.
            siteState = listener.activity.rule.status
        }
        listener.activity.rule.siteDevices.add(siteDevice)
        listener.activity.updateView()
    }
}
