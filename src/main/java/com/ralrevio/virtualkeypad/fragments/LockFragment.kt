/*
 * Shows one lock as a name, a status line and a pair of lock and unlock toggle buttons, built from
 * a Lock and flags passed in the fragment arguments. onCreateView reads the arguments, binds the
 * views and wires the buttons, then draws once through setLabels. Each button click changes the
 * status on the Lock and calls setLabels again, so the button styling follows the Lock's status.
 * When the toggle flag is set, an extra checkbox is shown and kept in step with the public on
 * field, which callers can read afterwards.
 */
package com.ralrevio.virtualkeypad.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.models.Lock
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

class LockFragment : Fragment() {

    /**
     * Read from the "lock" argument; the button handlers change its status in place.
     */
    lateinit var l: Lock
    internal var toggle = false
    var on = false
    internal var modify = true

    internal lateinit var root: View
    internal lateinit var layout: View
    internal lateinit var deviceName: TextView
    internal lateinit var deviceStatus: TextView
    internal lateinit var lock: TextView
    internal lateinit var unlock: TextView
    internal lateinit var onSwitch: CheckBox
    internal lateinit var icon: TextView


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.partial_lock, container, false)
        // The cast needs a Lock stored under "lock"; there is no fallback value.
        l = arguments?.getSerializable("lock") as Lock
        // The defaults differ by case: with arguments but no "modify" key the result is true,
        // while with no arguments at all the elvis gives false.
        modify = arguments?.getBoolean("modify", true) ?: false
        toggle = arguments?.getBoolean("toggle", false) ?: false
        on = arguments?.getBoolean("on", false) ?: false

        deviceName = root.findViewById<View>(R.id.lock_name) as TextView
        layout = root.findViewById<View>(R.id.container) as View
        deviceStatus = root.findViewById<View>(R.id.lock_status) as TextView
        lock = root.findViewById<View>(R.id.lock_button) as TextView
        unlock = root.findViewById<View>(R.id.unlock_button) as TextView
        icon = root.findViewById<View>(R.id.lock_icon) as TextView

        // onSwitch is bound only here, so touching it when toggle is false would hit an
        // uninitialized lateinit.
        if (toggle) {
            onSwitch = root.findViewById<View>(R.id.on_switch) as CheckBox
            onSwitch.visibility = View.VISIBLE
            onSwitch.isChecked = on
            // Keeps on equal to the checkbox state, starting from the "on" argument set just
            // above.
            onSwitch.setOnCheckedChangeListener { _, checked -> on = checked }
        }

        lock.setOnClickListener {
            l.status = "SECURED"
            setLabels()
        }

        unlock.setOnClickListener {
            l.status = "UNSECURED"
            setLabels()
        }

        setLabels()
        return root
    }

    private fun setLabels() {
        this.deviceName.text = l.name
        // Only the exact strings "SECURED" and "UNSECURED" restyle the buttons. Any other status
        // only logs an error and leaves the buttons as the layout drew them, though the name above
        // is still set.
        when(l.status) {
            "SECURED" -> {
                deviceStatus.setText(R.string.locked)
                lock.backgroundResource = R.drawable.toggle_right_on
                lock.backgroundColor = Colors.get(R.color.accent_text)
                lock.textColor = Colors.get(R.color.white)
                unlock.backgroundResource = R.drawable.toggle_left_off
                unlock.backgroundColor = Colors.get(R.color.control_background)
                unlock.textColor = Colors.get(R.color.high_contrast_text)
            }
            "UNSECURED" -> {
                deviceStatus.setText(R.string.unlocked)
                lock.backgroundResource = R.drawable.toggle_right_off
                lock.backgroundColor = Colors.get(R.color.control_background)
                lock.textColor = Colors.get(R.color.high_contrast_text)
                unlock.backgroundResource = R.drawable.toggle_left_on
                unlock.backgroundColor = Colors.get(R.color.accent_text)
                unlock.textColor = Colors.get(R.color.white)
            }
            else -> Log.e("LockFragment", "Unrecognized Status: " + l.status)
        }
    }
}
