/*
 * Shows one thermostat by inflating its action layout and putting the thermostat's name in the
 * title. It then hands the root view, the thermostat and the toggle and on flags to a
 * ThermostatActionController, which takes over the rest of the view's behavior. The on state is
 * read back through that controller rather than stored here.
 */
package com.ralrevio.virtualkeypad.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.controllers.ThermostatActionController
import com.ralrevio.virtualkeypad.controllers.ThermostatController
import com.ralrevio.virtualkeypad.models.Thermostat

class ThermostatFragment : Fragment() {

    lateinit var t: Thermostat
    internal var toggle = false
    internal var modify = true

    internal var parent: View? = null
    internal lateinit var root: View
    internal lateinit var deviceName: TextView
    lateinit var controller: ThermostatController


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The cast requires a Thermostat under "thermostat". The toggle and on flags fall back to
        // false when their keys or the arguments are missing.
        t = arguments?.getSerializable("thermostat") as Thermostat
        toggle = arguments?.getBoolean("toggle", false) ?: false
        val on = arguments?.getBoolean("on", false) ?: false
        root = inflater.inflate(R.layout.partial_thermostat_action, container, false)
        val deviceNameView = root.findViewById<View>(R.id.thermostat_name) as TextView
        deviceNameView.text = t.name
        controller = ThermostatActionController(root, false, toggle, on, t)
        deviceName = root.findViewById<View>(R.id.thermostat_name) as TextView
        return root
    }

    /**
     * Reads the controller's on value; before onCreateView runs, the lateinit controller is unset
     * and this call throws.
     */
    fun on(): Boolean {
        return controller.on
    }

    fun setParent(parent: View) {
        this.parent = parent
    }
}
