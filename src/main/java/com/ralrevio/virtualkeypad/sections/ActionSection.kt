/*
 * Builds a list of panel events (arming, disarming, exit and entry delays, alarms) and lets the
 * user attach a favorite to each one. collect waits for output options and favorites, rebuilds the
 * actions list through getActions, then adds one CellID per action so makeView can find each row
 * by index. Tapping a row opens a favorite picker, writes the choice into the shared option map
 * through Action.setFavorite, and save sends the options with OutputOptionsManager.uiUpdate before
 * calling collect again. getActions needs the armed status and the output options to be loaded
 * already, because it force-unwraps both.
 */
package com.ralrevio.virtualkeypad.sections

import android.app.ProgressDialog
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.OutputOptionsManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.views.CellID
import java.util.Locale
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class ActionSection(activity: MenuActivity, showAll: Boolean = true) : Section(activity, showAll) {
    override val supportsChange = true
    override val name = context.getString(R.string.actions)
    override val tabKey = ActionsTab.key()
    /**
     * Rebuilt on every collect, and each CellID id in collection is an index into this list, so
     * the two must change together.
     */
    private val actions = ArrayList<Action>()

    override suspend fun collect() {
        // Both loads must finish first: getActions reads the options, and each Action's init looks
        // up favorites by number.
        awaitAll({ OutputOptionsManager.get() }, { FavoriteManager.get() })
        getActions()
        // The collection is cleared only after actions is rebuilt, so every new id i points into
        // the fresh list.
        collection.clear()

        for (i in actions.indices) {
            collection.add(CellID(CellID.Type.OUTPUT_ACTION, i))
        }

        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        val action = actions[item.id]
        val actionDescription = action.description
        // Rows with no favorite show a prompt instead of a name.
        val favoriteName = action.favorite?.name ?: hostActivity.getString(R.string.choose_a_favorite)

        return parent.context.linearLayout {
            setOnClickListener {
                // Captured before the dialog opens, so isNew is true only when a row that had no
                // favorite now gets one.
                val wasNull = action.favorite == null

                DialogHelper.showFavoriteDialog(hostActivity, R.string.actions).done {
                    // The dialog result selects from FavoriteManager.favorites, and setFavorite
                    // stores the matching code in the option map before anything is saved.
                    action.favorite = FavoriteManager.favorites[it]
                    action.setFavorite()

                    uiTryTo {
                        val isNew = wasNull && action.favorite != null
                        save(isNew)
                    }
                }
            }

            backgroundColor = Colors.get(R.color.section_background)

            verticalLayout {
                textView {
                    text = actionDescription
                    textSize = 15f
                    setTypeface(null, Typeface.BOLD)
                    textColor = Colors.get(R.color.high_contrast_text)
                    padding = context.dip(10)
                }.lparams {
                    gravity = Gravity.CENTER_VERTICAL
                }

                linearLayout {
                    padding = context.dip(10)

                    textView {
                        setPadding(0, 0, context.dip(10), 0)
                        typeface = Fonts.dmpIcons
                        textSize = 30f
                        textColor = Colors.get(R.color.accent_text)
                        // GONE rather than invisible, so a row with no favorite leaves no empty
                        // gap before the prompt text.
                        if (action.favorite == null) {
                            visibility = View.GONE
                        } else {
                            textResource = ViewHelper.getFavoriteIcon(action.favorite!!.appIcon)
                        }

                    }.lparams {
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    textView {
                        textSize = 15f
                        // The accent color marks rows that have a favorite, and the plain text
                        // color marks rows that are still unset.
                        textColor = if (action.favorite == null) Colors.get(R.color.high_contrast_text) else Colors.get(R.color.accent_text)
                        text = favoriteName
                    }.lparams {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }

            }.lparams {
                // A fixed height of 100dp, and weight 1 gives this column all the width left over
                // beside the expand glyph.
                height = context.dip(100)
                weight = 1f
            }

            textView {
                typeface = Fonts.dmpIcons
                textColor = Colors.get(R.color.accent_text)
                padding = context.dip(5)
                maxLines = 1
                singleLine = true
                textAlignment = View.TEXT_ALIGNMENT_CENTER

                textSize = 25f
                // This replaces the accent color set a few lines up, because the last assignment
                // wins.
                textColor = Colors.get(R.color.high_contrast_text_secondary)
                setText(R.string.dmpicon_expand)
            }.lparams {
                gravity = Gravity.CENTER_VERTICAL
            }
        }
    }

    /**
     * Shows a progress dialog, sends the changed options, then rebuilds the list from the saved
     * state.
     */
    suspend fun save(isNew: Boolean) {
        val dialog = ProgressDialog(hostActivity)
        dialog.setTitle(R.string.saving)
        dialog.show()

        uiTryTo {
            try {
                OutputOptionsManager.uiUpdate(isNew)
            } finally {
                dialog.dismiss()
            }

            collect()
        }
    }

    suspend fun getActions() {
        // Both values must already be non-null here, or the force-unwrap throws.
        val armedStatus = ArmedStatusManager.armedStatus!!

        val options = OutputOptionsManager.options!!
        actions.clear()

        // The arming system code chooses the labels for the shared keys, and all the keys named
        // for that mode must be present. For example, "HA" with hmPerOut and allAwOut gives Home
        // and Away, while "HSA" also needs sleepOut.
        if (armedStatus.armingSystem == "HA" && options.optionMap.containsKey("hmPerOut") && options.optionMap.containsKey("allAwOut")) {
            actions.add(Action(hostActivity.getString(R.string.when_armed_home), "hmPerOut"))
            actions.add(Action(hostActivity.getString(R.string.when_armed_away), "allAwOut"))
        } else if (armedStatus.armingSystem == "AP" && options.optionMap.containsKey("hmPerOut") && options.optionMap.containsKey("allAwOut")) {
            actions.add(Action(hostActivity.getString(R.string.when_armed_perimeter), "hmPerOut"))
            actions.add(Action(hostActivity.getString(R.string.when_armed_all), "allAwOut"))
        } else if (armedStatus.armingSystem == "HSA" && options.optionMap.containsKey("hmPerOut") && options.optionMap.containsKey("allAwOut") && options.optionMap.containsKey("sleepOut")) {
            actions.add(Action(hostActivity.getString(R.string.when_armed_home), "hmPerOut"))
            actions.add(Action(hostActivity.getString(R.string.when_armed_away), "allAwOut"))
            actions.add(Action(hostActivity.getString(R.string.when_armed_sleep), "sleepOut"))
        } else {
            // When no arming mode matches, only the XT30 family gets a single general "armed"
            // entry.
            val hardwareFamily = ControlSystemsManager.currentSystem?.panel?.hardwareFamily
            if (hardwareFamily == ControlSystemPanel.Family.XT30) {
                actions.add(Action(hostActivity.getString(R.string.when_system_armed), "arm"))
            }
        }

        // The disarmed entry is added for every system, whatever the arming mode.
        actions.add(Action(hostActivity.getString(R.string.when_system_disarmed), "disarmOut"))

        // Comparing with false means a null system or null capabilities skips these extra entries.
        if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == false) {
            actions.add(Action(hostActivity.getString(R.string.when_exit_delay_starts), "exitDly"))
            actions.add(Action(hostActivity.getString(R.string.when_exit_delay_ends), "endExit"))
            actions.add(Action(hostActivity.getString(R.string.when_entry_delay_starts), "entDly"))
            actions.add(Action(hostActivity.getString(R.string.when_fire_alarm), "fire"))
            actions.add(Action(hostActivity.getString(R.string.when_panic_alarm), "panicOut"))

            val hardwareFamily = ControlSystemsManager.currentSystem?.panel?.hardwareFamily
            if (hardwareFamily == ControlSystemPanel.Family.XT30) {
                actions.add(Action(hostActivity.getString(R.string.when_burglary_alarm), "burglary"))
            }
        }
    }

    /**
     * An inner class, so loadFavorite and setFavorite work on the shared option map under this
     * action's key.
     */
    inner class Action(var description: String, var field: String) {
        var favorite: Favorite? = null

        init {
            loadFavorite()
        }

        // Option values are "000" for none, or "F" followed by the favorite number
        private fun loadFavorite() {
            // Falls back to "000" when options or the map is null, which leaves favorite null.
            val value = OutputOptionsManager.options?.optionMap?.getValue(field) ?: "000"

            // Only values that start with F are parsed. For example, "F07" becomes the substring
            // "07" and then the number 7.
            if (value[0] == 'F') {
                // findByNumber may return null, and then the row shows as unset.
                favorite = FavoriteManager.findByNumber(Integer.valueOf(value.substring(1)))
            }
        }

        fun setFavorite() {
            // A null favorite clears the slot back to the none code.
            if (favorite == null) {
                OutputOptionsManager.options?.optionMap?.put(field, "000")
            } else {
                // Pads to at least two digits, so number 7 is stored as "F07" and 123 as "F123".
                // Locale.US keeps the digits ASCII on every device locale.
                OutputOptionsManager.options?.optionMap?.put(field, "F" + String.format(Locale.US, "%02d", favorite!!.number))
            }
        }
    }
}
