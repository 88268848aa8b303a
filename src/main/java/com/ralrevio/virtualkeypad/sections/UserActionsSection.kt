/*
 * Shows the user programmable actions as rows in a menu section and lets the user open or delete
 * each one. collect loads the actions, keys them by number in actions, and rebuilds collection as
 * CellIDs before notifying. makeView looks each row's action up by that id, so collect must fill
 * actions before rows are drawn. In delete mode a row gets a trash button that confirms, deletes
 * and reloads; otherwise it gets an arrow.
 */
package com.ralrevio.virtualkeypad.sections

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.UserActionEditActivity
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.*

open class UserActionsSection(activity: MenuActivity, showAll: Boolean = true) : Section(activity, showAll) {

    // Keyed by action number; if two actions share a number, only the last one stays in the map.
    var actions : Map<Int, UserProgrammableAction> = mapOf()
    override val supportsChange = true
    override val name: String = context.getString(R.string.actions)
    override val tabKey = ActionsTab.key()

    override suspend fun collect() {
        val objects = UserProgrammableActionsManager.get()
        // The !! throws if any loaded action has a null number.
        actions = objects.associateBy { it.number!! }
        // Clearing first means a reload replaces the rows instead of appending duplicates.
        collection.clear()
        collection.addAll(actions.values.map { CellID(it) })
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?) : View {
        // getValue throws if item.id is not a key, so collection and actions must be rebuilt
        // together.
        val userAction = actions.getValue(item.id)
        return parent.context.linearLayout {
            val padding = dip(10)
            setPadding(padding, padding, padding, padding)
            backgroundColor = Colors[R.color.section_background]
            onClick {
                // Tapping anywhere on the row opens the edit screen for this action, in either
                // mode.
                UserActionEditActivity.edit(hostActivity as ApplicationActivity, userAction)
            }
            textView {
                textSize = 20f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                text = userAction.name
            } .lparams(wrapContent, wrapContent) {
                weight = 1f
            }
            // In delete mode the row ends in a trash button; otherwise it ends in a forward arrow.
            if (action == Section.Action.DELETE) {
                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    setPadding(0, 0, 0, 0)
                    textSize = 25f
                    backgroundColor = Colors[R.color.red]
                    textColor = Colors[R.color.white]
                    gravity = Gravity.CENTER
                    onClick {
                        uiTryTo({
                            // A null name is passed as an empty string.
                            val message = StringHelper.confirmDelete(parent.context, userAction.name ?: "")
                            if (DialogHelper.confirm(parent.context, message)) {
                                // The spinner starts only after the user confirms.
                                spin()
                                UserProgrammableActionsManager.delete(userAction)
                                // Reloading rebuilds actions and collection so that the deleted
                                // row disappears.
                                collect()
                            }
                        }, { unspin() })
                    }
                }
            } else {
                textView {
                    typeface = Fonts.dmpIcons
                    textColor = Colors[R.color.accent_text]
                    val padding = dip(5)
                    setPadding(padding, padding, padding, padding)
                    maxLines = 1
                    singleLine = true
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    gravity = Gravity.END
                    setText(R.string.dmpicon_forward_arrow)
                }.lparams(wrapContent, wrapContent) {
                    weight = 1f
                }
            }
        }
    }
}
