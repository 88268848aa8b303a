/*
 * Lists lights and appliances as cells in one section and builds an interactive row for each,
 * which sends level changes back through LightManager and ApplianceManager. collect() fetches both
 * device lists, turns them into CellIDs in the shared collection and marks which are included;
 * makeView() then looks each CellID up again by number to draw its row. onLoad() starts movement
 * watchers only for managers that have a changing device among the filtered cells, so the list
 * redraws while devices move. Row controls call setValue() or refresh(), which write to the
 * device, hand it to its manager and call notifyDataSetChanged() as progress arrives.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.BaseAdapter
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.managers.ApplianceManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.Appliance
import com.ralrevio.virtualkeypad.models.LeveledDevice
import com.ralrevio.virtualkeypad.models.Light
import com.ralrevio.virtualkeypad.models.ZWaveDevice
import com.ralrevio.virtualkeypad.tabs.LightsTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.views.CellID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.jetbrains.anko.*

class LightSection(activity: MenuActivity, showAll: Boolean = true, tab: Tab? = null) : ZwaveSection(activity, showAll, tab) {
    override val supportsChange = true
    override val name: String = context.getString(R.string.lights)
    override val iconId: Int = R.string.dmpicon_light
    override val tabKey: String = LightsTab.key()
    override val priority: Int = Section.LIGHT_KEY
    // Row-building adapter for this section, created once when the section is constructed.
    var adapter: BaseAdapter = CellAdapter()

    override suspend fun onLoad() {
        // coroutineScope does not return until every async child started below has finished, so
        // onLoad() lasts as long as the watches it starts.
        coroutineScope {
            super.onLoad()

            // Filled only for managers that need watching, so awaitAll waits on zero, one or two
            // watches.
            val watchers = ArrayList<suspend () -> Unit>()
            // A changing light counts only if its cell is in filtered; a moving light hidden by
            // the filter starts no watch.
            if (LightManager.lights.any { it.changing() && filtered.contains(CellID(it)) })
                watchers.add {
                    // Started on the main dispatcher, and the always callback redraws the list
                    // whenever the watch settles.
                    async(Dispatchers.Main) {
                        LightManager.watchMovement().always { _, _, _ ->
                            notifyDataSetChanged()
                        }
                    }
                }
            if (ApplianceManager.appliances.any { it.changing() && filtered.contains(CellID(it)) })
                watchers.add {
                    async(Dispatchers.Main) {
                        ApplianceManager.watchMovement().always { _, _, _ ->
                            notifyDataSetChanged()
                        }
                    }
                }
            // The list is spread into varargs so both watches, when present, run and are awaited
            // together.
            awaitAll(*watchers.toTypedArray())
        }
    }

    override suspend fun collect() {
        val lights = LightManager.get()
        val appliances = ApplianceManager.get()
        // Cleared first, so calling collect() again rebuilds the list instead of appending
        // duplicates.
        collection.clear()
        // Lights are added before appliances, so the collection holds every light cell ahead of
        // every appliance cell.
        lights.forEach { collection.add(CellID(it)) }
        appliances.forEach { collection.add(CellID(it)) }
        // The include flag is recomputed on every collect from membership in included, so
        // selections survive a reload.
        collection.forEach { it.include = included.contains(it); }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        var device: LeveledDevice
        var icon: Int

        // Any type other than LIGHT is looked up as an appliance; the !! throws if the manager has
        // no device with that number.
        if (item.type == CellID.Type.LIGHT) {
            device = LightManager.getByNumber(item.id)!!
            icon = R.string.dmpicon_light
        } else {
            device = ApplianceManager.getByNumber(item.id)!!
            icon = R.string.dmpicon_appliance
        }
        val c = parent.context

        return with(c) {
            verticalLayout {
                minimumHeight = dip(120)
                clipToPadding = false
                horizontalPadding = dip(16)
                topPadding = dip(8)
                backgroundResource = R.color.section_background
                // Declared out here because it is assigned inside the header block but shown or
                // hidden after the retry and control rows are built.
                var toggleSwitch: Switch? = null

                val header = linearLayout {
                    textView {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        var pad = dip(5)
                        setPadding(pad, pad, pad, pad)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textColor = Colors.get(R.color.high_contrast_text)
                        textSize = 30f
                        setText(icon)
                    }

                    textView {
                        textSize = 16f
                        text = device.name
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f) {
                        gravity = Gravity.CENTER
                    }

                    // The header always assigns this, which is what lets the later toggleSwitch!!
                    // calls succeed.
                    toggleSwitch = switch {
                        // Any positive level shows as on; for example, level 40 gives a checked
                        // switch with the light_on thumb.
                        isChecked = device.level > 0
                        if (device.level > 0) {
                            thumbDrawable.setTint(Colors.get(R.color.light_on))
                        } else {
                            thumbDrawable.setTint(Colors.get(R.color.light_off))
                        }

                        // The listener is attached after isChecked is set, so drawing the row does
                        // not itself send a level. Checking sends 99, the same top value as the
                        // slider's max, and unchecking sends 0.
                        setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                                setValue(device, if (button.isChecked) 99 else 0)
                            }
                        })

                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        gravity = Gravity.CENTER
                    }
                    // The settings icon that opens rename() appears only while the section is in
                    // EDIT mode.
                    if (action == Section.Action.EDIT) {
                        textView {
                            typeface = Fonts.dmpIcons
                            textColor = Colors.get(R.color.accent_text)
                            var pad = dip(5)
                            setPadding(pad, pad, pad, pad)
                            maxLines = 1
                            isSingleLine = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            textSize = 30f
                            textColor = Colors.get(R.color.high_contrast_text)
                            setOnClickListener { rename(device as ZWaveDevice) }
                            setText(R.string.dmpicon_settings)
                        }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                            gravity = Gravity.CENTER
                        }
                    }
                }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // These override the WRAP_CONTENT values above, giving a header that is 50dp
                    // tall and as wide as the row.
                    height = dip(50)
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                }

                // Hidden by default and shown only when the device's cacheStatus is ERROR.
                val retry = verticalLayout {
                    visibility = View.GONE
                    textView {
                        id = R.id.retry_button
                        textSize = 18f
                        backgroundResource = R.drawable.blue_button
                        textColor = Colors.get(R.color.inverted_text)
                        gravity = Gravity.CENTER
                        // Runs refresh() through uiTryTo, re-querying just this device.
                        setOnClickListener { uiTryTo { refresh(device) } }
                        setText(R.string.retry)
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        width = dip(130)
                        height = dip(48)
                        gravity = Gravity.CENTER
                        verticalMargin = dip(10)
                    }
                }

                linearLayout {
                    clipToPadding = false
                    verticalPadding = dip(15)

                    textView {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        var pad = dip(5)
                        setPadding(pad, pad, pad, pad)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textSize = 20f
                        textColor = Colors.get(R.color.high_contrast_text)
                        // The dim-side icon jumps the device straight to level 0.
                        setOnClickListener { _ -> setValue(device, 0) }
                        // INVISIBLE rather than GONE keeps the icon's space, so an appliance's
                        // control lines up with a light's.
                        if (device.nodeType == "APPLIANCE")
                            visibility = View.INVISIBLE
                        else
                            visibility = View.VISIBLE
                        setText(R.string.dmpicon_brightness)

                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        gravity = Gravity.CENTER
                    }

                    // Binary devices get an Off/On pair, and every other device gets a 0–99
                    // slider.
                    if (device.binary()) {
                        // Lights use the light_on color with black text when on, and other binary
                        // devices use the accent color with white text.
                        val onColor = Colors.get(if (device.nodeType == "LIGHT") R.color.light_on else R.color.accent_text)
                        val onTextColor = Colors.get(if (device.nodeType == "LIGHT") R.color.black else R.color.white)

                        linearLayout {
                            backgroundResource = R.drawable.rounded_gray
                            clipToPadding = false

                            textView {
                                gravity = Gravity.CENTER
                                // When the device is on (level not 0), the Off half is drawn
                                // inactive and is the clickable one. At level 0 it is highlighted
                                // and gets no listener, since the device is already off.
                                backgroundResource = if (device.level != 0) R.drawable.toggle_left_off else R.drawable.toggle_left_on
                                backgroundColor = Colors.get(if (device.level != 0) R.color.control_background else R.color.light_off)
                                textColor = Colors.get(if (device.level != 0) R.color.high_contrast_text else R.color.black)
                                if (device.level != 0) {
                                    setOnClickListener { _ -> setValue(device, 0) }
                                }
                                setText(R.string.off)
                            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = dip(40), weight = 1f)

                            // The On half mirrors Off: highlighted when the level is above 0, and
                            // clickable only when the level is 0 or below, when it sends 99.
                            textView {
                                gravity = Gravity.CENTER
                                backgroundResource = R.drawable.toggle_right_on
                                backgroundColor = if (device.level > 0) onColor else Colors.get(R.color.control_background)
                                textColor = if (device.level > 0) onTextColor else Colors.get(R.color.high_contrast_text)
                                if (device.level <= 0) {
                                    setOnClickListener { _ -> setValue(device, 99) }
                                }
                                setText(R.string.on)
                            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = dip(40), weight = 1f)

                        }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                            weight = 1f
                            horizontalMargin = dip(20)
                        }

                    } else {
                        seekBar {
                            thumb = resources.getDrawable(R.drawable.slider_knob)
                            // With max 99 the slider's progress maps one-to-one onto the device
                            // level range of 0 to 99.
                            max = 99
                            horizontalPadding = dip(20)
                            progressDrawable = resources.getDrawable(R.drawable.light_gradient)
                            progress = device.level
                            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                                // Left empty, so nothing is sent while dragging; only the value at
                                // release reaches setValue().
                                override fun onProgressChanged(p: SeekBar, progress: Int, fromUser: Boolean) {
                                }

                                // The tab is marked not refreshable while the thumb is held.
                                // Releasing it restores refreshable before sending the final
                                // progress.
                                override fun onStartTrackingTouch(p: SeekBar) {
                                    tab?.let { it.refreshable = false }
                                }

                                override fun onStopTrackingTouch(p: SeekBar) {
                                    tab?.let { it.refreshable = true }
                                    setValue(device, p.progress)
                                }

                            })
                            // Draws the track as one piece under the thumb instead of splitting it
                            // around it.
                            splitTrack = false
                        }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f) {
                            gravity = Gravity.CENTER
                        }
                    }

                    textView {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        var pad = dip(5)
                        setPadding(pad, pad, pad, pad)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        // The bright-side icon jumps the device straight to level 99.
                        setOnClickListener { setValue(device, 99) }
                        textColor = Colors.get(R.color.high_contrast_text)
                        textSize = 28f
                        if (device.nodeType == "APPLIANCE")
                            visibility = View.INVISIBLE
                        else
                            visibility = View.VISIBLE
                        setText(R.string.dmpicon_brightness)
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                        gravity = Gravity.CENTER
                    }
                }.apply {
                    // A device whose cache is in ERROR hides the whole control row and leaves only
                    // the header and retry button.
                    if (device.cacheStatus == "ERROR") {
                        this.visibility = View.GONE
                    } else {
                        this.visibility = View.VISIBLE
                    }
                }

                // A device that failed to load shows only the retry button
                if (device.cacheStatus == "ERROR") {
                    // The switch goes with the controls, so an errored row offers no way to change
                    // the level until a retry succeeds.
                    toggleSwitch!!.visibility = View.GONE
                    retry.visibility = View.VISIBLE
                } else {
                    toggleSwitch!!.visibility = View.VISIBLE
                    retry.visibility = View.GONE
                }

                // While a change is in flight the header spins, and the row is redrawn once the
                // watches report.
                if (device.changing()) {
                    SpinnerManager.spin(header)
                }
            }
        }
    }

    // Marks the device loading, asks its manager to reload it, then redraws on each progress
    // report. Loading can only go from true to false: it stays true while cacheStatus is PENDING
    // and drops to false at any other status. A device that is neither an Appliance nor a Light is
    // left with loading set and is not refreshed.
    suspend fun refresh(l: LeveledDevice) {
        l.loading = true
        // Appliance is tested first, and each branch uses only its own manager's refresh and
        // watch.
        if (l is Appliance) {
            ApplianceManager.refresh(l)
            ApplianceManager.watchMovement().progress {
                l.loading = l.loading && l.cacheStatus == "PENDING"
                notifyDataSetChanged()
            }
        } else if (l is Light) {
            LightManager.refresh(l)
            LightManager.watchMovement().progress {
                l.loading = l.loading && l.cacheStatus == "PENDING"
                notifyDataSetChanged()
            }
        }
    }


    // The level is written onto the device before uiUpdate, so the manager receives the new value.
    // The list redraws on every progress report and again when the watch completes. Errors go to
    // uiTryTo.
    fun setValue(l: LeveledDevice, level: Int) {
        uiTryTo {
            l.level = level
            // For a device that is neither type, only the local level changes and nothing is sent.
            if (l is Appliance) {
                ApplianceManager.uiUpdate(l)
                // Unlike onLoad(), this watches just this one device.
                ApplianceManager.watchMovement(l).progress {
                    notifyDataSetChanged()
                }.done {
                    notifyDataSetChanged()
                }

            } else if (l is Light) {
                LightManager.uiUpdate(l)
                LightManager.watchMovement(l).progress {
                    notifyDataSetChanged()
                }.done {
                    notifyDataSetChanged()
                }
            }
        }
    }

}
