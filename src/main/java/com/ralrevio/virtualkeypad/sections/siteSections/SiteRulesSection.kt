/*
 * Shows the current site's programmable rules as one row each and lets the user edit or delete
 * them. collect first calls the site fetches for doors, persons and outputs, then loads the rules
 * into a map keyed by id, rebuilds the cell list from that map and refreshes the list. makeView
 * looks each cell's rule up in the same map. Editing and deleting both call collect again, so the
 * map and the cells stay in step.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteRuleEditActivity
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.UserActionsSection
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.views.CellID

import org.jetbrains.anko.dip

class SiteRulesSection(menuActivity: MenuActivity, showAll: Boolean = true) : UserActionsSection(menuActivity, showAll) {
    override val supportsChange = true
    override val name = context.getString(R.string.actions)
    override val tabKey = ActionsTab.key()
    /**
     * Holds the rules keyed by id. makeView reads it with getValue, which throws if a cell's id is
     * absent, so cells are only ever built from this map.
     */
    private var rules = mapOf<Int, SiteRule>()

    override suspend fun collect() {
        DoorManager.getSiteDoors()
        PersonsManager.getSitePersons()
        OutputManager.getSiteOutputs()
        // currentSite may be null, and then a null id is passed on. associateBy keeps the last
        // rule for a repeated id, so duplicates become a single row.
        rules = (UserProgrammableActionsManager.getSiteRules(SiteManager.currentSite?.id)).associateBy { it.id }

        // The cells are rebuilt after rules is replaced, so every cell id exists in the new map
        // before notifyDataSetChanged redraws the list.
        collection.clear()
        for (rule in rules.values) {
            collection.add(CellID(rule))
        }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        val rule: SiteRule = rules.getValue(item.id)

        return parent.context.run {
            val row = LinearLayout(this).apply {
                setPadding(dip(10), dip(10), dip(10), dip(10))
                setBackgroundColor(Colors.get(R.color.section_background))
                setOnClickListener {
                    // Opens the edit screen and then reloads, so the row reflects any change.
                    uiTryTo {
                        SiteRuleEditActivity.edit(parent.context, rule)
                        collect()
                    }
                }

                addView(TextView(this@run).apply {
                    textSize = 20f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    text = rule.name
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // Weight 1 gives the name all leftover width and pushes the delete button to
                    // the right edge. Long names are cut to one line with an ellipsis.
                    weight = 1f
                })

                // The trash button is added only while the section's action is DELETE.
                if (action == Section.Action.DELETE) {
                    addView(Button(this@run).apply {
                        typeface = Fonts.dmpIcons
                        setText(R.string.dmpicon_trashcan)
                        setPadding(0, 0, 0, 0)
                        textSize = 25f
                        setBackgroundColor(Colors.get(R.color.red))
                        setTextColor(Colors.get(R.color.white))
                        gravity = Gravity.CENTER

                        setOnClickListener {
                            uiTryTo({
                                // A null rule name becomes an empty string in the confirmation
                                // text.
                                val msg = StringHelper.confirmDelete(parent.context, rule.name ?: "")

                                if (DialogHelper.confirm(parent.context, msg)) {
                                    // The spinner starts only after the user confirms. The block
                                    // passed second to uiTryTo calls unspin for it.
                                    spin()
                                    SiteRuleEditActivity.delete(rule)
                                    collect()
                                }
                            }, {
                                unspin()
                            })
                        }
                    })
                }
            }
            row
        }
    }
}
