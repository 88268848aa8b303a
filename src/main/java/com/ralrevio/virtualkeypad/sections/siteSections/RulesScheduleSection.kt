/*
 * Shows the site's door-locking schedules as a list section where each row opens that schedule's
 * editor, and in delete mode each row also gets a trash button. collect() loads the schedules,
 * keeps only those with doorLocking equal to true, sorts them by name and rebuilds the section's
 * collection of CellIDs. makeView() finds each row's schedule by id in siteLinkedSchedules, so
 * collect() must run before rows can be drawn. A delete asks for confirmation, spins the icon,
 * removes the schedule and calls collect() again to refresh.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteAccessSchedulesActivity
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteActionsTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.sdk25.listeners.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class RulesScheduleSection(activity: MenuActivity, showAll: Boolean = true): Section(activity, showAll) {
    override val supportsChange = true
    override val name = context.getString(R.string.actions)
    override val tabKey = SiteActionsTab.key()
    /**
     * Replaced as a whole on each collect(); makeView() only draws rows whose ids are found here.
     */
    var siteLinkedSchedules = listOf<LinkedTimeSchedule>()

    override suspend fun collect() {
        // Example: schedules B (doorLocking true), A (true) and C (false) become the collection
        // [A, B].
        siteLinkedSchedules = ScheduleManager.getSiteLinkedSchedules()
                .filter { it.doorLocking == true }
                .sortedBy { it.name }
        collection.clear()
        siteLinkedSchedules.forEach { rule -> collection.add(CellID(rule))}
        // Each new cell's include flag is set from the included set, so a reload keeps which rows
        // were marked.
        collection.forEach { it.include = included.contains(it) }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // When no schedule has this item's id, the block is skipped and the fallback at the end is
        // returned.
        siteLinkedSchedules.firstOrNull { it.id == item.id }?.let { schedule ->
            return parent.context.linearLayout()
            {
                onClick { uiTryTo { SiteAccessSchedulesActivity.edit(parent.context, schedule) } }
                backgroundColor = Colors.get(R.color.section_background)

                val icon = textView()
                {
                    padding = dip(10)
                    typeface = Fonts.dmpIcons
                    textSize = 30f
                    textColor = Colors.get(R.color.high_contrast_text)
                    textResource = R.string.dmpicon_schedule

                }.lparams(wrapContent, wrapContent)
                {
                    gravity = Gravity.CENTER_VERTICAL
                }

                textView()
                {
                    textSize = 15f
                    textColor = Colors.get(R.color.high_contrast_text)
                    text = schedule.name
                }.lparams(wrapContent, wrapContent)
                {
                    gravity = Gravity.CENTER_VERTICAL
                }

                // The trash button is only added when the section's action is DELETE.
                if (action == Action.DELETE) {
                    // This weighted empty view takes the free width, which pushes the button to
                    // the row's right end.
                    view().lparams(wrapContent, wrapContent, 1f)
                    button()
                    {
                        typeface = Fonts.dmpIcons
                        textResource = R.string.dmpicon_trashcan
                        padding = 0

                        textSize = 25f
                        backgroundColor = Colors.get(R.color.red)
                        textColor = Colors.get(R.color.white)
                        gravity = Gravity.CENTER
                        onClick {
                            uiTryTo({
                                // Declining the confirmation returns before the spinner starts, so
                                // nothing changes.
                                if (!DialogHelper.confirm(parent.context, StringHelper.confirmDelete(parent.context, "${schedule.name}")))
                                    return@uiTryTo
                                SpinnerManager.spin(icon)
                                icon.visibility = View.INVISIBLE
                                SiteAccessSchedulesActivity.delete(parent.context, schedule)
                                // Reloads the list so the deleted schedule's row disappears.
                                collect()
                            }, {
                                // This second block stops the spinner and shows the icon again.
                                SpinnerManager.unspin(icon)
                                icon.visibility = View.VISIBLE
                            })
                        }
                    }
                }
            }
        }
        // Reuses convertView if there is one, or else returns an empty view.
        return convertView ?: View(parent.context)
    }
}
