package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.EventNotificationDetailsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.managers.VideoActionManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import com.ralrevio.virtualkeypad.models.EventNotificationDetail
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.ZoneInformation
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

class SiteRuleEditActivity : ApplicationActivity() {

    /**
     * Panel and number the rule had when the screen opened, compared against the edited values on
     * save.
     */
    private var originalPanelId: Int? = null
    private var originalRuleNumber: Int? = null
    lateinit var rule: SiteRule
    var eventNotificationDetail = EventNotificationDetail()
    var videoAction = VideoAction()

    // Validates the rule, resolves its zone, panel and user, then stores the user action,
    // the video action and the event notification detail before closing the screen.
    fun save() {
        if(!errorChecking()) {
            return
        }

        val dialog = ProgressDialog(this)

        uiTryTo({
            val validator = Validator()
            validator.validate(nameView, Validator.present)

            if(!validator.valid()) {
                return@uiTryTo
            }

            // The dialog cannot be dismissed, so the user cannot leave the screen mid-save.
            dialog.setTitle(R.string.saving)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            val zoneTypeTriggers = listOf(
                SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS,
                SiteRule.DEVICE_TRIGGER.DOOR_INPUT
            )

            rule.apply {
                // Only door status and door input triggers carry a zone number here; system
                // triggers may set one later.
                zoneNumber = if (trigger in zoneTypeTriggers) {
                    calculateZoneNum(door)
                } else {
                    null
                }

                if(scheduled) {
                    // Only the first schedule supplies the start and end times.
                    startTime = uiSchedules.firstOrNull()?.startTime?.time?.toLocalTime()
                    endTime = uiSchedules.firstOrNull()?.endTime?.time?.toLocalTime()
                }

                when(trigger) {
                    is SiteRule.DEVICE_TRIGGER -> {
                        panelId = rule.door?.panelId

                        if(rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT) {

                            val zoneList = ZoneInformationManager.zoneMap[panelId]

                            val existingZone = zoneList?.firstOrNull {
                                calculateZoneNum(rule.door) == it.number
                            }

                            // zone does not exist, so create it from a new template
                            if(existingZone == null) {
                                // Falls back to an empty zone when the panel has no template.
                                val zone = ZoneInformationManager.newSiteTemplate(rule.door?.panelId) ?: ZoneInformation()
                                zone.apply {
                                    zoneType = when(rule.action) {
                                        SiteRule.ACTION.PANIC -> ZoneInformation.Type.PN
                                        else -> ZoneInformation.Type.BLANK
                                    }

                                    // A missing zone number becomes 0.
                                    number = rule.zoneNumber ?: 0
                                    name = rule.door?.name ?: "Door Input"
                                    lockdown = false

                                }

                                ZoneInformationManager.create(rule.panelId, zone)


                            } else {
                                // If the zone is not a panic action zone and we are making it a panic
                                // then we need to update the zone type to PN
                                if(rule.action == SiteRule.ACTION.PANIC && existingZone.zoneType != ZoneInformation.Type.PN &&
                                        existingZone.zoneType != ZoneInformation.Type.FI) {
                                    existingZone.zoneType = ZoneInformation.Type.PN

                                    if(rule.panelId != null) {
                                        ZoneInformationManager.updateSiteZone(rule.panelId!!, existingZone)
                                    }
                                } else if(existingZone.zoneType == ZoneInformation.Type.FI) {
                                    // Any existing fire (FI) zone at this number stops the save,
                                    // whatever the rule's action; a panic rule never converts a
                                    // fire zone to PN.
                                    DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.fire_zone_exists))
                                    return@uiTryTo
                                }

                                // now set the rule zone number to the existing one
                                rule.zoneNumber = existingZone.number
                            }

                            rule.door = null

                            zoneStatusTrigger = UserProgrammableAction.ZONE_STATE.ACTIVITY
                        }
                    }
                    is SiteRule.DOOR_STATUS_TRIGGER -> {
                        panelId = rule.door?.panelId

                        door = null
                    }
                    is SiteRule.SYSTEM_TRIGGER -> {
                        if(rule.trigger == SiteRule.SYSTEM_TRIGGER.LOCKDOWN ||
                                rule.trigger == SiteRule.SYSTEM_TRIGGER.LOCKDOWN_RESET) {
                            // Lockdown rules always belong to the site's billing system panel.
                            panelId = SiteManager.currentSite?.billingSystemId
                        } else {
                            var fireAlarmPanelId: Int? = null
                            var zoneNum: Int? = null

                            // Scans every panel. The first panel whose custom-input zone is FI
                            // (fire triggers) or PN (panic trigger) is used. Later panels are
                            // ignored once one matches.
                            ZoneInformationManager.zoneMap.keys.forEach { key ->
                                val fireAlarm = ZoneInformationManager.zoneMap[key]?.firstOrNull {
                                    SiteDoor.customInputZoneNumbers.contains(it.number)
                                }

                                if(fireAlarmPanelId == null) {
                                    if((rule.trigger == SiteRule.SYSTEM_TRIGGER.FIRE_ALARM || rule.trigger == SiteRule.SYSTEM_TRIGGER.FIRE_ALARM_RESTORED) &&
                                            fireAlarm?.zoneType == ZoneInformation.Type.FI) {
                                        fireAlarmPanelId = key
                                    }

                                    if(rule.trigger == SiteRule.SYSTEM_TRIGGER.PANIC_ALARM && fireAlarm?.zoneType == ZoneInformation.Type.PN) {
                                        fireAlarmPanelId = key
                                    }

                                    // zoneNum is overwritten on each pass until a panel matches.
                                    // With no match it keeps the value from the last panel
                                    // scanned.
                                    zoneNum = fireAlarm?.number
                                }
                            }

                            // if we were unable to locate a fire alarm panel, assume billing system id
                            if (fireAlarmPanelId == null) {
                                // No panel matched the trigger, so the billing system panel is
                                // used.
                                fireAlarmPanelId = SiteManager.currentSite?.billingSystemId
                            }

                            panelId = fireAlarmPanelId
                            zoneNumber = zoneNum
                        }
                    }
                }

                // A new custom action number is requested only when the panel differs from the one
                // loaded. A null or 0 number from the template both mean no free action slot.
                if(rule.panelId != originalPanelId) {
                    val customAction = UserProgrammableActionsManager.newSiteTemplate(panelId)

                    // Get the next available custom action number to be used
                    val customNumber = customAction?.number

                    if(customNumber == null) {
                        DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.max_site_user_actions))
                        return@uiTryTo
                    }

                    if(customNumber == 0) {
                        DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.max_site_user_actions))
                        return@uiTryTo
                    }

                    number = customNumber
                }

                // Picks the first user code on the rule's panel from any of the person's
                // credentials.
                user = person?.credentialList?.firstOrNull { cred ->
                    cred.userCodeList.firstOrNull { uc -> uc.panelId == rule.panelId } != null
                }?.userCodeList?.firstOrNull { uc -> uc.panelId == rule.panelId }

                // A chosen person with no user code on this panel blocks the save.
                if(rule.person != null && rule.user == null) {
                    DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.user_does_not_exist))
                    return@uiTryTo
                }
            }

            // Moving an existing rule to another panel deletes its old action and zone there. It
            // is then saved as a new rule on the new panel.
            if(action == "edit" && rule.panelId != originalPanelId && rule.panelId != null && originalPanelId != null) {
                deleteCustomActionAndZone(originalPanelId!!, originalRuleNumber!!)
                action = "create"
            }

            if(rule.action == SiteRule.ACTION.RECORD_CAMERA) {
                videoAction.name = rule.name

                // An id above 0 means the video action is already stored.
                if (videoAction.id > 0) {
                    VideoActionManager.update(LoginManager.currentUser?.accessibleId, videoAction)
                } else {
                    videoAction = VideoActionManager.create(LoginManager.currentUser?.accessibleId, videoAction)
                }


            } else {
                // The rule no longer records a camera, so a stored video action is removed and the
                // local one reset.
                if(videoAction.id > 0) {
                    VideoActionManager.destroy(LoginManager.currentUser?.accessibleId, videoAction.id)
                }

                videoAction = VideoAction()
            }


            saveUserProgrammableAction()
            convertRuleToEventNotifcationDetail()

            // Without recipients no detail is kept; one already stored is deleted.
            if (eventNotificationDetail.eventNotificationData.recipients.isEmpty()) {
                if (eventNotificationDetail.id > 0) {
                    EventNotificationDetailsManager.destroy(originalPanelId, eventNotificationDetail.id)
                }

                finish()
            } else if (eventNotificationDetail.id > 0) {
                // The detail cannot move between panels. It is destroyed on the old panel and id
                // is reset to 0, so create makes a fresh one on the new panel.
                if (rule.panelId != originalPanelId) {
                    EventNotificationDetailsManager.destroy(originalPanelId, eventNotificationDetail.id)
                    eventNotificationDetail.id = 0
                    EventNotificationDetailsManager.create(rule.panelId, eventNotificationDetail)
                } else {
                    EventNotificationDetailsManager.update(rule.panelId, eventNotificationDetail)
                }

                finish()
            } else {
                EventNotificationDetailsManager.create(rule.panelId, eventNotificationDetail)
                finish()
            }
        }, {
            saveFailed(dialog)
        })
    }

}
