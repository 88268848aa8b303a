/*
 * Shows one barrier operator's name and open/closed state, taken from a serialized BarrierOperator
 * passed in the fragment arguments, and lets the user change that state with the open and close
 * buttons. onCreateView inflates the view, reads the model and flags from the arguments, wires the
 * listeners and then calls setLabels once so the first render matches the model. Each button click
 * writes a new status string into bo and calls setLabels again, which restyles the icon, status
 * text and both buttons from that status. When the toggle flag is set, a checkbox is shown whose
 * checked state is kept in on and exposed through getOn and setOn.
 */
package com.ralrevio.virtualkeypad.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.BarrierOperator

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

class BarrierOperatorFragment : Fragment() {

    internal lateinit var deviceName: TextView
    internal lateinit var deviceStatus: TextView
    internal lateinit var open: TextView
    internal lateinit var close: TextView
    internal lateinit var icon: TextView
    internal lateinit var layout: View
    internal lateinit var root: View
    internal lateinit var onSwitch: CheckBox

    /**
     * Checked state of the on switch; it starts from the "on" argument and is updated by the
     * switch listener, so getOn returns the user's last choice.
     */
    private var on = false
    internal var toggle = false
    internal var modify = true

    lateinit var bo: BarrierOperator

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.partial_barrier_operator, container, false)
        root = layout
        // The model must be supplied under the "barrier_operator" key; the click handlers below
        // write uppercase statuses that setLabels lowercases before matching.
        bo = arguments?.getSerializable("barrier_operator") as BarrierOperator
        deviceName = layout.findViewById(R.id.barrier_operator_name)
        // The local layout shadows this field, so the field holds the inner container view while
        // root holds the inflated view.
        this.layout = layout.findViewById(R.id.container)
        deviceStatus = layout.findViewById(R.id.barrier_operator_status)
        open = layout.findViewById(R.id.open_button)
        close = layout.findViewById(R.id.close_button)
        icon = ViewHelper.find(layout, R.id.barrier_operator_icon) as TextView
        onSwitch = layout.findViewById(R.id.on_switch)
        // A missing "modify" key yields true, but missing arguments altogether yield false.
        modify = arguments?.getBoolean("modify", true) ?: false
        toggle = arguments?.getBoolean("toggle", false) ?: false
        on = arguments?.getBoolean("on", false) ?: false

        open.setOnClickListener { bo.status = "OPEN"; setLabels() }
        close.setOnClickListener { bo.status = "CLOSED"; setLabels() }
        // Without the toggle flag the switch gets no listener, so on keeps its argument value
        // unless setOn changes it.
        if (toggle) {
            onSwitch.visibility = View.VISIBLE
            onSwitch.isChecked = on
            onSwitch.setOnCheckedChangeListener { _, b ->
                on = b
            }
        }

        setLabels()

        return layout
    }

    fun getOn(): Boolean {
        return on
    }

    fun setOn(on: Boolean) {
        this.on = on
    }

    private fun setLabels() {

        this.deviceName.text = bo.name

        // Lowercasing lets "OPEN", "Open" and "open" all reach the open branch; after the open
        // button sets "OPEN", this yields "open".
        when(bo.status.toLowerCase()) {
            "closed" -> {
                // Closed gives the close button the accent background with white text and the open
                // button the off style with black text.
                icon.setText(R.string.dmpicon_garage_door)
                icon.setTextColor(Colors.get(R.color.high_contrast_text))
                open.backgroundResource = R.drawable.toggle_top_off_alt
                open.textColor = Colors.get(R.color.black)
                close.backgroundResource = R.drawable.toggle_bottom_on_accent
                close.textColor = Colors.get(R.color.white)
                deviceStatus.setText(R.string.closed)
                deviceStatus.setTextColor(Colors.get(R.color.high_contrast_text))
            }
            "open" -> {
                icon.setText(R.string.dmpicon_garage_door_6)
                icon.setTextColor(Colors.get(R.color.accent_text))
                open.backgroundResource = R.drawable.toggle_top_on_accent
                open.textColor = Colors.get(R.color.white)
                close.backgroundResource = R.drawable.toggle_bottom_off_alt
                close.textColor = Colors.get(R.color.black)
                deviceStatus.setText(R.string.open)
                deviceStatus.setTextColor(Colors.get(R.color.accent_text))
            }
            else -> {
                // Any other status is shown as stopped; the button styles are left unchanged
                icon.setText(R.string.dmpicon_garage_door_4)
                icon.setTextColor(Colors.get(R.color.high_contrast_text))
                deviceStatus.setText(R.string.stopped)
                deviceStatus.setTextColor(Colors.get(R.color.high_contrast_text))
            }
        }
    }
}
