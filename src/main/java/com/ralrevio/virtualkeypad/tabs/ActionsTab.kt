/*
 * Stacks up to three sections (event actions, custom actions, video actions) into one scrolling
 * list. Each section is added only when its manager or the current system's video service makes it
 * available. The bottom menu's Add and Delete switch every section's mode together through
 * setAction, and cancel or back returns them all to ACTIVATE. A pull to refresh reloads custom
 * actions from their manager, then collect() reloads every section, and onResume collects again.
 * Subclasses override sections(), editable(), refresh() and add() to stack a different set.
 */
package com.ralrevio.virtualkeypad.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.RecordOnEventActivity
import com.ralrevio.virtualkeypad.UserActionEditActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.controllers.OptionButtonController
import com.ralrevio.virtualkeypad.controllers.TextButtonOptionButtonController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.OutputOptionsManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.sections.ActionSection
import com.ralrevio.virtualkeypad.sections.RecordEventsSection
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.UserActionsSection

/**
 * Event actions (the favorite run on arming, disarming and alarms), custom actions and video
 * actions, one section each, stacked like the overview. The site's actions tab stacks its own.
 */
open class ActionsTab : Tab() {
    /**
     * Filled once in onCreateView and emptied in onDestroy. collect and setAction act on whatever
     * it holds, so before the view exists they do nothing.
     */
    private var sections: List<Section> = emptyList()
    lateinit var controller: OptionButtonController<TextView>
    lateinit var sectionsView: ViewGroup
    lateinit var swipeRefreshView: SwipeRefreshLayout

    /**
     * Setting this before onCreateView reads a lateinit swipeRefreshView that is not yet assigned,
     * and Kotlin throws.
     */
    override var refreshable: Boolean = true
        set(value) {
            field = value
            swipeRefreshView.isEnabled = field
        }

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.actions)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_running)
    /**
     * True when any one of the three sections would be built, the same three checks that
     * sections() makes.
     */
    override fun available() = OutputOptionsManager.available() || UserProgrammableActionsManager.available() || videoActions()

    /**
     * Needs both a live connection and the video flag; a null current system or services manager
     * counts as false.
     */
    private fun videoActions() = ControlSystemsManager.connected &&
            ControlSystemsManager.currentSystem?.servicesManager?.videoEnabled == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_overview_tab, container, false)
        activity.menu.visibility = View.VISIBLE
        view.findViewById<View>(R.id.cover_view).visibility = View.GONE
        sectionsView = view.findViewById(R.id.master_list)
        swipeRefreshView = view.findViewById(R.id.swipeLayout)
        swipeRefreshView.setOnRefreshListener {
            uiTryTo({ refresh() }, { swipeRefreshView.isRefreshing = false })
        }

        sections = sections()
        // Sections render in list order, so the order built in sections() is the order on screen.
        sections.forEach { sectionsView.addView(it.renderGroup(context, sectionsView)) }

        controller = TextButtonOptionButtonController(activity.menu)
        // Cancelling from the menu puts every section back into tap-to-run mode.
        controller.onCancel { setAction(Section.Action.ACTIVATE) }
        // Add and Delete appear only when a kind the user can create exists; with event actions
        // alone the menu gets no entries.
        if (editable()) {
            controller.add(getString(R.string.add)) { uiTryTo { add() } }
            controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
        }
        return view
    }

    protected open fun sections(): List<Section> {
        val list = mutableListOf<Section>()
        if (OutputOptionsManager.available()) list.add(ActionSection(activity))
        if (UserProgrammableActionsManager.available()) list.add(UserActionsSection(activity))
        if (videoActions()) list.add(RecordEventsSection(activity, true))
        return list
    }

    protected open fun editable() = UserProgrammableActionsManager.available() || videoActions()

    protected open suspend fun refresh() {
        if (UserProgrammableActionsManager.available()) UserProgrammableActionsManager.refresh()
        collect()
    }

    // Asks which kind to create when both custom and video actions are offered
    protected open suspend fun add() {
        val host = activity
        val kinds = listOfNotNull(
                if (UserProgrammableActionsManager.available()) R.string.actions else null,
                if (videoActions()) R.string.video_actions else null)
        // With only custom actions offered, kinds has one entry and no dialog appears. With both,
        // the chosen index maps back into kinds, and a dismissed dialog (null) returns without
        // opening anything.
        val choice = if (kinds.size == 1) kinds[0] else
            DialogHelper.selectDialog(host, "", kinds.map { getString(it) }.toTypedArray())?.let { kinds[it] } ?: return
        if (choice == R.string.actions) UserActionEditActivity.create(host) else RecordOnEventActivity.create(host)
    }

    /**
     * Sections are loaded one after another in list order, each fetching its data before updating
     * its views.
     */
    protected suspend fun collect() {
        sections.forEach {
            it.collect()
            it.onLoad()
        }
    }

    private fun setAction(action: Section.Action) {
        sections.forEach { it.action = action }
        // The cancel button shows only while a mode other than ACTIVATE is set.
        controller.setCancel(action != Section.Action.ACTIVATE)
    }

    /**
     * Back first closes an open menu, then leaves an edit or delete mode, and otherwise returns
     * false so the activity handles it.
     */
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
        // Emptied so later collect or setAction calls reach no destroyed section.
        sections = emptyList()
    }

    companion object {
        fun key(): String = "Actions"
    }
}
