/*
 * Shows push-notification preferences as on/off switches and sends the chosen set back through
 * NotificationSettingManager. init wires the back and save buttons, binds the four switches and
 * hides the traffic row unless TrafficCountManager is enabled, then sets each switch from
 * NotificationSettingManager.enabled. save fetches the current settings again, rebuilds the type
 * set from the switches, calls put and closes the screen, with root showing a spinner meanwhile.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.Switch
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.NotificationSettingManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.TrafficCountManager

class NotificationSettingsActivity : ApplicationActivity() {
  override var contentViewId = R.layout.dialog_notification_settings

  internal lateinit var root: View
  override fun init() {
    Logger.log(Logger.Level.ANALYTICS, "Push Notifications", "Visited")
    root = ViewHelper.find(this, R.id.root)
    findViewById<View>(R.id.back_button)?.setOnClickListener {
      finish()
    }
    alarmSwitch = findViewById(R.id.alarms_switch)
    troubleSwitch = findViewById(R.id.trouble_switch)
    armsSwitch = findViewById(R.id.arms_disarms_switch)
    trafficSwitch = findViewById(R.id.traffic_count_switch)
    findViewById<View>(R.id.save_button)?.setOnClickListener {
      save()
    }
    // The traffic row and its switch stay bound even when hidden; initSwitches and save check
    // isEnabled again before using that switch.
    findViewById<View>(R.id.traffic_layout).visibility =
      if (TrafficCountManager.isEnabled) View.VISIBLE else View.GONE
    uiTryTo {
      // The list returned here is discarded; the switches are filled by enabled() calls, and
      // initSwitches runs whether or not a system is connected.
      if (ControlSystemsManager.connected) {
        NotificationSettingManager.get()
      }
      initSwitches()
    }
  }

  companion object {
    fun available(): Boolean {
      return ControlSystemsManager.connected
    }
  }

  private fun initSwitches() {
    alarmSwitch.isChecked = NotificationSettingManager.enabled("alarm")
    troubleSwitch.isChecked = NotificationSettingManager.enabled("trouble")
    armsSwitch.isChecked = NotificationSettingManager.enabled("arm_disarm")
    if (TrafficCountManager.isEnabled) {
      trafficSwitch.isChecked = NotificationSettingManager.enabled("traffic_count")
    }
  }

  private fun save() {
    uiTryTo({
      SpinnerManager.spin(root)
      var allSettings = NotificationSettingManager.get()
      // Dropping these two types means they are never in the set passed to put, e.g. fetched
      // [alarm, sensor_activity] with only alarm on sends [alarm].
      allSettings = allSettings.filter {
        it.notificationType != "sensor_activity" && it.notificationType !=
          "custom_action_activated"
      }
      val settingsList = allSettings.map {
        it.notificationType
      }
      // A mutable set removes duplicates and keeps any other fetched type the switches don't
      // control.
      val newSettings = settingsList.toMutableSet()
      if (alarmSwitch.isChecked) {
        newSettings.add("alarm")
      } else {
        newSettings.remove("alarm")
      }
      if (troubleSwitch.isChecked) {
        newSettings.add("trouble")
      } else {
        newSettings.remove("trouble")
      }
      if (armsSwitch.isChecked) {
        newSettings.add("arm_disarm")
      } else {
        newSettings.remove("arm_disarm")
      }
      // With traffic counting disabled, traffic_count is removed even if it was set before.
      if (TrafficCountManager.isEnabled && trafficSwitch.isChecked) {
        newSettings.add("traffic_count")
      } else {
        newSettings.remove("traffic_count")
      }

      NotificationSettingManager.put(newSettings.toTypedArray(), null)
      finish()
    }, {
      SpinnerManager.unspin(root)
    })
  }

  /**
   * Assigned in init; reading any of these before init throws.
   */
  internal lateinit var alarmSwitch: Switch
  internal lateinit var troubleSwitch: Switch
  internal lateinit var armsSwitch: Switch
  internal lateinit var trafficSwitch: Switch
}
