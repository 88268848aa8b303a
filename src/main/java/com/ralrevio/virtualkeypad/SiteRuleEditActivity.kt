package com.ralrevio.virtualkeypad

import android.content.Intent
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.EventNotificationDetail
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.views.FullGrownListView

class SiteRuleEditActivity() : ApplicationActivity() {

    private var originalRuleNumber: Int? = null
    private var originalPanelId: Int? = null
    private val schedulesAdapter = SchedulesAdapter()
    lateinit var action: String
    override var contentViewId = R.layout.rule_edit_activity

    lateinit var nameView: EditText

    lateinit var whenView: RelativeLayout
    lateinit var userView: RelativeLayout
    lateinit var doorView: RelativeLayout
    lateinit var doorStatusView: RelativeLayout
    lateinit var ifView: RelativeLayout
    lateinit var thenView: RelativeLayout
    lateinit var outputView: RelativeLayout
    lateinit var cameraView: RelativeLayout

    lateinit var whenSettingView: TextView
    lateinit var userSettingView: TextView
    lateinit var doorSettingView: TextView
    lateinit var doorStatusSettingView: TextView
    lateinit var ifSettingView: TextView
    lateinit var thenSettingView: TextView
    lateinit var outputSettingView: TextView
    lateinit var cameraSettingView: TextView

    lateinit var durationLayoutView: RelativeLayout
    lateinit var durationView: TextView

    lateinit var scheduleList: FullGrownListView
    lateinit var notificationSwitch: SwitchCompat
    lateinit var addRecipientsView: RelativeLayout

    lateinit var systems: MutableMap<Int, ControlSystem>
    lateinit var rule: SiteRule
    var eventNotificationDetail = EventNotificationDetail()
    var videoAction = VideoAction()

    internal var uiSchedules: List<UiSchedule> = mutableListOf()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Only a successful contacts pick is handled, so a cancelled pick leaves recipients
            // unchanged. Empty segments are dropped and duplicates collapse, so "3,7,,7" gives {3,
            // 7}. Missing data or a missing extra gives an empty set, which clears every
            // recipient.
            requestCode == REQUEST_CONTACTS && resultCode == RESULT_OK -> {
                // The contacts result is a comma-separated list of user numbers
                val users =
                    data?.getStringExtra("contacts")?.split(",")?.filter { it.isNotEmpty() }
                        ?.map { it.trim().toInt() }?.toSet() ?: setOf<Int>()
                val recipients =
                    users.mapTo(mutableSetOf()) { eventNotificationDetail.eventNotificationData.generateRecipient(it) }
                // Pruning before adding makes the recipients end up matching the picked users:
                // anyone no longer chosen is removed, then the chosen ones are added.
                eventNotificationDetail.eventNotificationData.recipients.retainAll { it in recipients }
                eventNotificationDetail.eventNotificationData.recipients.addAll(recipients)
                renderRecipients()
            }
        }
        // Runs for every result, including the one handled above, so other request codes still
        // reach the base activity.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
