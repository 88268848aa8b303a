/*
 * Provides the settings screen for one control system's home-screen widget. It reads a launcher
 * kind and a ControlSystem from the intent extras and hides the history and camera rows when those
 * features are unavailable. load then builds one tappable row per WidgetOption, and each row's
 * dialog can set it to an arming action, an instant arming action or a favorite, or clear it. The
 * options list is the shared state: dialog actions mutate the WidgetOption the row was built for,
 * and renderOption redraws that row. onPause writes the options and both switch states back
 * through WidgetManager, keyed by the system id.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.dialogs.OptionDialog
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.ArmingOption
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.WidgetOption

import org.apache.commons.lang3.text.StrSubstitutor

class WidgetSettingsActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.dialog_widget_settings
    internal var options: MutableList<WidgetOption> = mutableListOf()
    internal var armingOptions: Array<ArmingOption>? = null
    internal lateinit var widgetLayout: ViewGroup
    internal lateinit var showHistorySwitch: Switch
    internal lateinit var showCameraSwitch: Switch
    /**
     * With USERCODE the back label reads Close, and onDestroy refreshes the widgets in the
     * background; any other value behaves as SETTINGS_TAB.
     */
    internal var launcher: LAUNCHER = LAUNCHER.SETTINGS_TAB
    var system: ControlSystem? = null

    override fun init() {
        intent.extras.run {
            val backText = ViewHelper.find<TextView>(this@WidgetSettingsActivity, R.id.back_text)
            // With no extras, system stays null, so load and save both return at once and only the
            // back label and button are set up.
            if (this === null) {
                backText.setText(R.string.settings)
            } else {
                // A missing key falls back to SETTINGS_TAB, but a stored name that matches no
                // constant makes valueOf throw IllegalArgumentException.
                launcher = LAUNCHER.valueOf(getString("launcher", LAUNCHER.SETTINGS_TAB.toString()))
                system = getSerializable("system") as ControlSystem?
                when(launcher) {
                    LAUNCHER.USERCODE -> backText.setText(R.string.close)
                    else -> backText.setText(R.string.settings)
                }
            }

            ViewHelper.find<View>(this@WidgetSettingsActivity, R.id.back_button).setOnClickListener {
                finish()
            }

            widgetLayout = findViewById<View>(R.id.widget_options) as ViewGroup

            val historyLayout = ViewHelper.find<ViewGroup>(this@WidgetSettingsActivity, R.id.history_layout)
            showHistorySwitch = ViewHelper.find<Switch>(this@WidgetSettingsActivity, R.id.history_switch)
            // load runs later and overwrites isChecked with the stored flag whenever a system is
            // set, so this unchecking only holds when system is null.
            if (!EventManager.eventsEnabled()) {
                historyLayout.visibility = View.GONE
                showHistorySwitch.isChecked = false
            }

            val cameraLayout = ViewHelper.find<ViewGroup>(this@WidgetSettingsActivity, R.id.camera_layout)
            showCameraSwitch = ViewHelper.find<Switch>(this@WidgetSettingsActivity, R.id.camera_switch)
            if (!VideoManager.available()) {
                cameraLayout.visibility = View.GONE
                showCameraSwitch.isChecked = false
            }

            if (ControlSystemsManager.connected) {
                // armingOptions stays null unless connected and the levels string is non-blank;
                // setOptionLayout treats null as empty, so no arming entries are offered.
                if (!ArmedStatusManager.armedStatus?.levels.isNullOrBlank()) {
                    armingOptions = ArmedStatusManager.armedStatus?.armingOptions
                }
                if (FavoriteManager.available()) {
                    // Load favorites while the options list shows a spinner
                    uiTryTo {
                        SpinnerManager.spin(widgetLayout)
                        // The finally block removes the spinner even when fetching favorites
                        // throws.
                        try {
                            FavoriteManager.get()
                        } finally {
                            SpinnerManager.unspin(widgetLayout)
                        }
                    }
                }
            }

            // load must come after armingOptions is filled, because setOptionLayout reads it once
            // per row while building that row's dialog.
            load()

            // A null system or null capabilities counts as not requiring a user code, so the
            // message stays hidden.
            if (ControlSystemsManager.usercode === null && system?.capabilities?.userCodeRequired ?: false) {
                ViewHelper.find<View>(this@WidgetSettingsActivity, R.id.user_code_needed_message).visibility = View.VISIBLE
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause persists edits whenever the screen leaves the foreground, which
        // also happens before onDestroy.
        save()
    }

    override fun onDestroy() {
        if (launcher === LAUNCHER.USERCODE) {
            bkgTryTo {
                WidgetManager.refreshWidgets(this@WidgetSettingsActivity)
            }
        }
        super.onDestroy()
    }

    private fun save() {
        if (system === null) return
        WidgetManager.setWidgetOptions(system!!.id, options)
        WidgetManager.setWidgetHistoryFlag(system!!.id, showHistorySwitch.isChecked)
        WidgetManager.setWidgetCameraFlag(system!!.id, showCameraSwitch.isChecked)
        WidgetManager.refreshWidgets(this@WidgetSettingsActivity)
    }

    private fun load() {
        if (system === null) return
        showHistorySwitch.isChecked = WidgetManager.getWidgetHistoryFlag(system!!.id)
        showCameraSwitch.isChecked = WidgetManager.getWidgetCameraFlag(system!!.id)
        // A stored list is used as it is, with no padding. Only an empty or missing one is filled
        // with OPTIONS_LIMIT blank entries, so a new system shows five Select rows.
        options = WidgetManager.getWidgetOptions(system!!.id) ?: mutableListOf()
        if (options.isEmpty()) {
            repeat(OPTIONS_LIMIT) {
                options.add(WidgetOption())
            }
        }
        options.forEach {
            // The layout must be inflated first, because renderOption looks up the icon and name
            // views inside option.layout.
            setOptionLayout(it)
            renderOption(it)
            widgetLayout.addView(it.layout)
        }
    }

    private fun setOptionLayout(option: WidgetOption) {
        option.layout = LayoutInflater.from(this).inflate(R.layout.partial_widget_setting, widgetLayout, false)

        val optionDialog = OptionDialog<() -> Unit>(this@WidgetSettingsActivity)
        (armingOptions ?: emptyArray<ArmingOption>()).forEach {
            // StrSubstitutor fills the default ${option} placeholder in the template with the
            // option's label text. The same text becomes both the dialog entry and the row's name.
            val message = StrSubstitutor(hashMapOf("option" to getString(it.label))).replace(getString(R.string.arm_message))
            optionDialog.add(message) {
                option.name = message
                option.icon = it.fontIcon
                option.type = WidgetOption.TYPE.ARMING
                option.number = it.level.armLevels()
                renderOption(option)
            }
            // The instant entry is added only for arming options that ArmedStatusManager reports
            // as supporting instant arming for this system.
            if (ArmedStatusManager.supportsInstant(system, it)) {
                val iMessage = StrSubstitutor(hashMapOf("option" to getString(it.label))).replace(getString(R.string.arm_instant_message))
                optionDialog.add(iMessage) {
                    option.name = iMessage
                    option.icon = it.fontIcon
                    option.type = WidgetOption.TYPE.INSTANT_ARMING
                    option.number = it.level.armLevels()
                    renderOption(option)
                }
            }
        }
        if (FavoriteManager.available()) {
            optionDialog.add(getString(R.string.choose_a_favorite)) {
                showFavoriteDialog(option)
            }
        }
        // Delete is always the last entry, after any arming and favorite entries.
        optionDialog.add(getString(R.string.delete)) {
            resetOption(option)
        }

        // Each row's entries are fixed here, so they reflect armingOptions and
        // FavoriteManager.available() as they stood when load ran.
        option.layout.setOnClickListener {
            // Each entry's value is the action that applies it.
            optionDialog.show().done { it() }
        }
    }

    private fun resetOption(option: WidgetOption) {
        // After reset, the row shows the Select text in the subtext colour with its icon hidden,
        // the same look as an unset slot.
        option.reset()
        val icon = ViewHelper.find<TextView>(option.layout, R.id.icon)
        val name = ViewHelper.find<TextView>(option.layout, R.id.name)
        name.setText(R.string.select)
        name.setTextColor(resources.getColor(R.color.subtext))
        icon.visibility = View.GONE
    }

    private fun showFavoriteDialog(option: WidgetOption) {
        DialogHelper.showFavoriteDialog(this, R.string.widget_settings).
            done {
                // A null result from the favorite dialog clears the row rather than leaving its
                // old value.
                if (it === null) {
                    resetOption(option)
                } else {
                    // The result is used as a key into favorites; the !! throws if that key is not
                    // in the map.
                    val favorite = FavoriteManager.favorites[it]!!
                    option.type = WidgetOption.TYPE.FAVORITE
                    option.number = favorite.id.toString()
                    option.name = favorite.name
                    option.icon = favorite.appIcon
                    renderOption(option)
                }
            }
    }

    private fun renderOption(option: WidgetOption) {
        // Stored UNSET slots go through resetOption, so an empty slot and a deleted one look the
        // same.
        if (option.type == WidgetOption.TYPE.UNSET) {
            resetOption(option)
        } else {
            val icon = ViewHelper.find<TextView>(option.layout, R.id.icon)
            val name = ViewHelper.find<TextView>(option.layout, R.id.name)
            icon.text = option.getIconValue(this)
            icon.visibility = View.VISIBLE
            name.text = option.name
            name.setTextColor(resources.getColor(R.color.high_contrast_text))
        }
    }

    enum class LAUNCHER {
        SETTINGS_TAB,
        USERCODE
    }

    companion object {
        /**
         * Only the setter is private, so other code can read the limit but only this class can
         * change it.
         */
        var OPTIONS_LIMIT: Int = 5
            private set
    }
}
