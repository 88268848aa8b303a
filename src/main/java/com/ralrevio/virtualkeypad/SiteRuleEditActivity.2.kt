package com.ralrevio.virtualkeypad

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.EventNotificationDetailsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.VideoActionManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.EventNotificationDetail
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.views.FullGrownListView
import java.util.Locale
import org.jetbrains.anko.startActivityForResult

class SiteRuleEditActivity : ApplicationActivity() {
    lateinit var rule: SiteRule
    lateinit var action: String
    lateinit var nameView: EditText

    lateinit var ifView: RelativeLayout
    lateinit var ifSettingView: TextView

    lateinit var doorView: RelativeLayout
    lateinit var doorSettingView: TextView

    lateinit var doorStatusView: RelativeLayout
    lateinit var doorStatusSettingView: TextView

    lateinit var userView: RelativeLayout
    lateinit var userSettingView: TextView

    lateinit var thenView: RelativeLayout
    lateinit var thenSettingView: TextView

    lateinit var cameraView: RelativeLayout
    lateinit var cameraSettingView: TextView

    lateinit var outputView: RelativeLayout
    lateinit var outputSettingView: TextView

    lateinit var durationLayoutView: RelativeLayout
    lateinit var durationView: TextView

    lateinit var whenView: RelativeLayout
    lateinit var whenSettingView: TextView

    lateinit var notificationSwitch: SwitchCompat
    lateinit var addRecipientsView: RelativeLayout

    lateinit var scheduleList: FullGrownListView

    lateinit var systems: Map<Int, ControlSystem>

    var eventNotificationDetail = EventNotificationDetail()
    private var videoAction = VideoAction()
    private var originalRuleNumber: Int? = null
    private var originalPanelId: Int? = null

    private val schedulesAdapter = SchedulesAdapter()

    private var uiSchedules: MutableList<UiSchedule> = mutableListOf()

