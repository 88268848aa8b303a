/*
 * Shows record events as a list of rows with a name and a camera name. collect loads the events,
 * keys them by groupId, rebuilds the cell collection and refreshes the list. makeView looks up
 * each cell's event by id and builds its row. In delete mode, each row also gets a trash button
 * that asks for confirmation, deletes the event and then reruns collect.
 */
package com.ralrevio.virtualkeypad.sections

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.RecordOnEventActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.RecordEventManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.RecordEvent
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * A section that can be changed, listed under the actions tab key.
 */
class RecordEventsSection(hostActivity: MenuActivity, showAll: Boolean) : Section(hostActivity, showAll) {

    override val supportsChange = true
    override val name: String = VirtualKeypadApplication.instance.getString(R.string.video_actions)
    override val tabKey = ActionsTab.key()
    /**
     * Starts empty, so makeView must not be called before collect has filled it.
     */
    var records = mapOf<Int, RecordEvent>()

    override suspend fun collect() {
        // associateBy keeps only the last event for a repeated groupId, so each groupId shows up
        // as at most one row.
        records = com.ralrevio.virtualkeypad.managers.RecordEventManager.get().associateBy { it.groupId }
        RecordOnEventActivity.load()
        // Clearing first stops a repeated collect, such as the one after a delete, from adding
        // rows twice.
        collection.clear()
        records.values.forEach { collection.add(CellID(it)) }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // getValue throws if item.id is not a key. Cells are built from records.values, so their
        // ids match as long as records has not been replaced since.
        val record = records.getValue(item.id)
        return parent.context.linearLayout {
            padding = dip(10)
            backgroundColor = Colors.get(R.color.section_background)
            // Tapping anywhere on the row outside the trash button opens the editor for this
            // event.
            setOnClickListener { RecordOnEventActivity.edit(hostActivity, record) }
            verticalLayout {
                textView {
                    ellipsize = TextUtils.TruncateAt.END; singleLine = true; textSize = 20f; text = record.name()
                }.lparams(height = wrapContent, width = wrapContent, weight = 1f)
                textView {
                    ellipsize = TextUtils.TruncateAt.END; singleLine = true; textSize =
                        13f; text = record.cameraName()
                }.lparams(height = wrapContent, width = wrapContent, weight = 1f)
            }.lparams(width = wrapContent, height = wrapContent, weight = 1f)
            // The trash button is added only while the section's action is DELETE; otherwise the
            // row has just the two labels.
            if (action == Action.DELETE) {
                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    padding = 0
                    textSize = 25f
                    backgroundColor = Colors.get(R.color.red)
                    textColor = Colors.get(R.color.white)
                    gravity = Gravity.CENTER
                    setOnClickListener {
                        uiTryTo({
                            val prompt = StringHelper.confirmDelete(parent.context, record.name())
                            val confirmed = DialogHelper.confirm(parent.context, prompt)
                            // A declined prompt returns before spin(), so no spinner is started
                            // and nothing is deleted.
                            if (!confirmed) return@uiTryTo
                            spin()
                            com.ralrevio.virtualkeypad.managers.RecordEventManager.delete(record)
                            // Reloading rebuilds both records and the collection, which removes
                            // the deleted row.
                            collect()
                        }, {
                            // unspin is given to uiTryTo as the second block, alongside the block
                            // that calls spin.
                            unspin()
                        })
                    }
                }
            }
        }
    }
}
