package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

class SiteRuleEditActivity : ApplicationActivity() {

    lateinit var rule: SiteRule
    private var videoAction: VideoAction = VideoAction()

    /**
     * Error checking
     * @return Boolean true if no error
     */
    private fun errorChecking(): Boolean {
        // Checks stop at the first failure, so each call shows at most one alert.
        if (rule.trigger == null) {
            DialogHelper.alert(this, getString(R.string.please_select_if))
            return false
        }

        // Door status needs both a door and a status. The other door triggers need only a door.
        if (rule.trigger == SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) {
            if (rule.door == null) {
                DialogHelper.alert(this, getString(R.string.please_select_door))
                return false
            }
            if (rule.zoneStatusTrigger == null) {
                DialogHelper.alert(this, getString(R.string.please_select_door_status))
                return false
            }
        }
        else if (rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_PROPPED ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_FORCED ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.ACCESS_GRANTED ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.ACCESS_DENIED ) {
            if (rule.door == null) {
                DialogHelper.alert(this, getString(R.string.please_select_door))
                return false
            }
        }

        if (rule.action == null) {
            DialogHelper.alert(this, getString(R.string.please_select_then))
            return false
        }

        // Actions not listed here need no further selection.
        when (rule.action)
        {
            SiteRule.ACTION.OUTPUT_ON -> {
                if (rule.siteDevices.isEmpty()) {
                    DialogHelper.alert(this, getString(R.string.please_select_output))
                    return false
                }
            }
            SiteRule.ACTION.OUTPUT_OFF -> {
                if (rule.siteDevices.isEmpty()) {
                    DialogHelper.alert(this, getString(R.string.please_select_output))
                    return false
                }
            }
            SiteRule.ACTION.RECORD_CAMERA -> {
                // The camera comes from videoAction, not from rule.
                if (videoAction.channel == null) {
                    DialogHelper.alert(this, getString(R.string.please_select_a_camera))
                    return false
                }
            }
        }

        // Check schedule
        if (rule.scheduled) {
            if (rule.activeDays.isEmpty()) {
                DialogHelper.alert(this, getString(R.string.invalid_schedule))
                return false
            }
        }

        return true
    }

    /**
     * Returns null when no door is given. The result depends on rule.trigger, so the trigger must
     * be set first.
     */
    private fun calculateZoneNum(door: SiteDoor?): Int? {
        if (door == null) {
            return null
        }

        // Door status triggers use zone offset 1, other door triggers offset 3
        val trigger = if (rule.trigger == SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) 1 else 3

        var zoneNum = door.number
       // Door 1 maps to the bare offset, so it gives 1 for door status and 3 otherwise. Door 2
       // gives 21 or 23.
       if (zoneNum == 1) {
           zoneNum = trigger
       } else {
           // For example, door 12 with a non-status trigger gives 10 * 12 + 3 = 123.
           zoneNum = 10 * zoneNum + trigger
       }

        return zoneNum
    }

}
