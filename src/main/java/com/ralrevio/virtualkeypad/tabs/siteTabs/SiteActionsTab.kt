package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteRuleEditActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.controllers.OptionButtonController
import com.ralrevio.virtualkeypad.controllers.TextButtonOptionButtonController
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.siteSections.RulesScheduleSection
import com.ralrevio.virtualkeypad.sections.siteSections.SiteRulesSection
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.tabs.Tab

/**
 * The site's door access schedules and rules, one section each, stacked like the overview.
 */
class SiteActionsTab : Tab() {
    private var sections: List<Section> = emptyList()
    lateinit var controller: OptionButtonController<TextView>
    lateinit var sectionsView: ViewGroup
    lateinit var swipeRefreshView: SwipeRefreshLayout

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.actions)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_running)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_overview_tab, container, false)
        activity.menu.visibility = View.VISIBLE
        view.findViewById<View>(R.id.cover_view).visibility = View.GONE
        sectionsView = view.findViewById(R.id.master_list)
        swipeRefreshView = view.findViewById(R.id.swipeLayout)
        swipeRefreshView.setOnRefreshListener {
            uiTryTo({ collect() }, { swipeRefreshView.isRefreshing = false })
        }

        sections = listOf(RulesScheduleSection(activity), SiteRulesSection(activity))
        sections.forEach { sectionsView.addView(it.renderGroup(context, sectionsView)) }

        controller = TextButtonOptionButtonController(activity.menu)
        controller.onCancel { setAction(Section.Action.ACTIVATE) }
        controller.add(getString(R.string.add)) { uiTryTo { SiteRuleEditActivity.create(activity) } }
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
        return view
    }

    private suspend fun collect() {
        sections.forEach {
            it.collect()
            it.onLoad()
        }
    }

    private fun setAction(action: Section.Action) {
        sections.forEach { it.action = action }
        controller.setCancel(action != Section.Action.ACTIVATE)
    }

    override fun onBack(): Boolean {
        if (controller.isActive()) {
            controller.close()
            return true
        }
        if (sections.any { it.action != Section.Action.ACTIVATE }) {
            setAction(Section.Action.ACTIVATE)
            controller.reset()
            return true
        }
        return false
    }

    // Edits happen in other screens, so the lists are reloaded each time the tab shows
    override fun onResume() {
        super.onResume()
        uiTryTo { collect() }
    }

    override fun onDestroy() {
        super.onDestroy()
        sections.forEach { it.onDestroy() }
        sections = emptyList()
    }

    companion object {
        /** The shared actions key, so the site's sections open this tab. */
        fun key(): String = ActionsTab.key()
    }
}
