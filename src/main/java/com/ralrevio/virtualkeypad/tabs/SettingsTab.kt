/*
 * Builds the settings screen in code with Anko and wires each row to a manager call. onCreateView
 * lays out the rows and keeps the views the other methods update in fields. It sets the initial
 * label text and the sensor-reset visibility, then runs the suspending parts under uiTryTo: the
 * sync button check, the notification settings and the snooze switch state. Taps on the name and
 * reset rows call editPanelName and sensorReset. The snooze switch and the version row get
 * listeners that are handed this tab. The class is open, and system, showSensorReset, render,
 * editPanelName and sensorReset may be overridden.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.ralrevio.virtualkeypad.BuildConfig
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HalManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.ResetSensorManager
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserAuthorityManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.MobileDeviceFeature
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * Panel name, sensor reset, notification snooze, Google Home sync and the version row whose taps
 * turn on developer mode.
 */
open class SettingsTab : Tab() {
    /**
     * Read from ControlSystemsManager once, when the tab is constructed, and not refreshed
     * afterwards.
     */
    open var system: ControlSystem? = ControlSystemsManager.currentSystem
    lateinit var rootView: View
    lateinit var resetSensorView: View
    private lateinit var panelNameView: TextView
    private lateinit var versionView: TextView
    /**
     * Starts at 0, and nothing in this class changes it; it is public and mutable, and
     * DebugTapListener is given this tab.
     */
    var debugTaps = 0

    /**
     * True only when connected and the sensorReset authority is exactly true; a null authority
     * counts as false. onCreateView reads it once to set the row's visibility.
     */
    open val showSensorReset: Boolean
        get() = ControlSystemsManager.connected && UserAuthorityManager.sensorReset == true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.settings)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_settings)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container there is no context to build views with, so no view is returned.
        val context = container?.context ?: return null
        // Declared outside the builder so that the switch created inside it can be given its
        // listener and checked state after the tree exists.
        lateinit var snoozeSwitch: Switch
        val content = context.verticalLayout {
            textView { id = R.id.panel_label }
            textView { id = R.id.page_name; textSize = 20f; padding = dip(10) }
            // row returns the TextView it adds, so panelNameView is the rename row itself; render
            // writes the label and the current name into it.
            panelNameView = row(R.string.rename).apply { setOnClickListener { editPanelName() } }
            linearLayout {
                id = R.id.reset_sensor_settings_layout
                padding = dip(15)
                textView(R.string.sensor_reset) { id = R.id.reset_sensor_settings_label; textSize = 16f; textColor = Colors.get(R.color.high_contrast_text) }
                setOnClickListener { sensorReset() }
            }
            snoozeSwitch = switch {
                padding = dip(15)
                setText(R.string.snooze_notifications)
            }
            button {
                id = R.id.syncButton
                setText(R.string.sync_google_home)
                backgroundResource = R.drawable.white_button
                // Starts hidden; showSyncButtonIfGoogleHome runs later inside uiTryTo.
                visibility = View.GONE
            }.lparams(width = matchParent) { margin = dip(10) }
            // Label 0 makes row skip setText; renderDebug fills in the version text.
            versionView = row(0).apply { setOnClickListener(DebugTapListener(this@SettingsTab)) }
        }
        // The whole column scrolls. findViewById then searches the ScrollView's tree for the reset
        // row built above.
        rootView = ScrollView(context).apply { addView(content) }
        resetSensorView = rootView.findViewById(R.id.reset_sensor_settings_layout)
        // Visibility is decided only here; nothing later in this class changes it.
        resetSensorView.visibility = if (showSensorReset) View.VISIBLE else View.GONE
        snoozeSwitch.setOnClickListener(SnoozeSwitchListener(this, snoozeSwitch))
        setDefaultViews(content, true)
        // render and renderDebug write into panelNameView and versionView, which the builder has
        // just assigned, so they must run after it.
        render()
        renderDebug()
        // These steps suspend. The switch is checked only when this device's features report
        // pushSnoozed as true; null features or a null flag leave it unchecked.
        uiTryTo {
            showSyncButtonIfGoogleHome()
            loadNotificationSettings()
            snoozeSwitch.isChecked = MobileDeviceManager.getThisDevice().features?.pushSnoozed == true
        }
        return rootView
    }

    /**
     * An extension on LinearLayout, so the text view is added to the column being built. Label 0
     * means no text is set.
     */
    private fun LinearLayout.row(label: Int) = textView {
        if (label != 0) setText(label)
        padding = dip(15)
        textSize = 16f
        textColor = Colors.get(R.color.high_contrast_text)
    }

    /** Shows the current panel name, or the site name when no panel is selected. */
    open fun render() {
        // The choice depends on whether a current system exists, not on whether it is connected.
        val name = if (ControlSystemsManager.currentSystem != null) ControlSystemsManager.panelName else SiteManager.siteName
        panelNameView.text = "${getString(R.string.rename)}: $name"
    }

    /** The version row also tells whether developer mode is on. */
    fun renderDebug() {
        versionView.text = if (SettingsManager.debug) "${BuildConfig.VERSION_NAME} (${getString(R.string.developer_mode)})" else BuildConfig.VERSION_NAME
    }

    open fun editPanelName() {
        uiTryTo {
            // The dialog opens with the current name. Only an Okay result renames the panel, after
            // which the label is re-rendered and activity.updateName runs; any other result leaves
            // everything unchanged.
            val result = DialogHelper.textDialog(getActivity(), ControlSystemsManager.panelName)
            if (result is TextDialogResult.Okay) {
                ControlSystemsManager.setPanelName(result.string.toString())
                render()
                activity.updateName()
            }
        }
    }

    open fun sensorReset() {
        uiTryTo({
            // The row is disabled before the reset call; the second lambda given to uiTryTo is
            // what sets it back to enabled.
            resetSensorView.isEnabled = false
            ResetSensorManager.reset()
        }, {
            resetSensorView.isEnabled = true
        })
    }

    /**
     * Snoozes push notifications for a chosen time when turned on, wakes them when turned off.
     * Returns whether notifications are snoozed afterwards.
     */
    suspend fun toggleSnoozeNotifications(ctx: Context?, snooze: Boolean): Boolean {
        // Turning snooze off wakes notifications without any dialog and reports false.
        if (!snooze) {
            MobileDeviceManager.wakeNotifications()
            return false
        }
        // Every SnoozeOptions value is offered in declaration order, so the chosen index maps
        // straight back into options.
        val options = MobileDeviceFeature.SnoozeOptions.values()
        val choice = DialogHelper.selectDialog(ctx, R.string.snooze_notifications, options.map { it.formatSnoozeOption(ctx, true) }.toTypedArray())
            ?: return false
        // The duration is quantifier times secondsMultiplier. For example, quantifier 2 with
        // secondsMultiplier 3600 passes 7200.
        MobileDeviceManager.snoozeNotifications(options[choice].quantifier * options[choice].secondsMultiplier)
        return true
    }

    fun sync() {
        uiTryTo { HalManager.syncGoogle() }
    }

    companion object {
        fun key(): String = "Settings"
    }
}
