/*
 * Reads and writes app settings in DataManager's "settings" group: the distance unit, the
 * temperature unit, immersive mode and a debug flag. Setting debug stores the value first and then
 * calls each listener registered by tag. distance() turns meters into a localized miles or
 * kilometers string based on the stored unit.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import java.text.DecimalFormat
import java.util.Locale
import org.apache.commons.lang3.text.StrSubstitutor

object SettingsManager {
    /**
     * Constants are stored by name, so renaming one makes stored values fail in valueOf. resource
     * is the label's string id.
     */
    enum class Temperature(val resource: Int) {
        CELSIUS(R.string.celsius),
        FAHRENHEIT(R.string.fahrenheit)
    }

    private val debugChangedListeners = mutableMapOf<String, (Boolean) -> Unit>()

    fun getDistanceUnit(): String {
        return DataManager.getString("settings", "distance", "miles")
    }


    fun getTemperatureUnit(): Temperature {
        // Fahrenheit is the default only when the default locale equals Locale.US exactly; a
        // stored value overrides it.
        val default = if (Locale.getDefault() == Locale.US) Temperature.FAHRENHEIT else Temperature.CELSIUS
        val setting = DataManager.getString("settings", "temperature", default.name)
        return Temperature.valueOf(setting)
    }

    /**
     * JvmName keeps this getter from clashing with getTemperatureUnit() on the JVM.
     */
    val temperatureUnit @JvmName("temperatureUnitValue") get() = getTemperatureUnit()

    fun setTemperatureUnit(unit: Temperature) {
        DataManager.putString("settings", "temperature", unit.name)
    }

    var immersive: Boolean
        get() = DataManager.getBool("settings", "immersive")
        set(immersive) {
            DataManager.putBool("settings", "immersive", immersive)
        }

    var debug: Boolean
        get() = DataManager.getBool("settings", "debug")
        set(debug) {
            DataManager.putBool("settings", "debug", debug)
            // Listeners run after the value is stored, so reading debug inside a listener sees the
            // new value.
            debugChangedListeners.values.forEach { it(debug) }
        }

    /**
     * Registering again with the same tag replaces the earlier listener. Listeners fire on every
     * set, even when the value is unchanged.
     */
    fun onDebugChanged(tag: String, listener: (Boolean) -> Unit) {
        debugChangedListeners[tag] = listener
    }

    fun removeListener(tag: String) {
        debugChangedListeners.remove(tag)
    }

    fun distance(meters: Double): String {
        val amount: Double
        val unit: String
        // Any stored unit other than "miles" is treated as kilometers.
        if (getDistanceUnit() == "miles") {
            // meters per statute mile
            amount = meters / 1609.344
            unit = VirtualKeypadApplication.instance.getString(
                R.string
                    .distance_miles
            )
        } else {
            amount = meters / 1000
            unit = VirtualKeypadApplication.instance.getString(
                R.string
                    .distance_kilometers
            )
        }

        val values = HashMap<String, String>()
        // Always two decimals and no grouping: 2500 m gives "2.50" in kilometers and "1.55" in
        // miles.
        values["amount"] = DecimalFormat("####0.00").format(amount)

        // StrSubstitutor fills the ${amount} placeholder in the unit string with the formatted
        // number.
        return StrSubstitutor(values).replace(unit)
    }
}
