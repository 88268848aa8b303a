/*
 * Binds a thermostat's control layout to a Thermostat object, so taps on the fan, mode and
 * setpoint buttons change that object and the layout is redrawn from it. The constructor looks up
 * the views under root and, in toggle mode, shows an on/off checkbox. It then calls readyControls
 * to attach listeners and updateView for the first draw. Each button listener writes to t and then
 * calls updateView, which takes button backgrounds, text colors and the setpoint label from
 * t.fanMode, t.mode and the matching setpoint. Setpoints move in steps of the user's chosen unit
 * and are shown converted to that unit by displayTemperature.
 */
package com.ralrevio.virtualkeypad.controllers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.models.Thermostat
import org.apache.commons.lang3.text.StrSubstitutor

open class ThermostatController {

    internal var onSwitch: CheckBox? = null
    internal var parent: View
    internal var root: View
    val upButton: View
    val downButton: View
    internal var modify = true
    internal val context: Context

    /**
     * The click handlers change this model in place, so any other holder of the same Thermostat
     * reference sees those changes.
     */
    var t: Thermostat
    internal var updating: Boolean = false
    internal var toggle: Boolean = false
    /**
     * In toggle mode this follows the checkbox state; otherwise it keeps the value passed to the
     * constructor.
     */
    var on: Boolean = false

    internal var deviceName: TextView
    internal var thermostatLayout: ViewGroup
    var fanOnButton: TextView
    var fanAutoButton: TextView
    var offButton: TextView
    var autoButton: TextView
    var heatButton: TextView
    var coolButton: TextView
    var setPointView: TextView

    val name: String
        get() = t.name

    /**
     * Passes a null parent, so parent falls back to root.
     */
    constructor(root: View, modify: Boolean, toggle: Boolean, on: Boolean, thermostat: Thermostat) : this(root, null, modify, toggle, on, thermostat)

