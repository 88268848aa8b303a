/*
 * Shows one light's name, level control and icon tint, and edits the Light passed in the fragment
 * arguments in place. onCreateView reads that Light and three flags, inflates the layout and
 * caches its views. It then wires the on/off buttons and the slider so each one writes l.level and
 * calls setLabels, which redraws every view from that level. When the "toggle" argument is set, a
 * checkbox also appears, and its state is kept in on for other code to read.
 */
package com.ralrevio.virtualkeypad.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.Light

import org.jetbrains.anko.sdk25.coroutines.onClick

class LightFragment: Fragment() {

    lateinit var l: Light
    internal lateinit var checkBox: CheckBox
    internal lateinit var root: View
    internal lateinit var layout: View
    internal lateinit var toggle: View
    lateinit var offButton: TextView
    lateinit var onButton: TextView
    internal lateinit var slider: SeekBar

    internal var modify = true
    internal var toggleable = false
    var on = false

    /**
     * This must run before setLabels, because setLabels uses root, toggle, slider and the buttons
     * that are assigned here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, dummy: Bundle?): View? {

        l = arguments?.getSerializable("light") as Light

        // If the whole argument bundle is absent, this falls back to false, not to the key's
        // default of true.
        modify = arguments?.getBoolean("modify", true) ?: false
        toggleable = arguments?.getBoolean("toggle", false) ?: false
        on = arguments?.getBoolean("on", false) ?: false

        root = inflater.inflate(R.layout.partial_light, container, false)

        layout = root.findViewById(R.id.container)
        toggle = root.findViewById(R.id.light_switch)
        onButton = root.findViewById(R.id.on_button)
        offButton = root.findViewById(R.id.off_button)
        slider = root.findViewById(R.id.light_slider)

        setLabels()

        // 99 is the full level, the same top value that setLabels passes as the icon colour range.
        onButton.onClick {
            l.level = 99
            setLabels()
        }

        offButton.onClick {
            l.level = 0
            setLabels()
        }

        // fromUser is ignored, so progress changes made in code also write back to l.level.
        slider.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                l.level = progress
                setLabels()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

        // checkBox is left uninitialized unless toggleable is set, so reading it in any other case
        // throws.
        if(toggleable) {
            checkBox = root.findViewById(R.id.on_switch)
            checkBox.visibility = View.VISIBLE
            checkBox.isChecked = on

            checkBox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    on = isChecked
                }
            })
        }

        return root
    }

    internal fun setLabels(){
        val label = root.findViewById<TextView>(R.id.light_name)
        label.text = l.name

        // Only the "MULTILEVEL" subtype gets the slider; every other subtype gets the on/off
        // toggle.
        if(l.nodeSubtype == "MULTILEVEL") {
            toggle.visibility = View.GONE
            slider.visibility = View.VISIBLE
        }else{
            slider.visibility = View.GONE
            toggle.visibility = View.VISIBLE
        }

        val level = l.level

        slider.progress = level
        // A resource of 0 clears the background. For example, level 40 highlights onButton, clears
        // offButton and paints the toggle yellow.
        onButton.setBackgroundResource(if(level > 0) R.drawable.toggle_right_on else 0)
        offButton.setBackgroundResource(if(level == 0) R.drawable.toggle_left_on else 0)
        toggle.setBackgroundResource(if(level > 0) R.drawable.rounded_yellow else R.drawable.rounded_gray)

        val icon = root.findViewById<TextView>(R.id.light_icon)
        icon.setTextColor(ViewHelper.interpolate(
                resources.getColor(R.color.subtext),
                resources.getColor(R.color.accent_text),
                level,
                99))
    }
}
