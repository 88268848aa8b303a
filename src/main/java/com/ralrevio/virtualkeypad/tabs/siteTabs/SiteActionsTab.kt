package com.ralrevio.virtualkeypad.tabs.siteTabs

import com.ralrevio.virtualkeypad.SiteRuleEditActivity
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.siteSections.RulesScheduleSection
import com.ralrevio.virtualkeypad.sections.siteSections.SiteRulesSection
import com.ralrevio.virtualkeypad.tabs.ActionsTab

/**
 * The site's door access schedules and rules, one section each, stacked like the overview.
 */
class SiteActionsTab : ActionsTab() {
    override fun available() = true

    override fun sections(): List<Section> = listOf(RulesScheduleSection(activity), SiteRulesSection(activity))

    override fun editable() = true

    override suspend fun refresh() = collect()

    override suspend fun add() = SiteRuleEditActivity.create(activity)

    companion object {
        /** The shared actions key, so the site's sections open this tab. */
        fun key(): String = ActionsTab.key()
    }
}
