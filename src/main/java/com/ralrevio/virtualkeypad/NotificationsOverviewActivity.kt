/*
 * An Android screen that shows notification-setting entries only when each destination reports it
 * is available, and hides the rest. init reads the "system" extra, wires the click handlers and,
 * if exactly one entry stays visible, opens it and finishes. A video analytics switch appears only
 * while connected and when the system's services report video analytics; toggling it rewrites the
 * whole set of notification types through NotificationSettingManager. onResume re-reads the switch
 * state with its listener detached, so the refresh does not trigger a write.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import org.jetbrains.anko.startActivity

class NotificationsOverviewActivity : ApplicationActivity(), CompoundButton.OnCheckedChangeListener {
    /**
     * Read from the intent in init and may be null; it is forwarded to the sensor and doorbell
     * screens and used for the doorbell and video analytics checks.
     */
    var system: ControlSystem? = null

    /**
     * Builds the full type list from the current server settings and writes it back with
     * video_analytic_event added or removed. The second block sets the switch from the fetched
     * list, which is empty and so unchecked if the fetch never finished. The spinner is dismissed
     * in the last block.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val spinnerDialog = SpinnerManager.spinDialog(this)
        var result: List<com.ralrevio.virtualkeypad.models.NotificationSetting> = emptyList()
        uiTryTo({
            result = com.ralrevio.virtualkeypad.managers.NotificationSettingManager.get()
            // Example: settings [arming, sensor_activity] give {arming}; when checked, [arming,
            // video_analytic_event] is put. The set keeps video_analytic_event from being added
            // twice.
            val notifications = result.filter { it.notificationType != "sensor_activity" &&  it.notificationType != "custom_action_activated" }.map { it.notificationType }.toMutableSet()
            if (isChecked)
                notifications.add("video_analytic_event")
            else
                notifications.remove("video_analytic_event")
            com.ralrevio.virtualkeypad.managers.NotificationSettingManager.put(notifications.toTypedArray(), null)
        }, {
            // The listener is detached so that setting isChecked does not call onCheckedChanged
            // again.
            buttonView?.setOnCheckedChangeListener(null)
            buttonView?.isChecked = result.any { it.notificationType == "video_analytic_event"}
            buttonView?.setOnCheckedChangeListener(this)
            true
        }) {
            spinnerDialog.dismiss()
        }
    }

    override var contentViewId: Int = R.layout.notification_overview_layout

    override fun init() {
        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        // A missing extra yields null, which the doorbell and video analytics checks then receive.
        system = intent?.extras?.getSerializable("system") as ControlSystem?

        uiTryTo({
            val regularSystemSettingsAvailable = NotificationSettingsActivity.available()
            // If both screens are available, the regular settings screen is chosen over the site
            // screen.
            if (regularSystemSettingsAvailable || SiteNotificationSettingActivity.available()) {
                findViewById<View>(R.id.system_settings).setOnClickListener {
                    if (regularSystemSettingsAvailable)
                        startActivity<NotificationSettingsActivity>()
                    else
                        startActivity<SiteNotificationSettingActivity>()
                }
            } else
                findViewById<View>(R.id.system_settings).visibility = View.GONE
            if (SensorActivityActivity.available()) {
                findViewById<View>(R.id.sensor_settings).setOnClickListener {
                    val intent = Intent(this, SensorActivityActivity::class.java)
                    intent.putExtra("system", system)
                    startActivity(intent)
                }
            } else
                findViewById<View>(R.id.sensor_settings).visibility = View.GONE

            if (com.ralrevio.virtualkeypad.DoorbellNotificationSettings.available(system)) {
                findViewById<View>(R.id.doorbell_settings).setOnClickListener {
                    val intent = Intent(this, com.ralrevio.virtualkeypad.DoorbellNotificationSettings::class.java)
                    intent.putExtra("system", system)
                    startActivity(intent)
                }
            } else
                findViewById<View>(R.id.doorbell_settings).visibility = View.GONE

            if (CustomActionNotificationActivity.available())
                findViewById<View>(R.id.action_settings).setOnClickListener {
                    startActivity<CustomActionNotificationActivity>()
                }
            else
                findViewById<View>(R.id.action_settings).visibility = View.GONE

            // The initial state is set before the listener is attached, so it causes no write.
            if (ControlSystemsManager.connected && system?.servicesManager?.videoAnalytics == true) {
                findViewById<Switch>(R.id.video_analytics_enabled).isChecked = com.ralrevio.virtualkeypad.managers.NotificationSettingManager.enabled("video_analytic_event")
                findViewById<Switch>(R.id.video_analytics_enabled).setOnCheckedChangeListener(this)
            } else
                findViewById<View>(R.id.video_analytics_settings).visibility = View.GONE

            // With a single visible option, open it directly and close this screen
            findViewById<ViewGroup>(R.id.options_container).let {
                // Only direct children of options_container are counted. Example: five entries
                // with only the sensor entry visible give a count of 1, so that entry is clicked
                // and this screen finishes.
                if (((0..(it.childCount-1)).count { index -> it.getChildAt(index).visibility == View.VISIBLE })  == 1) {
                    (0..(it.childCount-1)).firstOrNull { index -> it.getChildAt(index).visibility == View.VISIBLE }.let { index ->
                        if (index != null)
                            it.getChildAt(index).performClick()
                        finish()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        uiTryTo({
            // This runs again on each return from a sub-screen, so the switch shows any change
            // made elsewhere.
            if (ControlSystemsManager.connected && system?.servicesManager?.videoAnalytics == true) {
                val listContent = com.ralrevio.virtualkeypad.managers.NotificationSettingManager.get()
                findViewById<Switch>(R.id.video_analytics_enabled).setOnCheckedChangeListener(null)
                findViewById<Switch>(R.id.video_analytics_enabled).isChecked = com.ralrevio.virtualkeypad.managers.NotificationSettingManager.enabled("video_analytic_event")
                findViewById<Switch>(R.id.video_analytics_enabled).setOnCheckedChangeListener(this)
            }
        })
    }

    companion object {
        /**
         * Covers the four entries that lead to other screens but not the video analytics switch,
         * so it can return false even when that switch would be shown.
         */
        fun available(system: ControlSystem?) = com.ralrevio.virtualkeypad.DoorbellNotificationSettings.available(system) ||
                (NotificationSettingsActivity.available() || SiteNotificationSettingActivity.available()) ||
                CustomActionNotificationActivity.available() ||
                SensorActivityActivity.available()
    }
}
