/*
 * Builds the dialogs used to pick and control Z-Wave devices. showDeviceDialog opens a full-screen
 * list of ZWaveDeviceManager.zWaveDevices and reports the chosen device number through a jdeferred
 * promise. The suspend dialogs for lights, appliances, barriers and locks wait for the user, write
 * the choice into the model, and pass the model to its manager's uiUpdate inside activity.uiTryTo.
 * They return true when a choice was applied and false otherwise. lightDialog and applianceDialog
 * pick the on/off or slider form from binary(), and thermostatDialog hosts a
 * NewThermostatController view.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.controllers.NewThermostatController
import com.ralrevio.virtualkeypad.managers.ApplianceManager
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.Appliance
import com.ralrevio.virtualkeypad.models.BarrierOperator
import com.ralrevio.virtualkeypad.models.Light
import com.ralrevio.virtualkeypad.models.Lock
import com.ralrevio.virtualkeypad.models.Thermostat
import com.ralrevio.virtualkeypad.models.ZWaveDevice
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ZWaveDialogs {
    /**
     * Returns a string resource ID, not a drawable, which deviceItem sets as the icon TextView's
     * text. The match is exact, so any other nodeType value, including a different casing, gets
     * the favorite icon.
     */
    fun getDeviceIcon(device: ZWaveDevice): Int {
        return when (device.nodeType) {
            "LOCK" -> R.string.dmpicon_key
            "LIGHT" -> R.string.dmpicon_light
            "APPLIANCE" -> R.string.dmpicon_appliance
            "THERMOSTAT" -> R.string.dmpicon_temperature
            "BARRIER_OPERATOR" -> R.string.dmpicon_garage_door
            else -> R.string.dmpicon_favorite
        }
    }

    /**
     * parent is a string resource shown as the back label. The promise resolves with a device
     * number from a row, or with null from the none button. The back button only dismisses the
     * dialog.
     */
    fun showDeviceDialog(context: Context, parent: Int): Promise<Int?, Int?, Int?> {
        val d = DeferredObject<Int?, Int?, Int?>()
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_favorite_select, null)
        val layout = view.findViewById<LinearLayout>(R.id.favorite_list)
        for (device in ZWaveDeviceManager.zWaveDevices) {
            val itemView = deviceItem(device, inflater, layout)
            // Each row's lambda captures its own device, so tapping the third row resolves with
            // that device's number.
            itemView.setOnClickListener { d.resolve(device.number); dialog.dismiss() }
            layout.addView(itemView)
            // attachToRoot is true here, so the divider is appended directly after each row,
            // including the last one.
            inflater.inflate(R.layout.partial_divider, layout, true)
        }
        view.findViewById<View>(R.id.none_button).setOnClickListener { d.resolve(null); dialog.dismiss() }
        view.findViewById<TextView>(R.id.back_text).setText(parent)
        view.findViewById<TextView>(R.id.select_title).setText(R.string.select_device)
        view.findViewById<View>(R.id.back_button).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(view)
        try {
            dialog.show()
        } catch (e: Exception) {
        }
        return d.promise()
    }

    /**
     * Inflated with attachToRoot false so the caller decides where the row is added, as
     * showDeviceDialog does.
     */
    fun deviceItem(device: ZWaveDevice, inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.partial_favorite, parent, false)
        (ViewHelper.find<View>(view, R.id.name) as TextView).setText(device.name)
        (ViewHelper.find<View>(view, R.id.icon) as TextView).setText(getDeviceIcon(device))
        return view
    }

    /**
     * Sends on/off lights to a two-option picker and dimmable ones to a slider; both return
     * whether the level was changed.
     */
    suspend fun lightDialog(activity: ApplicationActivity, light: Light): Boolean {
        return if (light.binary()) {
            binaryLightDialog(activity, light)
        } else {
            multilevelLightDialog(activity, light)
        }
    }

    suspend fun applianceDialog(activity: ApplicationActivity, appliance: Appliance): Boolean {
        return if (appliance.binary()) {
            binaryApplianceDialog(activity, appliance)
        } else {
            multilevelApplianceDialog(activity, appliance)
        }
    }

    /**
     * Option index 0 (on) sets level 99, the same maximum the slider dialogs use, and index 1
     * (off) sets 0. A null choice leaves the light untouched and returns false.
     */
    suspend fun binaryLightDialog(activity: ApplicationActivity, light: Light): Boolean {
        val ss = arrayOf(activity.getString(R.string.on), activity.getString(R.string.off))
        val integer = DialogHelper.selectDialog(activity, light.name, ss)
        if (integer != null) {
            light.level = if (integer == 0) 99 else 0
            // Returns true once the level is set and uiUpdate is handed to uiTryTo.
            activity.uiTryTo {
                LightManager.uiUpdate(light)
            }
            return true
        }
        return false
    }

    /**
     * Same mapping as binaryLightDialog: on gives 99 and off gives 0, pushed through
     * ApplianceManager.
     */
    suspend fun binaryApplianceDialog(activity: ApplicationActivity, appliance: Appliance): Boolean {
        val ss = arrayOf(activity.getString(R.string.on), activity.getString(R.string.off))
        val integer = DialogHelper.selectDialog(activity, appliance.name, ss)
        if (integer != null) {
            appliance.level = if (integer == 0) 99 else 0
            activity.uiTryTo {
                ApplianceManager.uiUpdate(appliance)
            }
            return true
        }
        return false
    }

    /**
     * suspendCoroutine turns the dialog callbacks into a Boolean. Each way out resumes once: OK
     * gives true, Cancel gives false, and back or an outside tap triggers the cancel listener and
     * gives false.
     */
    suspend fun multilevelLightDialog(activity: ApplicationActivity, light: Light): Boolean {
        return suspendCoroutine { continuation ->
            val dialog = AlertDialog.Builder(activity).apply {
                setTitle(light.name)

                val bar = SeekBar(activity).apply {
                    // The bar runs 0 to 99 and starts at the current level, so a light at 50 opens
                    // with the thumb near the middle.
                    max = 99
                    progress = light.level
                }
                setView(bar)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    light.level = bar.progress
                    activity.uiTryTo {
                        LightManager.uiUpdate(light)
                    }
                    continuation.resume(true)
                }
                setNegativeButton(android.R.string.cancel) { _, _ ->
                    continuation.resume(false)
                }
                setOnCancelListener {
                    continuation.resume(false)
                }
            }
            dialog.show()
        }
    }

    /**
     * Same flow as multilevelLightDialog, but applied to an appliance through ApplianceManager.
     */
    suspend fun multilevelApplianceDialog(activity: ApplicationActivity, appliance: Appliance): Boolean {
        return suspendCoroutine { continuation ->
            val dialog = AlertDialog.Builder(activity).apply {
                setTitle(appliance.name)

                val bar = SeekBar(activity).apply {
                    max = 99
                    progress = appliance.level
                }
                setView(bar)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    appliance.level = bar.progress
                    activity.uiTryTo {
                        ApplianceManager.uiUpdate(appliance)
                    }
                    continuation.resume(true)
                }
                setNegativeButton(android.R.string.cancel) { _, _ ->
                    continuation.resume(false)
                }
                setOnCancelListener {
                    continuation.resume(false)
                }
            }
            dialog.show()
        }
    }

    suspend fun barrierDialog(activity: ApplicationActivity, barrier: BarrierOperator): Boolean {
        val ss = arrayOf(activity.getString(R.string.open), activity.getString(R.string.close))
        val integer = DialogHelper.selectDialog(activity, barrier.name, ss)
        if (integer != null) {
            // The status array follows the order of ss: index 0 (open) gives "OPEN" and index 1
            // (close) gives "CLOSED".
            barrier.status = arrayOf("OPEN", "CLOSED")[integer]
            activity.uiTryTo {
                BarrierOperatorManager.uiUpdate(barrier)
            }
            return true
        }
        return false
    }

    suspend fun lockDialog(activity: ApplicationActivity, lock: Lock): Boolean {
        val ss = arrayOf(activity.getString(R.string.unlock), activity.getString(R.string.lock))
        val integer = DialogHelper.selectDialog(activity, lock.name, ss)
        if (integer != null) {
            // Index 0 (unlock) gives "UNSECURED" and index 1 (lock) gives "SECURED", matching the
            // order of the options.
            lock.status = arrayOf("UNSECURED", "SECURED")[integer]
            activity.uiTryTo {
                LockManager.uiUpdate(lock)
            }
            return true
        }
        return false
    }

    /**
     * Unlike the other device dialogs this is not suspending and returns the shown Dialog at once.
     * The OK listener is empty, so it only closes the dialog, and any thermostat changes are left
     * to NewThermostatController.
     */
    fun thermostatDialog(activity: ApplicationActivity, thermostat: Thermostat): Dialog {
        val dialog = AlertDialog.Builder(activity)
        val layout = LinearLayout(activity)
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.orientation = LinearLayout.HORIZONTAL
        // The horizontal, full-width layout is handed to the controller, and the dialog displays
        // only the controller's root view.
        dialog.setView(NewThermostatController(layout, thermostat, activity).root)
        dialog.setPositiveButton(android.R.string.ok) { _, _ -> }
        return dialog.show()
    }
}