    // Reads the rule from the intent, looks up its notification details and video action,
    // derives the rule's action and door, and wires the editor views.
    override fun init() {
        // Without an "action" extra the screen runs in create mode.
        action = intent?.extras?.getString("action") ?: "create"
        rule = (intent?.extras?.getSerializable("rule") as SiteRule?) ?: SiteRule()

        nameView = findViewById(R.id.name_edit)

        ifView = findViewById(R.id.if_layout)
        ifSettingView = findViewById(R.id.if_setting)

        doorView = findViewById(R.id.door_layout)
        doorSettingView = findViewById(R.id.door_setting)

        doorStatusView = findViewById(R.id.door_status_layout)
        doorStatusSettingView = findViewById(R.id.door_status_setting)

        userView = findViewById(R.id.user_layout)
        userSettingView = findViewById(R.id.user_setting)

        thenView = findViewById(R.id.then_layout)
        thenSettingView = findViewById(R.id.then_setting)

        cameraView = findViewById(R.id.camera_layout)
        cameraSettingView = findViewById(R.id.camera_setting)

        outputView = findViewById(R.id.output_layout)
        outputSettingView = findViewById(R.id.output_setting)

        durationLayoutView = findViewById(R.id.duration_layout)
        durationView = findViewById(R.id.duration_value_label)

        whenView = findViewById(R.id.when_layout)
        whenSettingView = findViewById(R.id.when_setting)

        notificationSwitch = findViewById(R.id.notify_switch)
        addRecipientsView = findViewById(R.id.add_recipient_layout)

        scheduleList = findViewById<FullGrownListView>(R.id.schedules_list).apply {
            adapter = schedulesAdapter
            emptyView = null
        }

        // The list always holds exactly one schedule: one built from the rule when it is
        // scheduled, otherwise a blank one.
        uiSchedules = if (rule.scheduled) {
            mutableListOf(UiSchedule(rule as UserProgrammableAction))
        } else {
            mutableListOf(UiSchedule())
        }

        // A detail belongs to this rule when its panel matches and its custom actions list the
        // rule number as text, e.g. rule 7 matches "7". Without a match an empty detail is used.
        eventNotificationDetail = EventNotificationDetailsManager.getEventNotificationDetails()
            .firstOrNull {
                it.panelId == rule.panelId && it.eventNotificationData.customActions.contains(rule.number?.toString())
            } ?: EventNotificationDetail()

        // The video action is the one referenced by a recipient's videoId. Otherwise a new one is
        // tied to the current user and site, using 0 for whichever is missing.
        videoAction = VideoActionManager.getVideoActions().firstOrNull {
            eventNotificationDetail.eventNotificationData.recipients.any { recipient -> recipient.videoId == it.id }
        } ?: VideoAction().apply {
            customerId = LoginManager.getCurrentUser()?.accessibleId ?: 0
            siteId = SiteManager.getCurrentSite()?.id ?: 0
        }

        // The channel stays null when no known channel has the action's videoChannelId.
        videoAction.channel = VideoManager.getChannels().values.firstOrNull {
            it.id == videoAction.videoChannelId
        }

        // A current site must be set before this screen opens, otherwise this throws.
        val site = SiteManager.getCurrentSite()!!
        systems = site.systems

        // Create mode ignores any trigger and action passed in: every new rule starts as a
        // fire-alarm rule with no action chosen.
        if (action == "create") {
            rule.trigger = SiteRule.SYSTEM_TRIGGER.FIRE_ALARM
            rule.action = null
        } else {
            // These actions are derived again from the rule's contents. A first device in state ON
            // gives OUTPUT_ON and sets status ON. Any other first-device state gives OUTPUT_OFF.
            // With no devices, a video action with a positive id gives RECORD_CAMERA, otherwise
            // ONLY_NOTIFY.
            if (listOf(
                    SiteRule.ACTION.ONLY_NOTIFY,
                    SiteRule.ACTION.OUTPUT_ON,
                    SiteRule.ACTION.OUTPUT_OFF,
                    SiteRule.ACTION.RECORD_CAMERA
                ).contains(rule.action) || rule.action == null
            ) {
                rule.action = if (rule.siteDevices.isNotEmpty()) {
                    when (rule.siteDevices.first().siteState) {
                        SiteRule.SiteActionDevice.SITE_STATE.ON -> {
                            rule.status = SiteRule.SiteActionDevice.SITE_STATE.ON
                            SiteRule.ACTION.OUTPUT_ON
                        }
                        else -> SiteRule.ACTION.OUTPUT_OFF
                    }
                } else {
                    if (videoAction.id > 0) SiteRule.ACTION.RECORD_CAMERA else SiteRule.ACTION.ONLY_NOTIFY
                }
            }

            if (rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT || rule.trigger == SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) {
                // A door already on the rule is kept. Otherwise it is found by panel and by the
                // device number derived from the zone, and stays null when none matches.
                if (rule.door == null) {
                    val doorNumber = SiteDoor.zoneNumberToDeviceNumber(rule.zoneNumber)
                    rule.door = DoorManager.getDoors()
                        .firstOrNull { (it as SiteDoor).panelId == rule.panelId && it.number == doorNumber } as SiteDoor?
                }
            }

            // Only existing rules record their original panel and number; in create mode both stay
            // null.
            originalPanelId = rule.panelId
            originalRuleNumber = rule.number
        }

        // An unscheduled rule keeps no active days.
        if (!rule.scheduled) {
            rule.activeDays.clear()
        }

        nameView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                rule.name = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        ifView.setOnClickListener(IfClickListener(this))
        thenView.setOnClickListener(ThenClickListener(this))
        whenView.setOnClickListener(WhenClickListener(this))
        userView.setOnClickListener(UserClickListener(this))

        notificationSwitch.setOnCheckedChangeListener { _, isChecked ->

            findViewById<View>(R.id.notification_layout).visibility = if (isChecked) View.VISIBLE else View.GONE
            if (!isChecked) {
                // Turning notifications off removes only contact recipients (contactId not 0), so
                // video recipients stay.
                eventNotificationDetail.eventNotificationData.recipients.removeAll { it.contactId != 0 }
            }
        }

        // Set after the listener is attached, so switching on here also shows the notification
        // layout. It is on only if a matching detail has at least one contact recipient.
        notificationSwitch.isChecked = EventNotificationDetailsManager.getEventNotificationDetails().any {
            (it.panelId == rule.panelId && it.eventNotificationData.customActions.contains(rule.number?.toString())
                    && it.eventNotificationData.recipients.any { recipient -> recipient.contactId != 0 })
        }
        addRecipientsView.setOnClickListener {
            val contacts =
                eventNotificationDetail.eventNotificationData.recipients.filter { it.contactId > 0 }.map { it.contactId }

            // Contact ids are sent as one string, e.g. 3 and 12 become "3, 12". Locale.ENGLISH
            // keeps the digits ASCII.
            startActivityForResult<ContactsActivity>(
                REQUEST_CONTACTS, "contacts" to contacts.joinToString { String.format(Locale.ENGLISH, "%d", it) }
            )
        }

        doorView.setOnClickListener(DoorClickListener(this))
        doorStatusView.setOnClickListener(DoorStatusClickListener(this))
        cameraView.setOnClickListener(CameraClickListener(this))
        outputView.setOnClickListener(OutputClickListener(this))
        durationView.setOnClickListener(DurationClickListener(this))

        findViewById<LinearLayout>(R.id.back_button).setOnClickListener { finish() }

        findViewById<View>(R.id.save_button).setOnClickListener { save() }

        // Runs last, once rule, detail and video action are all resolved.
        renderRecipients()
        updateView()
    }
}
