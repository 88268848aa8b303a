/*
 * Shows one list row per schedule from ScheduleManager, with the rows sorted by name. Tapping a
 * row opens the editor activity that matches the schedule's concrete type. When the inherited
 * action is DELETE, each row also gets a trash button that asks for confirmation, deletes the
 * schedule and then calls collect to rebuild the list. collect fills the inherited collection, and
 * makeView draws each row from the CellID items in that collection.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ralrevio.virtualkeypad.ArmingScheduleEditActivity
import com.ralrevio.virtualkeypad.FavoriteScheduleEditActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.OutputScheduleEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.XRScheduleEditActivity
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XRSchedule
import com.ralrevio.virtualkeypad.models.XTArmingSchedule
import com.ralrevio.virtualkeypad.models.XTFavoriteSchedule
import com.ralrevio.virtualkeypad.models.XTOutputSchedule
import com.ralrevio.virtualkeypad.tabs.DoorsTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ScheduleSection(activity: MenuActivity, showAll: Boolean = true) :
        Section(activity, showAll) {

    override val name = context.getString(R.string.doors)
    override val tabKey = DoorsTab.key()
    override val supportsChange = true

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {

        // If the cell no longer resolves to a schedule, the recycled view is returned, or else an
        // empty View, so the list always gets a non-null view.
        val sched = ScheduleManager.find(item) ?: return convertView ?: View(parent.context)

        // A found schedule always gets a newly built row, so convertView is not reused here.
        return parent.context.linearLayout {
            setOnClickListener { edit(sched) }
            backgroundColor = Colors[R.color.section_background]

            // The icon is kept in a val so the delete handler can cover it with a spinner while
            // the delete runs.
            val icon = textView {
                padding = dip(10)
                typeface = Fonts.dmpIcons
                textSize = 30f
                textColor = Colors[R.color.high_contrast_text]
                setText(R.string.dmpicon_schedule)
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            textView {
                textSize = 15f
                textColor = Colors[R.color.high_contrast_text]
                text = sched.name
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            // The spacer and trash button are added only in delete mode, so in normal mode the row
            // holds just the icon and the name.
            if (action == Action.DELETE) {
                // Spacer
                view {
                    // A weight of 1 makes the spacer take up the leftover width, which pushes the
                    // button to the right edge.
                    layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        weight = 1f
                    }
                }

                // Delete button
                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    padding = 0
                    textSize = 25f
                    backgroundColor = Colors[R.color.red]
                    textColor = Colors[R.color.white]
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

                    setOnClickListener {
                        uiTryTo {
                            // Nothing is deleted or refreshed unless confirm returns true.
                            if (DialogHelper.confirm(parent.context, StringHelper.confirmDelete(parent.context, sched.name))) {
                                SpinnerManager.spin(icon)
                                icon.visibility = View.INVISIBLE
                                // The finally block restores the icon even if delete or collect
                                // throws, and the exception then passes on to uiTryTo.
                                try {
                                    ScheduleManager.delete(sched)
                                    // Collecting again rebuilds the rows, so the deleted
                                    // schedule's row goes away.
                                    collect()
                                } finally {
                                    SpinnerManager.unspin(icon)
                                    icon.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches all schedules, rebuilds the collection from them and then tells the list to redraw.
     */
    override suspend fun collect() {
        val rawSchedules = ScheduleManager.get()

        // Assemble collection
        collection.clear()
        // For example, schedules named Night and Away become rows Away then Night, and sortedBy
        // keeps the original order for equal names.
        rawSchedules.sortedBy { it.name }.forEach { collection.add(CellID(it)) }
        // The CellIDs are new objects, so their include flags carry over only when included
        // matches them by equality.
        for (i in collection) i.include = included.contains(i)
        notifyDataSetChanged()
    }
    
    fun edit(s: Schedule) = uiTryTo {
        // This when has no else branch, so a Schedule of any other type opens no editor.
        when (s) {
            is XRSchedule -> XRScheduleEditActivity.edit(hostActivity, s)
            is XTArmingSchedule -> ArmingScheduleEditActivity.edit(hostActivity, s)
            is XTOutputSchedule -> OutputScheduleEditActivity.edit(hostActivity, s)
            is XTFavoriteSchedule -> FavoriteScheduleEditActivity.edit(hostActivity, s)
        }
    }
}