    constructor(root: View, parent: View?, modify: Boolean, toggle: Boolean, on: Boolean, thermostat: Thermostat) {
        upButton = root.findViewById(R.id.up_button)
        downButton = root.findViewById(R.id.down_button)
        this.t = thermostat
        this.modify = modify
        this.toggle = toggle
        this.on = on

        this.parent = root
        this.root = root
        this.context = root.context
        // When no parent is given, parent is root.
        this.parent = parent ?: root

        // The checkbox is looked up and made visible only in toggle mode; otherwise onSwitch stays
        // null.
        if (this.toggle) {
            onSwitch = ViewHelper.find(root, R.id.on_switch) as CheckBox?
            onSwitch!!.visibility = View.VISIBLE
            onSwitch!!.isChecked = on
            onSwitch!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    this@ThermostatController.on = isChecked
                }
            })
        }

        // These views must exist in root's layout before readyControls and updateView use them
        // below; the casts throw if a view is absent or of another type.
        deviceName = root.findViewById<View>(R.id.thermostat_name) as TextView
        thermostatLayout = root.findViewById<View>(R.id.thermostat_layout) as ViewGroup
        fanOnButton = root.findViewById(R.id.fan_on_button)
        fanAutoButton = root.findViewById(R.id.fan_auto_button)
        offButton = root.findViewById<View>(R.id.off_button) as TextView
        autoButton = root.findViewById<View>(R.id.auto_button) as TextView
        heatButton = root.findViewById<View>(R.id.heat_button) as TextView
        coolButton = root.findViewById<View>(R.id.cool_button) as TextView
        setPointView = root.findViewById<View>(R.id.set_point_label) as TextView

        // Listeners are attached first, and then the first draw shows the model as it was passed
        // in.
        readyControls()
        updateView()
    }

    /**
     * Returns "--" for NaN. Otherwise it rounds the value to a whole number and puts it in place
     * of the temperature placeholder of the string resource template, using StrSubstitutor's
     * default ${...} syntax.
     */
    fun displayTemperature(temp: Double, template: Int): String {
        if (temp.isNaN()) {
            return "--"
        }

        // Any unit other than Fahrenheit gets the Celsius conversion: for example, 68.0 becomes
        // (68 − 32) / 1.8 = 20.0, shown as 20.
        val v = if (SettingsManager.getTemperatureUnit() !== SettingsManager.Temperature.FAHRENHEIT) (temp - 32) / 1.8 else temp
        return StrSubstitutor(java.util.HashMap(mapOf("temperature" to java.lang.Long.toString(Math.round(v))))).replace(context.getString(template))
    }

    /**
     * Redraws the view from t; the subclass's click handlers call it after each change.
     */
    internal fun update() {
        updateView()
    }

    /**
     * Snaps num to the nearest multiple of inc: 70.3 with inc 1.8 gives 70.3 / 1.8 ≈ 39.06, which
     * rounds to 39, and 39 × 1.8 = 70.2. Math.round sends exact halves toward positive infinity.
     */
    fun roundTo(num: Double, inc: Double): Double {
        return Math.round(num / inc) * inc
    }

    protected open fun readyControls() {

        fanOnButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                t.fanMode = "ON"
                updateView()
            }
        })

        fanAutoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                t.fanMode = "AUTO"
                updateView()
            }
        })

        offButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                t.mode = "OFF"
                updateView()
            }
        })

        autoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                t.mode = "AUTO"
                updateView()
            }
        })

        heatButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                t.mode = "HEAT"
                updateView()
            }
        })

        coolButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                t.mode = "COOL"
                updateView()
            }
        })

        upButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Setpoints are kept in Fahrenheit; one Celsius degree is 1.8 of them
                val step = if (SettingsManager.getTemperatureUnit() === SettingsManager.Temperature.CELSIUS) 1.8 else 1.0
                // Snapping before adding keeps the setpoint on the step grid, so in Celsius a
                // setpoint of 70.3 becomes 70.2 + 1.8 = 72.0, shown as 22. Modes without a
                // setpoint, such as OFF or an unknown mode, return early and leave t and the view
                // unchanged.
                when (t.mode) {
                    "AUTO" -> t.setAuto(roundTo(t.setpointAuto, step) + step)
                    "HEAT" -> t.setHeat(roundTo(t.setpointHeating, step) + step)
                    "COOL" -> t.setCool(roundTo(t.setpointCooling, step) + step)
                    else -> return
                }
                updateView()
            }
        })

        downButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Setpoints are kept in Fahrenheit; one Celsius degree is 1.8 of them
                val step = if (SettingsManager.getTemperatureUnit() === SettingsManager.Temperature.CELSIUS) 1.8 else 1.0
                // Works like the up handler in the other direction: in Fahrenheit, 70.3 snaps to
                // 70.0 and drops to 69.0.
                when (t.mode) {
                    "AUTO" -> t.setAuto(roundTo(t.setpointAuto, step) - step)
                    "HEAT" -> t.setHeat(roundTo(t.setpointHeating, step) - step)
                    "COOL" -> t.setCool(roundTo(t.setpointCooling, step) - step)
                    else -> return
                }
                updateView()
            }
        })
    }

    /**
     * Sets the buttons and the label from t alone, so calling it again with the same model gives
     * the same display.
     */
    private fun updateView() {
        // A fanMode other than "ON" or "AUTO" matches neither branch and leaves both fan buttons
        // as they were last drawn.
        if (t.fanMode == "ON") {
            fanOnButton.setBackgroundResource(R.drawable.toggle_bottom_on_accent)
            fanOnButton.setTextColor(Colors.get(R.color.white))
            fanAutoButton.setBackgroundResource(R.drawable.toggle_top_off_alt)
            fanAutoButton.setTextColor(Colors.get(R.color.black))
        } else if (t.fanMode == "AUTO") {
            fanOnButton.setBackgroundResource(R.drawable.toggle_bottom_off_alt)
            fanOnButton.setTextColor(Colors.get(R.color.black))
            fanAutoButton.setBackgroundResource(R.drawable.toggle_top_on_accent)
            fanAutoButton.setTextColor(Colors.get(R.color.white))
        }

        // Each pass resets all mode buttons to black text; only their backgrounds change with the
        // mode.
        autoButton.setTextColor(Colors.get(R.color.black))
        heatButton.setTextColor(Colors.get(R.color.black))
        coolButton.setTextColor(Colors.get(R.color.black))
        offButton.setTextColor(Colors.get(R.color.black))

        // The when both sets the mode button backgrounds and returns the label text. The selected
        // mode's button gets a white background, and the others get a background tinted for that
        // mode.
        setPointView.setText(when (t.mode) {
            "AUTO" -> {
                autoButton.setBackgroundResource(R.drawable.always_white_button_right)
                heatButton.setBackgroundResource(R.drawable.toggle_auto)
                coolButton.setBackgroundResource(R.drawable.toggle_auto)
                offButton.setBackgroundResource(R.drawable.toggle_left_auto)
                displayTemperature(t.setpointAuto, R.string.temperature_template)
            }
            "HEAT" -> {
                autoButton.setBackgroundResource(R.drawable.toggle_right_warm)
                heatButton.setBackgroundResource(R.drawable.always_white_button)
                coolButton.setBackgroundResource(R.drawable.toggle_warm)
                offButton.setBackgroundResource(R.drawable.toggle_left_warm)
                displayTemperature(t.setpointHeating, R.string.temperature_template)
            }
            "COOL" -> {
                autoButton.setBackgroundResource(R.drawable.toggle_right_cool)
                heatButton.setBackgroundResource(R.drawable.toggle_cool)
                coolButton.setBackgroundResource(R.drawable.always_white_button)
                offButton.setBackgroundResource(R.drawable.toggle_left_cool)
                displayTemperature(t.setpointCooling, R.string.temperature_template)
            }
            else -> {
                // OFF and any unknown mode highlight the off button and show "--" instead of a
                // setpoint.
                autoButton.setBackgroundResource(R.drawable.toggle_right_off_alt)
                heatButton.setBackgroundResource(R.drawable.toggle_off_alt)
                coolButton.setBackgroundResource(R.drawable.toggle_off_alt)
                offButton.setBackgroundResource(R.drawable.always_white_button_left)
                "--"
            }
        })

    }
}
