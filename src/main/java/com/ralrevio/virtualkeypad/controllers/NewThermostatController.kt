/*
 * Builds a thermostat card with Anko and keeps it in step with one Thermostat object that it
 * changes in place. Taps on the mode, fan and step buttons write to the model and then call
 * changed(), which redraws and replaces the pending ThermostatTimer, so only the last change in a
 * burst stays pending. updateThermostat clears that timer, hands the model to ThermostatManager
 * and refreshes it. Mode and fan mode are stored on the model as strings, and the enums are
 * matched to them by name.
 */
package com.ralrevio.virtualkeypad.controllers

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import com.ralrevio.virtualkeypad.models.Thermostat
import org.apache.commons.lang3.text.StrSubstitutor
import org.jdeferred.Promise
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * A thermostat cell: name, current temperature, set point with up and down, mode and fan. Each
 * change is drawn at once and sent to the panel after a short pause, so quick taps send one update.
 */
class NewThermostatController(parent: ViewGroup, val thermostat: Thermostat, handler: ErrorHandler) : Controller(handler) {
    override var errorLevel: ErrorLevel = ErrorLevel(handler.errorLevel)
    var poller: Promise<Thermostat, Exception, Thermostat>? = null
    /**
     * The pending delayed send, or null when none is pending; changed() cancels and replaces it,
     * and updateThermostat clears it.
     */
    private var timer: ThermostatTimer? = null

    private lateinit var nameView: TextView
    private lateinit var currentView: TextView
    private lateinit var setPointView: TextView
    /**
     * Filled while root is built; updateView highlights the button whose enum name equals the
     * model's mode string.
     */
    private val modeButtons = HashMap<Thermostat.Mode, TextView>()
    private val fanButtons = HashMap<Thermostat.FanMode, TextView>()

    /**
     * This property initializer runs before the init block, so every lateinit view is set before
     * the first updateView reads it.
     */
    val root: View = parent.context.verticalLayout {
        padding = dip(10)
        backgroundColor = Colors.get(R.color.section_background)

        linearLayout {
            nameView = textView {
                textSize = 18f
                textColor = Colors.get(R.color.high_contrast_text)
            }.lparams(0, wrapContent, 1f)
            textView {
                id = R.id.edit_button
                typeface = Fonts.dmpIcons
                textSize = 25f
                textColor = Colors.get(R.color.accent_text)
                setText(R.string.dmpicon_settings)
                visibility = View.GONE
            }
            textView {
                typeface = Fonts.ionicons
                textSize = 25f
                textColor = Colors.get(R.color.accent_text)
                setText(R.string.ionicon_refresh)
                setOnClickListener(RefreshClickListener(this@NewThermostatController))
            }
        }.lparams(matchParent, wrapContent)

        currentView = textView {
            textSize = 30f
            gravity = Gravity.CENTER
        }.lparams(matchParent, wrapContent)

        linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            button {
                setText(R.string.label_down)
                setOnClickListener { step(-1) }
            }
            setPointView = textView {
                textSize = 24f
                gravity = Gravity.CENTER
            }.lparams(0, wrapContent, 1f)
            button {
                setText(R.string.label_up)
                setOnClickListener { step(1) }
            }
        }.lparams(matchParent, wrapContent)

        linearLayout {
            // The order of this list sets the buttons from left to right: off, auto, heat, cool,
            // each of equal width.
            for ((mode, label) in listOf(Thermostat.Mode.OFF to R.string.off, Thermostat.Mode.AUTO to R.string.label_auto,
                    Thermostat.Mode.HEAT to R.string.label_heat, Thermostat.Mode.COOL to R.string.label_cool)) {
                modeButtons[mode] = button {
                    setText(label)
                    setOnClickListener { setMode(mode) }
                }.lparams(0, wrapContent, 1f)
            }
        }.lparams(matchParent, wrapContent)

