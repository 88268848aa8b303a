package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import com.ralrevio.virtualkeypad.models.ZoneInformation
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

class SiteRuleEditActivity : ApplicationActivity() {

    companion object {
        /**
         * Does nothing if no rule on the panel has this number. Throws if there is no current
         * site.
         */
        suspend fun deleteCustomActionAndZone(panelId: Int, ruleNumber: Int) {
            val rules = UserProgrammableActionsManager.getSiteRules(SiteManager.currentSite!!.id).filter { it.panelId == panelId }
            val rule = rules.firstOrNull { it.number == ruleNumber }
            if (rule != null) {
                deleteCustomActionAndZone(rule, rules)
            }
        }

        /**
         * Returns without deleting anything when the rule has no panel or number. Passing
         * rulesOnPanel skips fetching the site's rules again.
         */
        suspend fun deleteCustomActionAndZone(siteRule: SiteRule, rulesOnPanel: List<SiteRule>? = null) {
            if (siteRule.panelId == null || siteRule.number == null) return
            val rule = siteRule
            val rules = rulesOnPanel ?: UserProgrammableActionsManager.getSiteRules(SiteManager.currentSite!!.id).filter { it.panelId == rule.panelId }
            if (rule.action == SiteRule.ACTION.PANIC) {
                // Zone cleanup runs only when this is the last panic rule on its panel, so other
                // panic rules keep their zone.
                val hasOtherPanicAction = rules.any {  it.action == SiteRule.ACTION.PANIC && it.number != rule.number }
                if (!hasOtherPanicAction) {
                    // Another door-input rule may still use the zone, so it is blanked rather than
                    // deleted.
                    val zoneActivatedRule = rules.any { it.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT && it.number != rule.number }
                    // if there are no other rules with zone activated, delete any zone assignments
                    if (!zoneActivatedRule) {
                        val zoneInformation = ZoneInformationManager.get(rule.panelId).firstOrNull { it.number == rule.zoneNumber }
                        // Zones with no type or of type FI are never deleted or changed here.
                        if (zoneInformation != null && zoneInformation.zoneType != null && zoneInformation.zoneType != ZoneInformation.Type.FI && rule.zoneNumber != null && rule.panelId != null) {
                            ZoneInformationManager.deleteSiteZone(rule.panelId!!, zoneInformation)
                        }
                    } else {
                        // other rules so clear the zone type
                        val zoneInformation = ZoneInformationManager.get(rule.panelId).firstOrNull { it.number == rule.zoneNumber }
                        if (zoneInformation != null && zoneInformation.zoneType != null && zoneInformation.zoneType != ZoneInformation.Type.FI && rule.zoneNumber != null) {
                            zoneInformation.zoneType = ZoneInformation.Type.BLANK
                            ZoneInformationManager.updateSiteZone(rule.panelId!!, zoneInformation)
                        }
                    }
                }
            }
            // delete the action
            UserProgrammableActionsManager.deleteSiteAction(rule.panelId!!, rule.number!!)
        }
    }
}
