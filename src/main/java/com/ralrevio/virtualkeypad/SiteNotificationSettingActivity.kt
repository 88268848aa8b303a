/*
 * Shows four switches for the current site's push notification settings, loads the stored setting
 * when the screen opens, and writes it back on save. init finds the views, hides the traffic and
 * arm/disarm rows, then inside uiTryTo fetches the stored setting (or a blank one) and fills the
 * switches from it. save copies each switch into its group of flags on that same object, then
 * either creates or updates it through SiteNotificationSettingManager and closes the screen.
 * notificationSetting is the state the two paths share, so save depends on init's load block
 * having assigned it.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.Switch
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.siteManagers.SiteNotificationSettingManager
import com.ralrevio.virtualkeypad.models.siteModels.SiteNotificationSetting

class SiteNotificationSettingActivity : ApplicationActivity() {

    internal lateinit var root: View
    internal lateinit var alarmSwitch: Switch
    internal lateinit var troubleSwitch: Switch
    internal lateinit var accessGrantedSwitch: Switch
    internal lateinit var accessDeniedSwitch: Switch
    /**
     * Starts true and is reset in init to whether the loaded setting lacks an id; save uses it to
     * choose create over update.
     */
    var isNew: Boolean = true

    /**
     * Assigned only inside init's uiTryTo block; save reads and mutates this same instance rather
     * than building a new one.
     */
    private lateinit var notificationSetting: SiteNotificationSetting

    override var contentViewId: Int = R.layout.dialog_notification_settings

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Push Notifications", "Visited")

        root = ViewHelper.find(this, R.id.root)

        findViewById<View>(R.id.back_button)?.setOnClickListener { finish() }

        alarmSwitch = findViewById(R.id.alarms_switch)
        troubleSwitch = findViewById(R.id.trouble_switch)
        accessGrantedSwitch = findViewById(R.id.access_granted_switch)
        accessDeniedSwitch = findViewById(R.id.access_denied_switch)

        findViewById<View>(R.id.save_button)?.setOnClickListener { save() }

        // Only the alarm, trouble, access granted and access denied rows stay visible, matching
        // the four switches bound above.
        findViewById<View>(R.id.traffic_layout).visibility = View.GONE
        findViewById<View>(R.id.traffic_spacer).visibility = View.GONE
        findViewById<View>(R.id.arm_disarm_layout).visibility = View.GONE
        findViewById<View>(R.id.arm_disarm_spacer).visibility = View.GONE
        findViewById<View>(R.id.access_granted_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.access_granted_spacer).visibility = View.VISIBLE
        findViewById<View>(R.id.access_denied_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.access_denied_spacer).visibility = View.VISIBLE

        uiTryTo({
            // A null result gives a blank setting whose id is null, so isNew becomes true and a
            // later save calls create.
            notificationSetting = SiteNotificationSettingManager.get() ?: SiteNotificationSetting()
            isNew = notificationSetting.id == null
            initSwitches()
        })
    }

    /**
     * Each switch mirrors a single flag from its group, with null shown as off. For example,
     * troubleSwitch follows only acPowerFailureEnabled, though save writes all eight trouble flags
     * from it.
     */
    private fun initSwitches() {
        alarmSwitch.isChecked = notificationSetting.panicAlarmEnabled ?: false
        troubleSwitch.isChecked = notificationSetting.acPowerFailureEnabled ?: false
        accessGrantedSwitch.isChecked = notificationSetting.accessGrantedEnabled ?: false
        accessDeniedSwitch.isChecked = notificationSetting.accessDeniedInvalidAreaEnabled ?: false
    }

    private fun save() {
        uiTryTo({
            SpinnerManager.spin(root)

            // Each switch drives a whole group of related notification flags.
            with(notificationSetting) {
                // siteId comes out null when no site is current.
                siteId = SiteManager.currentSite?.id
                mobileDeviceId = MobileDeviceManager.findThisDevice().id

                fireAlarmEnabled = alarmSwitch.isChecked
                panicAlarmEnabled = alarmSwitch.isChecked
                lockdownInitiatedEnabled = alarmSwitch.isChecked
                lockdownClearedEnabled = alarmSwitch.isChecked
                doorForcedOpenEnabled = alarmSwitch.isChecked

                acPowerFailureEnabled = troubleSwitch.isChecked
                acPowerRestoredEnabled = troubleSwitch.isChecked
                systemLowBatteryEnabled = troubleSwitch.isChecked
                doorProppedEnabled = troubleSwitch.isChecked

                networkCheckinMissedEnabled = troubleSwitch.isChecked
                networkCheckinRestoredEnabled = troubleSwitch.isChecked
                cellCheckinMissedEnabled = troubleSwitch.isChecked
                cellCheckinRestoredEnabled = troubleSwitch.isChecked

                accessGrantedEnabled = accessGrantedSwitch.isChecked
                accessDeniedInvalidAreaEnabled = accessDeniedSwitch.isChecked
                accessDeniedInvalidTimeEnabled = accessDeniedSwitch.isChecked
                accessDeniedInvalidLevelEnabled = accessDeniedSwitch.isChecked
                accessDeniedInvalidCodeEnabled = accessDeniedSwitch.isChecked
                accessDeniedInactiveCodeEnabled = accessDeniedSwitch.isChecked
            }

            // A setting that had an id at load is updated in place; one without an id is created.
            if (isNew) {
                SiteNotificationSettingManager.create(notificationSetting)
            }
            else {
                SiteNotificationSettingManager.update(notificationSetting)
            }

            // The screen closes only after the create or update call returns.
            finish()
        }, {
            // The unspin block is passed as uiTryTo's second argument, apart from the block that
            // starts the spinner.
            SpinnerManager.unspin(root)
        })
    }

    companion object {
        /**
         * Returns true only when SiteManager has a current site. save reads that same site's id.
         */
        fun available(): Boolean {
            return SiteManager.currentSite != null
        }
    }
}
