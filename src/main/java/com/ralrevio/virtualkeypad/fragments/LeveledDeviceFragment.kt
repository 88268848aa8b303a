/*
 * Shows one leveled device passed in the fragment arguments and lets the user change its level
 * with on/off buttons or a slider. onCreateView reads the device and flags, inflates the layout
 * and wires the listeners. Each button or slider listener writes the new level straight into the
 * device object and then calls setLabels. setLabels is the one place that turns the current level
 * into visibility, colors and slider position. The optional checkbox only updates the on field and
 * does not repaint anything.
 */
package com.ralrevio.virtualkeypad.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.LeveledDevice

import org.jetbrains.anko.setBackgroundColor
import org.jetbrains.anko.setBackgroundResource
import org.jetbrains.anko.setTextColor
import org.jetbrains.anko.setTextResource

class LeveledDeviceFragment : Fragment() {

    internal lateinit var layout: View
    internal lateinit var toggle: View
    internal lateinit var root: View
    lateinit var onButton: TextView
    lateinit var offButton: TextView
    internal lateinit var slider: SeekBar
    internal lateinit var checkBox: CheckBox
    /**
     * Model object that the listeners change in place; the buttons set its level to exactly 0 or
     * 99.
     */
    lateinit var l: LeveledDevice
    var on: Boolean = false
    internal var toggleable: Boolean = false
    internal var modify = true

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        l = arguments?.getSerializable("device") as LeveledDevice
        // When there are no arguments at all, this yields false, not the true default used when
        // only the key is missing.
        modify = arguments?.getBoolean("modify", true) ?: false
        toggleable = arguments?.getBoolean("toggle", false) ?: false
        on = arguments?.getBoolean("on", false) ?: false

        root = inflater.inflate(R.layout.partial_light, container, false)
        layout = root.findViewById(R.id.container)
        toggle = root.findViewById(R.id.light_switch) as View

        onButton = root.findViewById(R.id.on_button) as TextView
        offButton = root.findViewById(R.id.off_button) as TextView

        slider = root.findViewById(R.id.light_slider) as SeekBar

        // Runs before any listener is attached, so the initial slider position set here does not
        // call back into the device.
        setLabels()

        onButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                l.level = 99
                setLabels()
            }
        })

        offButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                l.level = 0
                setLabels()
            }
        })

        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                l.level = progress
                setLabels()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //NOP
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //NOP
            }

        })

        // checkBox is assigned only on this branch, so it stays uninitialized unless the toggle
        // argument was true.
        if (toggleable) {
            checkBox = root.findViewById(R.id.on_switch) as CheckBox
            checkBox.visibility = View.VISIBLE
            checkBox.isChecked = on

            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                on = isChecked
            }
        }

        if (l.nodeType == "APPLIANCE") {
            // INVISIBLE hides appliance icons but keeps their space, so the layout does not shift.
            root.findViewById<View>(R.id.on_icon)?.visibility = View.INVISIBLE
            root.findViewById<View>(R.id.off_icon)?.visibility = View.INVISIBLE
        }

        val icon = root.findViewById<TextView>(R.id.icon)

        icon.setTextResource(
            if (l.nodeType == "APPLIANCE") R.string.dmpicon_appliance else R.string.dmpicon_light
        )

        return root
    }

    /**
     * Repaints every control from l's current name, subtype and level; it is called once at
     * creation and again after each level change.
     */
    internal fun setLabels() {
        (root.findViewById(R.id.light_name) as TextView).text = l.name

        // Only the MULTILEVEL subtype gets the slider; any other subtype, including a null one,
        // gets the on/off toggle.
        if (l.nodeSubtype == "MULTILEVEL") {
            toggle.visibility = View.GONE
            slider.visibility = View.VISIBLE
        } else {
            slider.visibility = View.GONE
            toggle.visibility = View.VISIBLE
        }

        // A LIGHT gets the light_on color with black text, and every other node type gets
        // accent_text with white text.
        val lightOnColor =
            if (l.nodeType == "LIGHT") Colors.get(R.color.light_on)
            else Colors.get(R.color.accent_text)

        val textOnColor =
            if (l.nodeType == "LIGHT") Colors.get(R.color.black)
            else Colors.get(R.color.white)

        val level = l.level

        // After listeners are attached, this fires onProgressChanged, which stores the value and
        // calls setLabels again. The recursion ends because setting an unchanged progress does not
        // notify.
        slider.progress = level

        // The on button lights for any level above zero, so a slider level of 1 already shows it
        // as on. The off button lights only at exactly 0.
        onButton.setBackgroundResource(
            if (level > 0) R.drawable.toggle_right_on else 0)

        onButton.setBackgroundColor(
            if (level > 0) lightOnColor else Colors.get(R.color.control_background)
        )

        onButton.setTextColor(
            if (level > 0) textOnColor else Colors.get(R.color.high_contrast_text)
        )

        offButton.setBackgroundResource(
            if (level == 0) R.drawable.toggle_left_on else 0
        )

        offButton.setBackgroundColor(
            if (level > 0) Colors.get(R.color.control_background) else Colors.get(R.color.light_off)
        )

        // The icon color below is also recomputed here, from the level scaled against 99.
        offButton.setTextColor(
            if (level > 0) Colors.get(R.color.high_contrast_text) else Colors.get(R.color.black)
        )

        (root.findViewById(R.id.icon) as TextView).setTextColor(
            ViewHelper.interpolate(
                this.resources.getColor(R.color.subtext),
                resources.getColor(R.color.accent_text),
                level, 99)
        )
    }
}
