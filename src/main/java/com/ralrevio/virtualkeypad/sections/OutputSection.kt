/*
 * Shows the panel's outputs as a list section, one row per output with an icon, its name and an
 * OFF / ON / MOMENTARY segmented control. collect fetches outputs from OutputManager sorted by
 * number, wraps each as a CellID and carries over the include flags from included. makeView finds
 * the output for a cell by number and builds the row. Tapping a segment that is not selected sets
 * the status locally, redraws, and sends the change to the current panel inside uiTryTo; the
 * momentary path then runs collect again.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.models.Output
import com.ralrevio.virtualkeypad.tabs.OutputsTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * showAll is passed straight to Section; this class only supplies the section's name, tab key and
 * row views.
 */
class OutputSection(activity : MenuActivity, showAll : Boolean = true) : Section(activity, showAll) {

    override val supportsChange: Boolean = true
    override val name: String = context.getString(R.string.outputs)
    override val tabKey: String = OutputsTab.key()

    /**
     * The collection is cleared and rebuilt on every call, so any CellID held from an earlier call
     * is no longer in it afterwards.
     */
    override suspend fun collect() {
        val outputs = OutputManager.get().sortedBy { it.number }
        collection.clear()
        collection.addAll(outputs.map { CellID(it) })

        // A new CellID is marked included only when included holds an entry equal to it, so a
        // cell's include state depends on how CellID compares.
        collection.forEach { col -> col.include = included.contains(col) }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // If outputs is null or has no output with this number, the recycled view is returned, or
        // else a blank View, so the row shows nothing instead of failing. When the output is
        // found, a new layout is always built and convertView is not reused.
        val output = OutputManager.outputs?.firstOrNull { it.number == item.id } ?: return convertView ?: View(parent.context)

        return parent.context.verticalLayout {
            minimumHeight = dip(120)
            clipToPadding = false
            setPadding(dip(16), dip(8), dip(16), 0)
            backgroundResource = R.color.section_background

            val headerLayout = linearLayout {
                textView {
                    typeface = Fonts.dmpIcons
                    setTextColor(Colors.get(R.color.accent_text))
                    padding = dip(5)
                    maxLines = 1
                    singleLine = true
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // This color replaces the accent color set a few lines above, so the icon is
                    // drawn in the high-contrast color.
                    setTextColor(Colors.get(R.color.high_contrast_text))
                    textSize = 30f
                    textResource = R.string.dmpicon_output
                }.lparams {
                    gravity = Gravity.CENTER
                }

                textView {
                    textSize = 16f
                    text = output.name
                }.lparams(height = wrapContent) {
                    gravity = Gravity.CENTER
                }

                // This empty layout has weight 1 and fills the rest of the header's width after
                // the icon and the name.
                linearLayout() {

                }.lparams(height = matchParent, width = wrapContent) {
                    weight = 1f
                }
            }.lparams(height=dip(50), width = matchParent)

            linearLayout {
                clipToPadding = false
                setPadding(0, dip(15), 0, dip(15))

                // This is a 1dp by 25dp filler on the left of the toggle group; the one after the
                // group mirrors it.
                linearLayout() {

                }.lparams(height = dip(1), width = dip(25)) {
                    gravity = Gravity.CENTER_VERTICAL
                }

                linearLayout {
                    backgroundResource = R.drawable.rounded_gray
                    padding = dip(5)
                    clipToPadding = false

                    textView() {
                        gravity = Gravity.CENTER
                        // Each segment compares status with its own exact string. For example,
                        // "STEADY" highlights the middle segment and leaves only OFF and MOMENTARY
                        // clickable. A status that matches none of the three leaves every segment
                        // clickable and none highlighted.
                        setTextColor(if (output.status == "OFF") Colors.get(R.color.white) else Colors.get(R.color.black_text))
                        if (output.status == "OFF") {
                            backgroundResource = R.drawable.toggle_left_on
                            setBackgroundColor(Colors.get(R.color.accent_text))
                        } else {
                            // The selected segment gets no listener, so tapping the mode that is
                            // already active does nothing.
                            setOnClickListener { setMode(output, "OFF", headerLayout) }
                        }
                        textResource = R.string.off
                    }.lparams(height = dip(40), width = 0) {
                        weight = 1f
                    }

                    textView() {
                        gravity = Gravity.CENTER
                        setTextColor(if (output.status == "STEADY") Colors.get(R.color.white) else Colors.get(R.color.black_text))
                        if (output.status == "STEADY") {
                            backgroundResource = R.drawable.toggle_on
                            setBackgroundColor(Colors.get(R.color.accent_text))
                        } else {
                            setOnClickListener { setMode(output, "STEADY", headerLayout) }
                        }
                        textResource = R.string.on
                    }.lparams(height = dip(40), width = 0) {
                        weight = 1f
                    }

                    textView() {
                        gravity = Gravity.CENTER
                        setTextColor(
                            if (output.status == "MOMENTARY") Colors.get(R.color.white) else Colors.get(
                                R.color.black_text
                            )
                        )
                        if (output.status == "MOMENTARY") {
                            backgroundResource = R.drawable.toggle_right_on
                            setBackgroundColor(Colors.get(R.color.accent_text))
                        } else {
                            // The status change is drawn before the panel update is sent. legacyId
                            // is null when there is no current system or panel.
                            setOnClickListener {
                                uiTryTo {
                                    output.status = "MOMENTARY"
                                    notifyDataSetChanged()
                                    val legacyId = ControlSystemsManager.currentSystem
                                        ?.panel?.legacyId
                                    OutputManager.update(legacyId, output, output.type)
                                    // Reload the outputs once the panel has been updated
                                    collect()
                                }
                            }
                        }
                        textResource = R.string.momentary
                    }.lparams(height = dip(40), width = 0) {
                        weight = 1f
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    // The weight lets the toggle group take the space left between the two
                    // fillers, keeping 20dp clear on each side.
                    weight = 1f
                    leftMargin = dip(20)
                    rightMargin = dip(20)
                }
                linearLayout() {

                }.lparams(height = dip(1), width = dip(25)) {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
        }
    }

    /**
     * The change is applied locally first, so the row redraws at once, and the list redraws again
     * after the update. Nothing here undoes the local status if the update does not finish.
     */
    private fun setMode(output: Output, mode: String, view: View) {
        output.status = mode
        notifyDataSetChanged()

        uiTryTo {
            val legacyId = ControlSystemsManager.currentSystem?.panel?.legacyId
            val type = output.type
            OutputManager.update(legacyId, output, type)
            notifyDataSetChanged()
        }
    }
}
