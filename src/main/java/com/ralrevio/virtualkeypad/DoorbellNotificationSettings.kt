/*
 * Lets the user choose which doorbell push notifications this mobile device receives for one
 * control system, covering Hikvision doorbells and a Ring doorbell. init reads the system from the
 * intent extras, builds one ring/motion switch pair per Hikvision doorbell that already has a
 * registration for this device, and sets the Ring switches from the first channel's events string.
 * Hikvision switch changes are written straight into the registration objects held in doorPushes,
 * while the Ring switches are only read when save runs. save sends the Ring channel first, then
 * every Hikvision registration, and closes the screen only if both succeed.
 */
package com.ralrevio.virtualkeypad

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionPushRegistration
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.ralrevio.virtualkeypad.tabs.RingDoorbellTab

import java.util.LinkedHashMap

class DoorbellNotificationSettings : ApplicationActivity() {
    private var system: ControlSystem? = null
    /**
     * Falls back to 0 when no system was passed in the intent, and is the id used for every
     * manager call.
     */
    private var systemId: Int = 0

    /**
     * Holds only doorbells that have a registration for this mobile device. The LinkedHashMap
     * keeps the device-list order, so the rows appear in that order. The values are mutated by the
     * switch listeners and sent as they are by save.
     */
    internal var doorPushes: MutableMap<HikDoorbell, HikvisionPushRegistration> = LinkedHashMap()

    internal lateinit var dmpDoorbellRingSwitch: Switch
    internal lateinit var dmpDoorbellMotionSwitch: Switch
    internal lateinit var ringDoorbellRingSwitch: Switch
    internal lateinit var ringDoorbellMotionSwitch: Switch
    internal lateinit var ringDoorbellSection: View
    lateinit var hikDoorbellSection: ViewGroup

