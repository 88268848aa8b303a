/*
 * Saves the picked door state as the rule's zone status trigger and refreshes the screen so the
 * choice is shown.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import org.jdeferred.DoneCallback

internal class SiteRuleZoneStateDoneCallback(private val listener: SiteRuleZoneStateClickListener) : DoneCallback<UserProgrammableAction.ZONE_STATE> {
    override fun onDone(state: UserProgrammableAction.ZONE_STATE) {
        listener.activity.rule.zoneStatusTrigger = state
        listener.activity.updateView()
    }
}