        linearLayout {
            fanButtons[Thermostat.FanMode.AUTO] = button {
                setText(R.string.label_auto)
                setOnClickListener(FanAutoClickListener(this@linearLayout, this@NewThermostatController))
            }.lparams(0, wrapContent, 1f)
            fanButtons[Thermostat.FanMode.ON] = button {
                setText(R.string.on)
                setOnClickListener(FanOnClickListener(this@linearLayout, this@NewThermostatController))
            }.lparams(0, wrapContent, 1f)
        }.lparams(matchParent, wrapContent)
    }

    init {
        updateView()
        // Keeps watching a thermostat whose last change the panel has not yet confirmed
        uiTryTo { pollThermostat() }
    }

    fun updateView() {
        nameView.text = thermostat.name
        currentView.text = displayTemperature(thermostat.currentTemperature)
        // The shown set point follows the mode string; for example "HEAT" shows setpointHeating,
        // while "OFF" or any unknown string shows "--".
        setPointView.text = when (thermostat.mode) {
            Thermostat.Mode.AUTO.name -> displayTemperature(thermostat.setpointAuto)
            Thermostat.Mode.HEAT.name -> displayTemperature(thermostat.setpointHeating)
            Thermostat.Mode.COOL.name -> displayTemperature(thermostat.setpointCooling)
            else -> "--"
        }
        modeButtons.forEach { (mode, button) -> highlight(button, thermostat.mode == mode.name) }
        fanButtons.forEach { (mode, button) -> highlight(button, thermostat.fanMode == mode.name) }
        // The card is dimmed to half opacity while the model reports a change still in progress.
        root.alpha = if (thermostat.changing()) 0.5f else 1f
    }

    private fun highlight(button: TextView, selected: Boolean) {
        button.backgroundResource = if (selected) R.drawable.toggle_top_on_accent else R.drawable.toggle_top_off_alt
        button.textColor = Colors.get(if (selected) R.color.white else R.color.black)
    }

    // Set points are kept in Fahrenheit and shown in the chosen unit
    private fun displayTemperature(temp: Double): String {
        // A missing reading arrives as NaN and is shown as "--" rather than converted.
        if (temp.isNaN()) return "--"
        // Any unit other than Fahrenheit is converted, for example 68 F gives (68 - 32) / 1.8 =
        // 20, and 70 F gives 21.1, which rounds to 21.
        val v = if (SettingsManager.temperatureUnit != SettingsManager.Temperature.FAHRENHEIT) (temp - 32) / 1.8 else temp
        // StrSubstitutor fills the ${temperature} placeholder in the localized template with the
        // rounded value.
        return StrSubstitutor(mapOf("temperature" to Math.round(v).toString()))
                .replace(root.context.getString(R.string.temperature_template))
    }

    fun setMode(mode: Thermostat.Mode) {
        // Choosing the current mode again returns early, so it neither redraws nor restarts the
        // timer.
        if (thermostat.mode == mode.name) return
        thermostat.mode = mode.name
        changed()
    }

    fun setFanMode(mode: Thermostat.FanMode) {
        if (thermostat.fanMode == mode.name) return
        thermostat.fanMode = mode.name
        changed()
    }

    // One degree up or down in the chosen unit; 1.8 Fahrenheit is one Celsius degree
    private fun step(direction: Int) {
        val inc = if (SettingsManager.temperatureUnit == SettingsManager.Temperature.CELSIUS) 1.8 else 1.0
        when (thermostat.mode) {
            // The set point is first snapped to a whole step and then moved by one step; in
            // Celsius, 70 F gives round(70 / 1.8) = 39, so 39 * 1.8 = 70.2, plus 1.8 is 72.0 F,
            // which shows as 22.
            Thermostat.Mode.AUTO.name -> thermostat.setAuto(Math.round(thermostat.setpointAuto / inc) * inc + direction * inc)
            Thermostat.Mode.HEAT.name -> thermostat.setHeat(Math.round(thermostat.setpointHeating / inc) * inc + direction * inc)
            Thermostat.Mode.COOL.name -> thermostat.setCool(Math.round(thermostat.setpointCooling / inc) * inc + direction * inc)
            else -> return
        }
        changed()
    }

    private fun changed() {
        // Redrawing comes first so the tap shows at once; cancelling the old timer means only the
        // newest change starts a countdown.
        updateView()
        timer?.cancel()
        timer = ThermostatTimer(this, UPDATE_DELAY, UPDATE_DELAY).also { it.start() }
    }

    suspend fun updateThermostat() {
        // Cleared first, so a change made while this call runs starts a new timer instead of
        // cancelling a finished one.
        timer = null
        ThermostatManager.uiUpdate(thermostat)
        // Progress from the refresh is passed to UpdateThermostatProgressCallback, which gets this
        // controller.
        ThermostatManager.refresh(thermostat).progress(UpdateThermostatProgressCallback<Thermostat>(this))
    }

    companion object {
        /**
         * Used for both timing arguments of every ThermostatTimer, so changing it changes how long
         * taps are gathered.
         */
        const val UPDATE_DELAY = 1500L
    }
}
