package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.joda.time.Seconds

class SiteRuleEditActivity : ApplicationActivity() {
    private var uiSchedules: MutableList<UiSchedule> = ArrayList()
    private val schedulesAdapter = SchedulesAdapter()
    private var videoAction = VideoAction()
    lateinit var nameView: EditText
    lateinit var ifSettingView: TextView
    lateinit var thenSettingView: TextView
    lateinit var doorSettingView: TextView
    lateinit var outputSettingView: TextView
    lateinit var userSettingView: TextView
    lateinit var doorStatusSettingView: TextView
    lateinit var durationLayoutView: RelativeLayout
    lateinit var durationView: TextView
    lateinit var doorView: RelativeLayout
    lateinit var outputView: RelativeLayout
    lateinit var userView: RelativeLayout
    lateinit var doorStatusView: RelativeLayout
    lateinit var cameraView: RelativeLayout
    lateinit var cameraSettingView: TextView
    lateinit var whenSettingView: TextView
    lateinit var rule: SiteRule
    lateinit var action: String

    // Refreshes the editor's widgets from the current rule and clears settings
    // that don't apply to the chosen trigger and action.
    fun updateView() {
        nameView.setText(rule.name)
        // Every optional row is hidden first, and the when below shows only the rows its trigger
        // needs, so rows left from an earlier trigger don't stay visible.
        doorView.visibility = View.GONE
        outputView.visibility = View.GONE
        durationLayoutView.visibility = View.GONE
        userView.visibility = View.GONE
        doorStatusView.visibility = View.GONE
        when (rule.trigger) {
            SiteRule.SYSTEM_TRIGGER.LOCKDOWN -> {
                // A LOCKDOWN trigger can't keep the LOCKDOWN action, so the action is reset and
                // must be chosen again.
                if (rule.action === SiteRule.ACTION.LOCKDOWN) rule.action =
                    null
            }
            SiteRule.SYSTEM_TRIGGER.PANIC_ALARM -> {
                if (rule.action === SiteRule.ACTION.PANIC) rule.action =
                    null
            }
            SiteRule.DEVICE_TRIGGER.DOOR_INPUT -> doorView.visibility =
                View.VISIBLE
            SiteRule.DEVICE_TRIGGER.ACCESS_DENIED -> {
                doorView.visibility = View.VISIBLE
                userView.visibility = View.VISIBLE
            }
            SiteRule.DEVICE_TRIGGER.ACCESS_GRANTED -> {
                doorView.visibility = View.VISIBLE
                userView.visibility = View.VISIBLE
            }
            SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS -> {
                doorView.visibility = View.VISIBLE
                doorStatusView.visibility = View.VISIBLE
            }
            SiteRule.DEVICE_TRIGGER.DOOR_PROPPED -> doorView.visibility =
                View.VISIBLE
            SiteRule.DEVICE_TRIGGER.DOOR_FORCED -> doorView.visibility =
                View.VISIBLE
        }
        // A person and user are kept only for access granted or denied triggers.
        if (rule.trigger !== SiteRule.DEVICE_TRIGGER.ACCESS_GRANTED && rule.trigger !== SiteRule.DEVICE_TRIGGER.ACCESS_DENIED) {
            rule.person = null
            rule.user = null
        }
        // A door is kept only for device triggers and the door status trigger.
        if (rule.trigger !is SiteRule.DEVICE_TRIGGER && rule.trigger !== SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) rule.door =
            null
        if (rule.trigger !== SiteRule.DEVICE_TRIGGER.DOOR_INPUT) {
            // LOCKDOWN_RESET is kept only with a DOOR_INPUT trigger.
            if (rule.action === SiteRule.ACTION.LOCKDOWN_RESET) rule.action =
                null
        }
        if (rule.action === SiteRule.ACTION.OUTPUT_ON || rule.action === SiteRule.ACTION.OUTPUT_OFF) {
            outputView.visibility = View.VISIBLE
        }
        // Duration is kept only for OUTPUT_ON when the first device has a state; in every other
        // case it is forced to zero, which the label below shows as "none".
        if (rule.action === SiteRule.ACTION.OUTPUT_ON && rule.siteDevices.firstOrNull()?.state != null) {
            durationLayoutView.visibility = View.VISIBLE
        } else {
            rule.duration = Seconds.ZERO
        }
        // Devices are kept only for output actions; otherwise the list is emptied, so the loop
        // below does nothing and the output label shows "select".
        if (rule.action !== SiteRule.ACTION.OUTPUT_ON && rule.action !== SiteRule.ACTION.OUTPUT_OFF) {
            rule.siteDevices.clear()
        }
        if (rule.action !== SiteRule.ACTION.RECORD_CAMERA) {
            videoAction.channel = null
        }
        durationView.text =
            if (rule.duration == Seconds.ZERO) getString(R.string.none) else TimeHelper.formatStandardPeriod(
                rule.duration
            )

        durationView.setTextColor(
            getColor(
                if (rule.duration == Seconds.ZERO) R.color.gray else R.color.accent_text
            )
        )

        cameraView.visibility =
            if (rule.action === SiteRule.ACTION.RECORD_CAMERA) View.VISIBLE else View.GONE
        for (device in rule.siteDevices) {
            device.siteState = rule.status
        }

        // The labels are set after the clearing above, so they show the cleaned rule.
        ifSettingView.text = rule.trigger?.stringRes?.let { getString(it) } ?: getString(R.string.select)
        thenSettingView.text =
            rule.action?.stringRes?.let { getString(it) } ?: getString(R.string.select)
        doorSettingView.text = rule.door?.name ?: getString(R.string.select)
        // The output is matched by the first device's number; a null output list or no match shows
        // "select".
        outputSettingView.text = OutputManager.siteOutputs?.firstOrNull {
            it.siteOutputNum == rule.siteDevices.firstOrNull()?.number?.toInt()
        }?.name ?: getString(R.string.select)
        userSettingView.text = rule.person?.name ?: getString(R.string.any_user)
        doorStatusSettingView.text =
            rule.zoneStatusTrigger?.stringRes?.let { getString(it) } ?: getString(R.string.select)
        whenSettingView.text =
            if (rule.scheduled) getString(R.string.custom) else getString(R.string.always)
        cameraSettingView.text = videoAction.channel?.name
            ?: getString(R.string.choose_camera)
        // The list holds at most one schedule row, and only when the rule is scheduled.
        uiSchedules.clear()
        if (rule.scheduled) {
            val scheduleAction = rule as UserProgrammableAction
            uiSchedules.add(UiSchedule(scheduleAction))
        }
        schedulesAdapter.notifyDataSetChanged()
    }
}