    override var contentViewId: Int = R.layout.dialog_doorbell_notification_settings

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Push Notifications", "Visited")
        // The cast is to a nullable type, so a missing "system" extra leaves system null instead
        // of throwing.
        system = intent?.extras?.getSerializable("system") as ControlSystem?
        systemId = system?.id ?: 0
        dmpDoorbellRingSwitch = findViewById(R.id.doorbell_ring_switch)
        dmpDoorbellMotionSwitch = findViewById(R.id.doorbell_motion_switch)
        ringDoorbellRingSwitch = findViewById(R.id.ring_doorbell_ring_switch)
        ringDoorbellMotionSwitch = findViewById(R.id.ring_doorbell_motion_switch)
        ringDoorbellSection = findViewById(R.id.ring_doorbell_section)
        hikDoorbellSection = findViewById(R.id.hik_doorbell_section)
        findViewById<View>(R.id.save_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // save is a suspend function, so it runs inside uiTryTo rather than being called
                // directly from the click handler.
                uiTryTo { save() }
            }
        })
        findViewById<View>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        uiTryTo {
            HikvisionDoorbellManager.getDevices(systemId)
            val ringDoorbells = SharedVideoManager.getVideoDevices(systemId, ThirdPartyVideoDevice.Manufacturer.RING)
            hikDoorbellSection.setVisibility(if (HikvisionDoorbellTab.Companion.available(system)) View.VISIBLE else View.GONE)
            // The Ring section needs at least one Ring device for this system as well as the tab
            // being available, while the Hikvision section depends only on availability.
            ringDoorbellSection.setVisibility(if (ringDoorbells.isNotEmpty() && RingDoorbellTab.Companion.available()) View.VISIBLE else View.GONE)
            if (HikvisionDoorbellTab.Companion.available(system)) {
                val doorbells = HikvisionDoorbellManager.getDevices(systemId)
                val thisMobileDevice = MobileDeviceManager.findThisDevice()
                for (doorbell in doorbells) {
                    val pushes = HikvisionDoorbellManager.getPushRegistration(doorbell.id, systemId)
                    // Registrations belonging to other mobile devices are ignored. A doorbell with
                    // no registration for this device gets no entry and so no row.
                    val doorPush = pushes.firstOrNull { it.mobileDeviceId == thisMobileDevice.id }
                    if (doorPush != null) {
                        doorPushes[doorbell] = doorPush
                    }
                }
                // Clears whatever the layout placed in the section so that only the inflated rows
                // remain.
                hikDoorbellSection.removeAllViews()
                val inflater = LayoutInflater.from(this)
                for (entry in doorPushes.entries) {
                    // Inflated with attachToRoot false so the row takes its layout params from the
                    // section but is added only by the explicit addView below.
                    val pushSection = inflater.inflate(R.layout.hik_doorbell_push_section, hikDoorbellSection, false)
                    val ringSwitch = pushSection.findViewById<Switch>(R.id.hik_doorbell_ring_switch)
                    val motionSwitch = pushSection.findViewById<Switch>(R.id.hik_doorbell_motion_switch)
                    val name = pushSection.findViewById<TextView>(R.id.name_view)
                    name.setText(entry.key.name)
                    // The initial states are set before the listener is attached, so these calls
                    // do not run the listener and rewrite the stored category. A category not
                    // listed here shows both switches off.
                    when (entry.value.pushCategory) {
                        HikvisionPushRegistration.PushCategory.ALL -> {
                            ringSwitch.setChecked(true)
                            motionSwitch.setChecked(true)
                        }
                        HikvisionPushRegistration.PushCategory.MOTION -> {
                            ringSwitch.setChecked(false)
                            motionSwitch.setChecked(true)
                        }
                        HikvisionPushRegistration.PushCategory.RING -> {
                            ringSwitch.setChecked(true)
                            motionSwitch.setChecked(false)
                        }
                        else -> {
                            ringSwitch.setChecked(false)
                            motionSwitch.setChecked(false)
                        }
                    }
                    // Both switches share one listener that folds their states into a single push category
                    val listener = object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                            // For example, ring on and motion off gives RING, both on gives ALL,
                            // and both off gives NONE. The result is stored in the registration
                            // object that save later sends.
                            entry.value.pushCategory = if (motionSwitch.isChecked && ringSwitch.isChecked) HikvisionPushRegistration.PushCategory.ALL else if (motionSwitch.isChecked) HikvisionPushRegistration.PushCategory.MOTION else if (ringSwitch.isChecked) HikvisionPushRegistration.PushCategory.RING else HikvisionPushRegistration.PushCategory.NONE
                        }
                    }
                    motionSwitch.setOnCheckedChangeListener(listener)
                    ringSwitch.setOnCheckedChangeListener(listener)
                    hikDoorbellSection.addView(pushSection)
                }
            }
            if (RingDoorbellTab.Companion.available()) {
                if (!SharedVideoManager.isIntegrated(SharedVideoManager.Provider.RING)) {
                    // The alert does not stop the rest of the Ring setup, which still runs after
                    // it is shown.
                    DialogHelper.alert(this, R.string.ring_no_available_device)
                }
                // When no Ring doorbell is selected yet, the first device in the list is stored on
                // SharedVideoManager, and save later reads that same doorbell.
                if (SharedVideoManager.doorbell == null) {
                    val ringDoorbells = SharedVideoManager.getVideoDevices(systemId, ThirdPartyVideoDevice.Manufacturer.RING)
                    if (ringDoorbells.size > 0) {
                        SharedVideoManager.doorbell = ringDoorbells[0]
                    }
                }
                if ((SharedVideoManager.doorbell?.channels?.size ?: 0) > 0) {
                    // Only the first channel is read. save also writes only to the first channel,
                    // so the two stay in step.
                    val channel = SharedVideoManager.doorbell?.channels?.firstOrNull()
                    if (channel?.eventsEnabled != null) {
                        when (channel?.eventsEnabled) {
                            "all" -> {
                                ringDoorbellMotionSwitch.setChecked(true)
                                ringDoorbellRingSwitch.setChecked(true)
                            }
                            "none" -> {
                                ringDoorbellMotionSwitch.setChecked(false)
                                ringDoorbellRingSwitch.setChecked(false)
                            }
                            "ring" -> {
                                ringDoorbellMotionSwitch.setChecked(false)
                                ringDoorbellRingSwitch.setChecked(true)
                            }
                            "motion" -> {
                                ringDoorbellMotionSwitch.setChecked(true)
                                ringDoorbellRingSwitch.setChecked(false)
                            }
                            else -> {
                                // An unknown string is logged and leaves both Ring switches in
                                // their layout default state.
                                Log.e("RingNotificationSetting", "Unexpected events_enabled value")
                            }
                        }
                    } else {
                        Log.e("RingNotificationSetting", "Unexpected events_enabled value")
                    }
                }
            }
        }
    }

    suspend fun save() {
        // Every exit path below dismisses this spinner before returning or finishing.
        val savingSpin = SpinnerManager.spinDialog(this, R.string.saving)
        if (RingDoorbellTab.Companion.available()) {
            val channel = SharedVideoManager.doorbell?.channels?.firstOrNull()
            // This is the inverse of the mapping in init, so loading and then saving without any
            // change writes back the same string.
            if (ringDoorbellMotionSwitch.isChecked && ringDoorbellRingSwitch.isChecked) {
                channel?.eventsEnabled = "all"
            } else if (ringDoorbellMotionSwitch.isChecked && !ringDoorbellRingSwitch.isChecked) {
                channel?.eventsEnabled = "motion"
            } else if (!ringDoorbellMotionSwitch.isChecked && ringDoorbellRingSwitch.isChecked) {
                channel?.eventsEnabled = "ring"
            } else {
                channel?.eventsEnabled = "none"
            }
            // With no channel, the chosen string is not stored anywhere and nothing is sent, but
            // save still goes on to the Hikvision updates.
            if (channel != null) {
                try {
                    SharedVideoManager.updateVideoChannel(channel.id, channel)
                } catch (e: Exception) {
                    // A Ring failure returns before any Hikvision update is attempted and leaves
                    // the screen open.
                    errorLevel.onError(e)
                    savingSpin.dismiss()
                    return
                }
            }
        }
        if (HikvisionDoorbellTab.Companion.available(system)) {
            val updates = ArrayList<suspend () -> Unit>()
            // Builds one deferred call per registration. Each registration is sent whether or not
            // its switches were changed.
            doorPushes.entries.forEach { entry -> updates.add { HikvisionDoorbellManager.updatePushRegistration(entry.key.id, systemId, entry.value) } }
            try {
                // All update calls are handed to awaitAll together. If an exception comes out of
                // it, the error is reported and the screen stays open.
                awaitAll(*updates.toTypedArray())
            } catch (e: Exception) {
                errorLevel.onError(e)
                savingSpin.dismiss()
                return
            }
        }
        // The screen is closed only after every update step has
        // completed without an exception.
        savingSpin.dismiss()
        finish()
    }

    companion object {
        fun available(system: ControlSystem?): Boolean {
            // Returns true when either the Hikvision manager or the Ring tab reports availability
            // for the given system.
            return HikvisionDoorbellManager.available(system) || RingDoorbellTab.Companion.available(system)
        }
    }
}
