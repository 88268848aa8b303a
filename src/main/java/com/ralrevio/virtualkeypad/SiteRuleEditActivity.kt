/*
 * Edits one site rule on an Android screen. init reads the rule and the mode from the intent,
 * finds the stored event notification detail and video action that belong to it, and wires the
 * trigger, action, door, output, camera, schedule and recipient rows. updateView redraws those
 * rows and clears rule fields that the chosen trigger and action do not use. save checks the rule,
 * works out its zone, panel, number and user, then writes the video action, the user programmable
 * action and the event notification detail, in that order, before finishing. The companion object
 * loads the managers' data before the screen opens and deletes a rule together with its
 * notification, video actions and zone.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.ContactManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.EventNotificationDetailsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.managers.VideoActionManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import com.ralrevio.virtualkeypad.models.Contact
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.EventNotificationData
import com.ralrevio.virtualkeypad.models.EventNotificationDetail
import com.ralrevio.virtualkeypad.models.Model
import com.ralrevio.virtualkeypad.models.Schedule.ScheduleTime
import com.ralrevio.virtualkeypad.models.Schedule.TimeType
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.ZoneInformation
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import com.ralrevio.virtualkeypad.views.FullGrownListView
import java.util.Locale
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat

/**
 * UI for displaying and editing site rules
 */
class SiteRuleEditActivity() : ApplicationActivity() {

    /**
     * Set only in edit mode from the incoming rule. save uses it with originalPanelId to delete
     * the old custom action when the rule moves to another panel.
     */
    private var originalRuleNumber: Int? = null
    /**
     * Stays null in create mode. save compares it with rule.panelId to decide whether a fresh rule
     * number is needed and whether the notification detail must be recreated on the new panel.
     */
    private var originalPanelId: Int? = null
    /**
     * Reads uiSchedules live, so it must be notified after that list changes.
     */
    private val schedulesAdapter = SchedulesAdapter()
    /**
     * Either "create" or "edit". save switches it to "create" after removing the old action on a
     * panel move, so saveUserProgrammableAction then creates a new action instead of updating one.
     */
    lateinit var action: String
    /**
     * Layout resource for this screen, supplied through the base class override.
     */
    override var contentViewId = R.layout.rule_edit_activity

    /**
     * A TextWatcher copies each edit into rule.name, and updateView writes rule.name back into
     * this field.
     */
    lateinit var nameView: EditText

    /**
     * Clickable rows of the editor. updateView shows or hides the optional ones depending on the
     * trigger and action.
     */
    lateinit var whenView: RelativeLayout
    lateinit var userView: RelativeLayout
    lateinit var doorView: RelativeLayout
    lateinit var doorStatusView: RelativeLayout
    lateinit var ifView: RelativeLayout
    lateinit var thenView: RelativeLayout
    lateinit var outputView: RelativeLayout
    lateinit var cameraView: RelativeLayout

    /**
     * Labels that show the current choice of each row, or a prompt when nothing is chosen.
     */
    lateinit var whenSettingView: TextView
    lateinit var userSettingView: TextView
    lateinit var doorSettingView: TextView
    lateinit var doorStatusSettingView: TextView
    lateinit var ifSettingView: TextView
    lateinit var thenSettingView: TextView
    lateinit var outputSettingView: TextView
    lateinit var cameraSettingView: TextView

    /**
     * Shown only for an OUTPUT_ON action whose first site device has a state. In every other case
     * updateView resets the duration to zero.
     */
    lateinit var durationLayoutView: RelativeLayout
    lateinit var durationView: TextView

    lateinit var scheduleList: FullGrownListView
    /**
     * Turning this off removes every contact recipient from the notification detail.
     */
    lateinit var notificationSwitch: SwitchCompat
    /**
     * Opens the contacts picker, whose result is handled in onActivityResult.
     */
    lateinit var addRecipientsView: RelativeLayout

    /**
     * Control systems of the current site, keyed as in site.systems. Assigned in init.
     */
    lateinit var systems: Map<Int, ControlSystem>
    /**
     * The rule being edited. It is changed in place by the listeners, by updateView and by save.
     */
    lateinit var rule: SiteRule
    /**
     * The stored detail for this rule's panel and number, or a fresh one when none matches. Its
     * recipients list holds both contact and video recipients.
     */
    var eventNotificationDetail = EventNotificationDetail()
    /**
     * The video action that one of the detail's recipients points to by videoId, or a new one
     * bound to the current user and site.
     */
    var videoAction = VideoAction()

    /**
     * updateView rebuilds this list with one entry when the rule is scheduled and with none
     * otherwise. save reads the times of the first entry only.
     */
    internal var uiSchedules: MutableList<UiSchedule> = mutableListOf()

    /**
     * Results with other request codes, or results that are not RESULT_OK, leave the recipients
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CONTACTS && resultCode == RESULT_OK -> {
                // The contacts result is a comma-separated list of user numbers
                val users =
                    data?.getStringExtra("contacts")?.split(",")?.filter { it.isNotEmpty() }
                        ?.map { it.trim().toInt() }?.toSet() ?: setOf<Int>()
                // Example: the picker returns "3, 7,". Splitting gives "3", " 7" and "", the empty
                // part is dropped, and trimming yields users {3, 7}. One recipient is then
                // generated for each user.
                val recipients =
                    users.mapTo(mutableSetOf()) { eventNotificationDetail.eventNotificationData.generateRecipient(it) }
                // Existing recipients that do not compare equal to a generated one are removed,
                // then the generated ones are added. Which entries survive depends on how the
                // recipient type defines equality.
                eventNotificationDetail.eventNotificationData.recipients.retainAll { it in recipients }
                eventNotificationDetail.eventNotificationData.recipients.addAll(recipients)
                renderRecipients()
            }
        }
        // The base class receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Reads the rule from the intent, looks up its notification details and video action,
    // derives the rule's action and door, and wires the editor views.
    override fun init() {
        // Without extras the screen behaves as if creating a new, default rule.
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

        // With no empty view, an empty schedule list shows nothing instead of a placeholder.
        scheduleList = findViewById<FullGrownListView>(R.id.schedules_list).apply {
            adapter = schedulesAdapter
            emptyView = null
        }

        // updateView at the end of init rebuilds this list from rule.scheduled.
        uiSchedules = if (rule.scheduled) {
            mutableListOf(UiSchedule(rule))
        } else {
            mutableListOf(UiSchedule())
        }

        // Example: rule number 12 on panel 5 matches a detail with panelId 5 whose customActions
        // contains "12". A rule with a null number matches only if the list holds a null entry.
        eventNotificationDetail = EventNotificationDetailsManager.eventNotificationDetails
            .firstOrNull {
                it.panelId == rule.panelId && it.eventNotificationData.customActions.contains(rule.number?.toString())
            } ?: EventNotificationDetail()

        // The new action gets customerId and siteId set to 0 when there is no current user or
        // site.
        videoAction = VideoActionManager.videoActions.firstOrNull {
            eventNotificationDetail.eventNotificationData.recipients.any { recipient -> recipient.videoId == it.id }
        } ?: VideoAction().apply {
            customerId = LoginManager.getCurrentUser()?.accessibleId ?: 0
            siteId = SiteManager.getCurrentSite()?.id ?: 0
        }

        // The channel stays null when its id is not among the loaded channels. In that case
        // errorChecking refuses a RECORD_CAMERA rule until a camera is chosen.
        videoAction.channel = VideoManager.channels.values.firstOrNull {
            it.id == videoAction.videoChannelId
        }

        // Throws if no site is current. edit and create are meant to run after a site is chosen.
        val site = SiteManager.getCurrentSite()!!
        systems = site.systems

        // A new rule starts with the fire alarm trigger and no action, so the user must pick the
        // action.
        if (action == "create") {
            rule.trigger = SiteRule.SYSTEM_TRIGGER.FIRE_ALARM
            rule.action = null
        } else {
            // In edit mode these actions, or a missing one, are derived again from stored data.
            // The first site device with state ON gives OUTPUT_ON and sets status to ON. Any other
            // device gives OUTPUT_OFF. With no devices, a saved video action (id above 0) gives
            // RECORD_CAMERA, and otherwise ONLY_NOTIFY. Any other action is kept as loaded.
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

            // save clears rule.door for these triggers, so here the door is found again from the
            // stored zone number, matched by panel and device number.
            if (rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT || rule.trigger == SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) {
                if (rule.door == null) {
                    val doorNumber = SiteDoor.zoneNumberToDeviceNumber(rule.zoneNumber)
                    rule.door = DoorManager.doors
                        .firstOrNull { (it as SiteDoor).panelId == rule.panelId && it.number == doorNumber } as SiteDoor?
                }
            }

            // Kept so that save can tell whether the rule moved to another panel.
            originalPanelId = rule.panelId
            originalRuleNumber = rule.number
        }

        // With no days left, convertRuleToEventNotifcationDetail writes the blank values for every
        // day.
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

        ifView.setOnClickListener(SiteRuleTriggerClickListener(this))
        thenView.setOnClickListener(SiteRuleActionClickListener(this))
        whenView.setOnClickListener(SiteRuleEditClickListener(this))
        userView.setOnClickListener(SelectUserClickListener(this))

        // Turning the switch off keeps only recipients with contactId 0, for example the video
        // recipient.
        notificationSwitch.setOnCheckedChangeListener { _, isChecked ->

            findViewById<View>(R.id.notification_layout).visibility = if (isChecked) View.VISIBLE else View.GONE
            if (!isChecked) {
                eventNotificationDetail.eventNotificationData.recipients.removeAll { it.contactId != 0 }
            }
        }

        // Checked when a stored detail for this rule has a contact recipient. Because it is set
        // after the listener is attached, a change of state here runs the listener and sets the
        // layout visibility.
        notificationSwitch.isChecked = EventNotificationDetailsManager.eventNotificationDetails.any {
            (it.panelId == rule.panelId && it.eventNotificationData.customActions.contains(rule.number?.toString())
                    && it.eventNotificationData.recipients.any { recipient -> recipient.contactId != 0 })
        }
        // Example: contact ids 3 and 7 are joined with the default separator into "3, 7".
        // onActivityResult parses this format back by trimming. Locale.ENGLISH keeps the digits
        // ASCII.
        addRecipientsView.setOnClickListener {
            val contacts =
                eventNotificationDetail.eventNotificationData.recipients.filter { it.contactId > 0 }.map { it.contactId }

            startActivityForResult<ContactsActivity>(
                REQUEST_CONTACTS, "contacts" to contacts.joinToString { String.format(Locale.ENGLISH, "%d", it) }
            )
        }

        doorView.setOnClickListener(SelectDoorClickListener(this))
        doorStatusView.setOnClickListener(SiteRuleZoneStateClickListener(this))
        cameraView.setOnClickListener(SiteRuleCameraClickListener(this))
        outputView.setOnClickListener(SiteRuleOutputClickListener(this))
        durationView.setOnClickListener(SiteRuleDurationClickListener(this))

        findViewById<LinearLayout>(R.id.back_button).setOnClickListener { finish() }

        findViewById<View>(R.id.save_button).setOnClickListener { save() }

        // Recipients are drawn before updateView, which only touches the rule rows and the
        // schedules.
        renderRecipients()
        updateView()
    }

    // Refreshes the editor's widgets from the current rule and clears settings
    // that don't apply to the chosen trigger and action.
    fun updateView() {
        // setText fires the TextWatcher, which writes the same text back into rule.name.
        nameView.setText(rule.name)
        // Every optional row is hidden first, and the when below shows the rows the current
        // trigger needs.
        doorView.visibility = View.GONE
        outputView.visibility = View.GONE
        durationLayoutView.visibility = View.GONE
        userView.visibility = View.GONE
        doorStatusView.visibility = View.GONE
        when (rule.trigger) {
            // A lockdown trigger may not keep the lockdown action, and a panic trigger may not
            // keep the panic action. The action is reset so the user has to choose again.
            SiteRule.SYSTEM_TRIGGER.LOCKDOWN -> {
                if (rule.action === SiteRule.ACTION.LOCKDOWN) rule.action =
                    null
            }
            SiteRule.SYSTEM_TRIGGER.PANIC_ALARM -> {
                if (rule.action === SiteRule.ACTION.PANIC) rule.action =
                    null
            }
            SiteRule.DEVICE_TRIGGER.DOOR_INPUT -> doorView.visibility =
                View.VISIBLE
            // Access triggers are the only ones that show the user row, and the code below keeps
            // person and user only for them.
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
        // Any other trigger drops the chosen person and user code, so save never resolves a user
        // for it.
        if (rule.trigger !== SiteRule.DEVICE_TRIGGER.ACCESS_GRANTED && rule.trigger !== SiteRule.DEVICE_TRIGGER.ACCESS_DENIED) {
            rule.person = null
            rule.user = null
        }
        // The door is kept only for device triggers and the door status trigger.
        if (rule.trigger !is SiteRule.DEVICE_TRIGGER && rule.trigger !== SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) rule.door =
            null
        // LOCKDOWN_RESET survives as an action only with the door input trigger.
        if (rule.trigger !== SiteRule.DEVICE_TRIGGER.DOOR_INPUT) {
            if (rule.action === SiteRule.ACTION.LOCKDOWN_RESET) rule.action =
                null
        }
        if (rule.action === SiteRule.ACTION.OUTPUT_ON || rule.action === SiteRule.ACTION.OUTPUT_OFF) {
            outputView.visibility = View.VISIBLE
        }
        // An OUTPUT_ON action whose first device has no state, and every other action, gets a zero
        // duration.
        if (rule.action === SiteRule.ACTION.OUTPUT_ON && rule.siteDevices.firstOrNull()?.state != null) {
            durationLayoutView.visibility = View.VISIBLE
        } else {
            rule.duration = Seconds.ZERO
        }
        // Site devices are kept only for output actions. errorChecking requires at least one
        // device for those actions.
        if (rule.action !== SiteRule.ACTION.OUTPUT_ON && rule.action !== SiteRule.ACTION.OUTPUT_OFF) {
            rule.siteDevices.clear()
        }
        // The camera choice is kept only for RECORD_CAMERA. saveUserProgrammableAction adds a
        // video recipient based on videoAction.videoChannelId.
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
        // Every device takes the rule's status, which init sets to ON when the first stored device
        // was ON.
        for (device in rule.siteDevices) {
            device.siteState = rule.status
        }

        ifSettingView.text = rule.trigger?.stringRes?.let { getString(it) } ?: getString(R.string.select)
        thenSettingView.text =
            rule.action?.stringRes?.let { getString(it) } ?: getString(R.string.select)
        doorSettingView.text = rule.door?.name ?: getString(R.string.select)
        // The first site device's number is converted with toInt and compared with siteOutputNum.
        // The prompt shows when there is no device or no matching output.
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
        // The schedule list always mirrors the rule: one entry when scheduled, none otherwise.
        uiSchedules.clear()
        if (rule.scheduled) {
            uiSchedules.add(UiSchedule(rule))
        }
        schedulesAdapter.notifyDataSetChanged()
    }

    /**
     * Error checking
     * @return Boolean true if no error
     */
    private fun errorChecking(): Boolean {
        // Checks run in order and stop at the first failure, after showing its alert.
        if (rule.trigger == null) {
            DialogHelper.alert(this, getString(R.string.please_select_if))
            return false
        }

        // Door status rules need both a door and a door state.
        if (rule.trigger == SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) {
            if (rule.door == null) {
                DialogHelper.alert(this, getString(R.string.please_select_door))
                return false
            }
            if (rule.zoneStatusTrigger == null) {
                DialogHelper.alert(this, getString(R.string.please_select_door_status))
                return false
            }
        }
        else if (rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_PROPPED ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_FORCED ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.ACCESS_GRANTED ||
                rule.trigger == SiteRule.DEVICE_TRIGGER.ACCESS_DENIED ) {
            // These five device triggers need only a door. Lockdown, panic and fire triggers need
            // none.
            if (rule.door == null) {
                DialogHelper.alert(this, getString(R.string.please_select_door))
                return false
            }
        }

        if (rule.action == null) {
            DialogHelper.alert(this, getString(R.string.please_select_then))
            return false
        }

        // Output actions need a device and camera actions need a channel. Other actions need
        // nothing more.
        when (rule.action)
        {
            SiteRule.ACTION.OUTPUT_ON -> {
                if (rule.siteDevices.isEmpty()) {
                    DialogHelper.alert(this, getString(R.string.please_select_output))
                    return false
                }
            }
            SiteRule.ACTION.OUTPUT_OFF -> {
                if (rule.siteDevices.isEmpty()) {
                    DialogHelper.alert(this, getString(R.string.please_select_output))
                    return false
                }
            }
            SiteRule.ACTION.RECORD_CAMERA -> {
                if (videoAction.channel == null) {
                    DialogHelper.alert(this, getString(R.string.please_select_a_camera))
                    return false
                }
            }
            else -> {}
        }

        // Check schedule
        if (rule.scheduled) {
            // A scheduled rule must be active on at least one day.
            if (rule.activeDays.isEmpty()) {
                DialogHelper.alert(this, getString(R.string.invalid_schedule))
                return false
            }
        }

        return true
    }

    /**
     * Returns null for no door. Otherwise the zone number is the door number times ten plus an
     * offset of 1 for door status or 3 otherwise, except that door 1 uses the offset alone.
     * Example: door 2 with door status gives 21, door 2 with door input gives 23, and door 1 with
     * door input gives 3.
     */
    private fun calculateZoneNum(door: SiteDoor?): Int? {
        if (door == null) {
            return null
        }

        // Door status triggers use zone offset 1, other door triggers offset 3
        val trigger = if (rule.trigger == SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS) 1 else 3

        var zoneNum = door.number
       if (zoneNum == 1) {
           zoneNum = trigger
       } else {
           zoneNum = 10 * zoneNum + trigger
       }

        return zoneNum
    }

    // Validates the rule, resolves its zone, panel and user, then stores the user action,
    // the video action and the event notification detail before closing the screen.
    fun save() {
        // Validation alerts are shown before any progress dialog appears.
        if(!errorChecking()) {
            return
        }

        val dialog = ProgressDialog(this)

        uiTryTo({
            // A blank name stops the save before the progress dialog is shown.
            val validator = Validator()
            validator.validate(nameView, Validator.present)

            if(!validator.valid()) {
                return@uiTryTo
            }

            dialog.setTitle(R.string.saving)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            // Only these triggers take their zone number from the door. System triggers may set it
            // further down, and every other trigger saves with no zone number.
            val zoneTypeTriggers = listOf(
                SiteRule.DOOR_STATUS_TRIGGER.DOOR_STATUS,
                SiteRule.DEVICE_TRIGGER.DOOR_INPUT
            )

            rule.apply {
                zoneNumber = if (trigger in zoneTypeTriggers) {
                    calculateZoneNum(door)
                } else {
                    null
                }

                // When the rule is not scheduled, its stored times are left as they are.
                if(scheduled) {
                    startTime = uiSchedules.firstOrNull()?.startTime?.time?.toLocalTime()
                    endTime = uiSchedules.firstOrNull()?.endTime?.time?.toLocalTime()
                }

                when(trigger) {
                    is SiteRule.DEVICE_TRIGGER -> {
                        // Device triggers take their panel from the chosen door.
                        panelId = rule.door?.panelId

                        if(rule.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT) {

                            // zoneMap is keyed by panel id. The zone is looked up by the same
                            // number that calculateZoneNum gave rule.zoneNumber above.
                            val zoneList = ZoneInformationManager.zoneMap[panelId]

                            val existingZone = zoneList?.firstOrNull {
                                calculateZoneNum(rule.door) == it.number
                            }

                            // zone does not exist, so create it from a new template
                            if(existingZone == null) {
                                // A missing zone is created on the door's panel. It gets type PN
                                // for a panic action and BLANK otherwise, the rule's zone number
                                // (or 0), and the door's name as its label.
                                val zone = ZoneInformationManager.newSiteTemplate(rule.door?.panelId) ?: ZoneInformation()
                                zone.apply {
                                    zoneType = when(rule.action) {
                                        SiteRule.ACTION.PANIC -> ZoneInformation.Type.PN
                                        else -> ZoneInformation.Type.BLANK
                                    }

                                    number = rule.zoneNumber ?: 0
                                    name = rule.door?.name ?: "Door Input"
                                    lockdown = false

                                }

                                ZoneInformationManager.create(rule.panelId, zone)


                            } else {
                                // If the zone is not a panic action zone and we are making it a panic
                                // then we need to update the zone type to PN
                                if(rule.action == SiteRule.ACTION.PANIC && existingZone.zoneType != ZoneInformation.Type.PN &&
                                        existingZone.zoneType != ZoneInformation.Type.FI) {
                                    existingZone.zoneType = ZoneInformation.Type.PN

                                    if(rule.panelId != null) {
                                        ZoneInformationManager.updateSiteZone(rule.panelId!!, existingZone)
                                    }
                                } else if(existingZone.zoneType == ZoneInformation.Type.FI) {
                                    DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.fire_zone_exists))
                                    return@uiTryTo
                                }

                                // now set the rule zone number to the existing one
                                rule.zoneNumber = existingZone.number
                            }

                            rule.door = null

                            // Door input rules fire on zone activity.
                            zoneStatusTrigger = UserProgrammableAction.ZONE_STATE.ACTIVITY
                        }
                    }
                    is SiteRule.DOOR_STATUS_TRIGGER -> {
                        // The panel comes from the door before the door is cleared. The zone
                        // number was already computed with offset 1.
                        panelId = rule.door?.panelId

                        door = null
                    }
                    is SiteRule.SYSTEM_TRIGGER -> {
                        if(rule.trigger == SiteRule.SYSTEM_TRIGGER.LOCKDOWN ||
                                rule.trigger == SiteRule.SYSTEM_TRIGGER.LOCKDOWN_RESET) {
                            // Lockdown and lockdown reset rules go to the site's billing system.
                            panelId = SiteManager.currentSite?.billingSystemId
                        } else {
                            // Every panel is scanned for its first zone whose number is in
                            // customInputZoneNumbers. A panel is chosen when that zone is FI for
                            // fire triggers or PN for panic. zoneNum is overwritten on each pass
                            // while no panel is chosen. It therefore ends as the chosen panel's
                            // zone, or as the zone of the last panel visited when none matched.
                            var fireAlarmPanelId: Int? = null
                            var zoneNum: Int? = null

                            ZoneInformationManager.zoneMap.keys.forEach { key ->
                                val fireAlarm = ZoneInformationManager.zoneMap[key]?.firstOrNull {
                                    SiteDoor.customInputZoneNumbers.contains(it.number)
                                }

                                if(fireAlarmPanelId == null) {
                                    if((rule.trigger == SiteRule.SYSTEM_TRIGGER.FIRE_ALARM || rule.trigger == SiteRule.SYSTEM_TRIGGER.FIRE_ALARM_RESTORED) &&
                                            fireAlarm?.zoneType == ZoneInformation.Type.FI) {
                                        fireAlarmPanelId = key
                                    }

                                    if(rule.trigger == SiteRule.SYSTEM_TRIGGER.PANIC_ALARM && fireAlarm?.zoneType == ZoneInformation.Type.PN) {
                                        fireAlarmPanelId = key
                                    }

                                    zoneNum = fireAlarm?.number
                                }
                            }

                            // if we were unable to locate a fire alarm panel, assume billing system id
                            if (fireAlarmPanelId == null) {
                                fireAlarmPanelId = SiteManager.currentSite?.billingSystemId
                            }

                            panelId = fireAlarmPanelId
                            zoneNumber = zoneNum
                        }
                    }
                }

                // This is true on create with a resolved panel and on any panel move. The
                // template's number is the next free custom action number on that panel.
                if(rule.panelId != originalPanelId) {
                    val customAction = UserProgrammableActionsManager.newSiteTemplate(panelId)

                    // Get the next available custom action number to be used
                    val customNumber = customAction?.number

                    // Null and 0 both mean the panel has no free custom action number, and the
                    // save is stopped.
                    if(customNumber == null) {
                        DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.max_site_user_actions))
                        return@uiTryTo
                    }

                    if(customNumber == 0) {
                        DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.max_site_user_actions))
                        return@uiTryTo
                    }

                    number = customNumber
                }

                // Uses the first credential of the person that has a user code on the rule's
                // panel, and takes that code. A person with no code on that panel gets the error
                // below.
                user = person?.credentialList?.firstOrNull { cred ->
                    cred.userCodeList.firstOrNull { uc -> uc.panelId == rule.panelId } != null
                }?.userCodeList?.firstOrNull { uc -> uc.panelId == rule.panelId }

                if(rule.person != null && rule.user == null) {
                    DialogHelper.alert(this@SiteRuleEditActivity, getString(R.string.error), getString(R.string.user_does_not_exist))
                    return@uiTryTo
                }
            }

            // Moving an edited rule to another panel removes the old action and zone first. The
            // rest of the save then treats the rule as new.
            if(action == "edit" && rule.panelId != originalPanelId && rule.panelId != null && originalPanelId != null) {
                deleteCustomActionAndZone(originalPanelId!!, originalRuleNumber!!)
                action = "create"
            }

            // A camera rule stores its video action under the rule's name. A new action is
            // replaced by the one the manager returns, so that its id and channel reach the
            // recipient step. For any other action, a saved video action is destroyed.
            if(rule.action == SiteRule.ACTION.RECORD_CAMERA) {
                videoAction.name = rule.name

                if (videoAction.id > 0) {
                    VideoActionManager.update(LoginManager.currentUser?.accessibleId, videoAction)
                } else {
                    videoAction = VideoActionManager.create(LoginManager.currentUser?.accessibleId, videoAction)
                }


            } else {
                if(videoAction.id > 0) {
                    VideoActionManager.destroy(LoginManager.currentUser?.accessibleId, videoAction.id)
                }

                videoAction = VideoAction()
            }


            // This must run before the conversion: it adds or removes the video recipient and sets
            // doMessage before the action is written. The conversion then fills in the detail's
            // schedule and links it to the rule number.
            saveUserProgrammableAction()
            convertRuleToEventNotifcationDetail()

            // No recipients means no detail is kept, so an existing one is destroyed on the
            // original panel. A detail that moved panels is destroyed and created again with id 0
            // on the new panel. Otherwise it is updated, or created when new. Each path then
            // closes the screen.
            if (eventNotificationDetail.eventNotificationData.recipients.isEmpty()) {
                if (eventNotificationDetail.id > 0) {
                    EventNotificationDetailsManager.destroy(originalPanelId, eventNotificationDetail.id)
                }

                finish()
            } else if (eventNotificationDetail.id > 0) {
                if (rule.panelId != originalPanelId) {
                    EventNotificationDetailsManager.destroy(originalPanelId, eventNotificationDetail.id)
                    eventNotificationDetail.id = 0
                    EventNotificationDetailsManager.create(rule.panelId, eventNotificationDetail)
                } else {
                    EventNotificationDetailsManager.update(rule.panelId, eventNotificationDetail)
                }

                finish()
            } else {
                EventNotificationDetailsManager.create(rule.panelId, eventNotificationDetail)
                finish()
            }
        }, {
            hideDialog(dialog)
        })
    }

    /**
     * A chosen channel adds a recipient generated from the video action. Without one, every
     * recipient with contactId 0 or below is removed. doMessage is true whenever any recipient
     * remains.
     */
    private suspend fun saveUserProgrammableAction() {
        if (videoAction.videoChannelId > 0) {
            val recipient = eventNotificationDetail.eventNotificationData.generateRecipient(videoAction)
            eventNotificationDetail.eventNotificationData.recipients.add(recipient)
        } else {
            // Drop recipients that are not tied to a contact
            eventNotificationDetail.eventNotificationData.recipients.removeAll { it.contactId <= 0 }
        }
        rule.doMessage = eventNotificationDetail.eventNotificationData.recipients.isNotEmpty()

        // Which call runs depends on action, which save may have switched from "edit" to "create"
        // after a panel move.
        if (action == "create") {
            UserProgrammableActionsManager.createSiteAction(rule)
        } else {
            UserProgrammableActionsManager.updateSiteAction(rule)
        }
    }

    /**
     * Writes the rule's times into each active day and resets inactive days to the values of a
     * fresh detail. It then links the detail to the rule's site, panel, number and name.
     */
    private fun convertRuleToEventNotifcationDetail() {
        // Example: 08:00 prints as "0800" and 17:30 as "1730". A missing time uses the current
        // local time.
        val formatter = DateTimeFormat.forPattern("HHmm")
        val startTime = formatter.print(rule.startTime ?: LocalTime())
        val endTime = formatter.print(rule.endTime ?: LocalTime())

        // Inactive days are reset to the values of a fresh detail.
        val blank = EventNotificationDetail().eventNotificationData

        // Active days are numbered 1 = Monday through 7 = Sunday
        if (rule.activeDays.contains(DateTimeConstants.SUNDAY)) {
            eventNotificationDetail.eventNotificationData.sundayStart = startTime
            eventNotificationDetail.eventNotificationData.sundayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.sundayStart = blank.sundayStart
            eventNotificationDetail.eventNotificationData.sundayEnd = blank.sundayEnd
        }

        if (rule.activeDays.contains(DateTimeConstants.MONDAY)) {
            eventNotificationDetail.eventNotificationData.mondayStart = startTime
            eventNotificationDetail.eventNotificationData.mondayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.mondayStart = blank.mondayStart
            eventNotificationDetail.eventNotificationData.mondayEnd = blank.mondayEnd
        }

        if (rule.activeDays.contains(DateTimeConstants.TUESDAY)) {
            eventNotificationDetail.eventNotificationData.tuesdayStart = startTime
            eventNotificationDetail.eventNotificationData.tuesdayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.tuesdayStart = blank.tuesdayStart
            eventNotificationDetail.eventNotificationData.tuesdayEnd = blank.tuesdayEnd
        }

        if (rule.activeDays.contains(DateTimeConstants.WEDNESDAY)) {
            eventNotificationDetail.eventNotificationData.wednesdayStart = startTime
            eventNotificationDetail.eventNotificationData.wednesdayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.wednesdayStart = blank.wednesdayStart
            eventNotificationDetail.eventNotificationData.wednesdayEnd = blank.wednesdayEnd
        }

        if (rule.activeDays.contains(DateTimeConstants.THURSDAY)) {
            eventNotificationDetail.eventNotificationData.thursdayStart = startTime
            eventNotificationDetail.eventNotificationData.thursdayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.thursdayStart = blank.thursdayStart
            eventNotificationDetail.eventNotificationData.thursdayEnd = blank.thursdayEnd
        }

        if (rule.activeDays.contains(DateTimeConstants.FRIDAY)) {
            eventNotificationDetail.eventNotificationData.fridayStart = startTime
            eventNotificationDetail.eventNotificationData.fridayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.fridayStart = blank.fridayStart
            eventNotificationDetail.eventNotificationData.fridayEnd = blank.fridayEnd
        }

        if (rule.activeDays.contains(DateTimeConstants.SATURDAY)) {
            eventNotificationDetail.eventNotificationData.saturdayStart = startTime
            eventNotificationDetail.eventNotificationData.saturdayEnd = endTime
        } else {
            eventNotificationDetail.eventNotificationData.saturdayStart = blank.saturdayStart
            eventNotificationDetail.eventNotificationData.saturdayEnd = blank.saturdayEnd
        }

        eventNotificationDetail.siteId = SiteManager.currentSite?.id ?: 0
        // A rule with no panel stores panel 0 here.
        eventNotificationDetail.panelId = rule.panelId ?: 0
        // This single entry is what init, delete and the notification lookups match on to find the
        // rule's detail.
        eventNotificationDetail.eventNotificationData.customActions = mutableListOf(rule.number.toString())
        eventNotificationDetail.label = rule.name
        eventNotificationDetail.eventNotificationData.eventType = "custom_action_activated"
        eventNotificationDetail.eventNotificationData.subCategory = "a"
    }

    /**
     * Clears and redraws the whole recipient list on each call. Only contact recipients (contactId
     * above 0) are shown, and the contact is null when its id is not among the loaded contacts.
     */
    private fun renderRecipients() {
        val holder = findViewById<ViewGroup>(R.id.recipients_list)
        holder.removeAllViews()
        val contacts = ContactManager.contacts.associateBy { it.id }
        val inflater = LayoutInflater.from(this)
        eventNotificationDetail.eventNotificationData.recipients.forEach { rec ->
            if (rec.contactId > 0)
                inflateRecipient(rec, inflater, holder, contacts[rec.contactId])
        }
    }

    /**
     * Each checkbox is enabled only when the contact can receive that channel: a phone number for
     * text, an email for email, a userId above 0 for push. A missing contact leaves all three
     * disabled.
     */
    fun inflateRecipient(rec: EventNotificationData.EventNotificationDetailRecipient, inflater: LayoutInflater, parent: ViewGroup, contact: Contact?) {
        val root = inflater.inflate(R.layout.partial_recipient, parent, false)
        val nameView = root.findViewById<View>(R.id.name_view) as TextView
        val textCheckbox = root.findViewById<CheckBox>(R.id.text_checkbox)
        val emailCheckbox = root.findViewById<CheckBox>(R.id.email_checkbox)
        val pushCheckbox = root.findViewById<CheckBox>(R.id.push_checkbox)

        nameView.text = contact?.name
        textCheckbox.isEnabled = !contact?.phoneNumber.isNullOrBlank()
        emailCheckbox.isEnabled = !contact?.email.isNullOrBlank()
        pushCheckbox.isEnabled = (contact?.userId ?: 0) > 0

        // The checked states are set before the listeners are attached, so this setup does not
        // write back to the recipient.
        textCheckbox.isChecked = rec.text
        emailCheckbox.isChecked = rec.email
        pushCheckbox.isChecked = rec.push

        // The listeners change the recipient object in place, so save sends these choices with the
        // detail.
        textCheckbox.setOnCheckedChangeListener { _, isChecked -> rec.text = isChecked }
        emailCheckbox.setOnCheckedChangeListener { _, isChecked -> rec.email = isChecked }
        pushCheckbox.setOnCheckedChangeListener { _, isChecked -> rec.push = isChecked }

        parent.addView(root)
    }

    /**
     * Editable copy of one weekly schedule shown by SchedulesAdapter. It holds seven day flags, a
     * start and an end time, and whether the end falls on the next day.
     */
    inner class UiSchedule: Model {
        /**
         * Defaults of 08:00 and 17:00 in UTC on one fixed day, computed for each instance.
         */
        val DEFAULT_START = DateTime(DateTimeZone.UTC).withTime(8, 0, 0, 0).withYear(2000).withMonthOfYear(1).withDayOfMonth(3)
        val DEFAULT_END = DateTime(DateTimeZone.UTC).withTime(17, 0, 0, 0).withYear(2000).withMonthOfYear(1).withDayOfMonth(3)

        var startTime = ScheduleTime(DEFAULT_START)
        var endTime = ScheduleTime(DEFAULT_END)
        var sundayEnabled = false
        var mondayEnabled = false
        var tuesdayEnabled = false
        var wednesdayEnabled = false
        var thursdayEnabled = false
        var fridayEnabled = false
        var saturdayEnabled = false
        var endsNextDay = false
        var doDelete = false

        constructor(): super() {}
        /**
         * The times are copied into new ScheduleTime objects, so editing the copy does not touch
         * the source.
         */
        constructor(other: UiSchedule): this() {
            sundayEnabled = other.sundayEnabled
            mondayEnabled = other.mondayEnabled
            tuesdayEnabled = other.tuesdayEnabled
            wednesdayEnabled = other.wednesdayEnabled
            thursdayEnabled = other.thursdayEnabled
            fridayEnabled = other.fridayEnabled
            saturdayEnabled = other.saturdayEnabled
            endsNextDay = other.endsNextDay
            startTime = ScheduleTime(other.startTime)
            endTime = ScheduleTime(other.endTime)
            doDelete = other.doDelete
        }

        /**
         * A day is enabled when its open entry has TIME type. The first enabled day, counting from
         * Sunday, gives the times. For example, with only Tuesday and Thursday enabled, Tuesday's
         * open and close are used. With no enabled day, both times fall back to a default
         * ScheduleTime.
         */
        constructor(siteSchedule: SiteSchedule): this() {
            siteSchedule.week.apply {
                sundayEnabled = get("sunOpen")?.type == TimeType.TIME
                mondayEnabled = get("monOpen")?.type == TimeType.TIME
                tuesdayEnabled = get("tueOpen")?.type == TimeType.TIME
                wednesdayEnabled = get("wedOpen")?.type == TimeType.TIME
                thursdayEnabled = get("thuOpen")?.type == TimeType.TIME
                fridayEnabled = get("friOpen")?.type == TimeType.TIME
                saturdayEnabled = get("satOpen")?.type == TimeType.TIME

                val scheduleStartTimes = listOf(
                        get("sunOpen"),
                        get("monOpen"),
                        get("tueOpen"),
                        get("wedOpen"),
                        get("thuOpen"),
                        get("friOpen"),
                        get("satOpen"))
                val scheduleEndTimes = listOf(
                        get("sunClose"),
                        get("monClose"),
                        get("tueClose"),
                        get("wedClose"),
                        get("thuClose"),
                        get("friClose"),
                        get("satClose"))

                // Grab the first enabled day
                val idx = scheduleStartTimes.indexOfFirst { it?.type == TimeType.TIME }
                startTime = if (idx != -1) ScheduleTime(scheduleStartTimes[idx]) else ScheduleTime()
                endTime = if (idx != -1) ScheduleTime(scheduleEndTimes[idx]) else ScheduleTime()
                // The schedule ends the next day when its end entry is on a different day from its
                // start entry.
                endsNextDay = endTime.day != startTime.day
            }
        }
        /**
         * Days follow Joda's numbering. Missing times fall back to 08:00 and 17:00.
         */
        constructor(rule: UserProgrammableAction): this() {
            sundayEnabled = rule.activeDays.contains(DateTimeConstants.SUNDAY)
            mondayEnabled = rule.activeDays.contains(DateTimeConstants.MONDAY)
            tuesdayEnabled = rule.activeDays.contains(DateTimeConstants.TUESDAY)
            wednesdayEnabled = rule.activeDays.contains(DateTimeConstants.WEDNESDAY)
            thursdayEnabled = rule.activeDays.contains(DateTimeConstants.THURSDAY)
            fridayEnabled = rule.activeDays.contains(DateTimeConstants.FRIDAY)
            saturdayEnabled = rule.activeDays.contains(DateTimeConstants.SATURDAY)

            startTime = ScheduleTime().also {
                it.time = rule.startTime?.toDateTimeToday() ?: DEFAULT_START
            }
            endTime = ScheduleTime().also {
                it.time = rule.endTime?.toDateTimeToday() ?: DEFAULT_END
            }

            // Example: 22:00 to 06:00 ends the next day. Equal start and end times count as ending
            // the next day too.
            endsNextDay = endTime.isBeforeOrSame(startTime)
        }

        /**
         * Compares the day flags, endsNextDay and both times. doDelete is not compared.
         */
        fun isEqual(other: UiSchedule): Boolean {
            if (sundayEnabled != other.sundayEnabled) return false
            if (mondayEnabled != other.mondayEnabled) return false
            if (tuesdayEnabled != other.tuesdayEnabled) return false
            if (wednesdayEnabled != other.wednesdayEnabled) return false
            if (thursdayEnabled != other.thursdayEnabled) return false
            if (fridayEnabled != other.fridayEnabled) return false
            if (saturdayEnabled != other.saturdayEnabled) return false
            if (endsNextDay != other.endsNextDay) return false
            if (startTime.time != other.startTime.time) return false
            if (endTime.time != other.endTime.time) return false
            return true
        }
    }
    /**
     * Lists uiSchedules through a getter, so each notifyDataSetChanged shows the current contents
     * of the list. Item ids are their positions.
     */
    inner class SchedulesAdapter: BaseAdapter() {
        val activity: SiteRuleEditActivity
            get() = this@SiteRuleEditActivity

        private val items: List<UiSchedule>
            get() = uiSchedules

        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, and every listener is reset below so it points at the item
            // now bound to the row.
            val view = convertView ?: LayoutInflater.from(this@SiteRuleEditActivity).inflate(R.layout.minimal_schedule_view, parent, false)
            val item = getItem(position)

            val startTimeView = view.findViewById<TextView>(R.id.start_time)
            val endTimeView = view.findViewById<TextView>(R.id.end_time)
            val nextDayLabel = view.findViewById<TextView>(R.id.next_day_label)
            // Rows here cannot be removed, so the remove button is always hidden.
            view.findViewById<TextView>(R.id.remove_button).visibility = View.GONE

            val sunBtn = view.findViewById<MaterialButton>(R.id.sunday_btn)
            val monBtn = view.findViewById<MaterialButton>(R.id.monday_btn)
            val tueBtn = view.findViewById<MaterialButton>(R.id.tuesday_btn)
            val wedBtn = view.findViewById<MaterialButton>(R.id.wednesday_btn)
            val thuBtn = view.findViewById<MaterialButton>(R.id.thursday_btn)
            val friBtn = view.findViewById<MaterialButton>(R.id.friday_btn)
            val satBtn = view.findViewById<MaterialButton>(R.id.saturday_btn)

            sunBtn.isChecked = item.sundayEnabled
            monBtn.isChecked = item.mondayEnabled
            tueBtn.isChecked = item.tuesdayEnabled
            wedBtn.isChecked = item.wednesdayEnabled
            thuBtn.isChecked = item.thursdayEnabled
            friBtn.isChecked = item.fridayEnabled
            satBtn.isChecked = item.saturdayEnabled

            startTimeView.text = TimeHelper.formatTime(item.startTime.time)
            endTimeView.text = TimeHelper.formatTime(item.endTime.time)

            startTimeView.setOnClickListener(SiteRuleStartTimeClickListener(this, view, item, startTimeView))
            endTimeView.setOnClickListener(SiteRuleEndTimeClickListener(this, view, item, endTimeView))
            sunBtn.setOnClickListener(SundayClickListener(this, item))
            monBtn.setOnClickListener(MondayToggleListener(this, item))
            tueBtn.setOnClickListener(TuesdayToggleListener(this, item))
            wedBtn.setOnClickListener(WednesdayToggleListener(this, item))
            thuBtn.setOnClickListener(ThursdayToggleListener(this, item))
            friBtn.setOnClickListener(FridayToggleListener(this, item))
            satBtn.setOnClickListener(SaturdayToggleListener(this, item))

            // endsNextDay is worked out again on each bind, from the current times. INVISIBLE
            // keeps the label's space while hiding it.
            item.endsNextDay = item.endTime.isBeforeOrSame(item.startTime)
            nextDayLabel.visibility = if (!item.endsNextDay) View.INVISIBLE else View.VISIBLE

            return view
        }
    }

    companion object {

        /**
         * Any error from load is passed to the caller after the progress dialog closes, and the
         * editor is not opened.
         */
        suspend fun edit(context: Context, rule: SiteRule) {
            val progress = ProgressDialog(context)
            progress.show()

            try {
                load()
                context.startActivity<SiteRuleEditActivity>("rule" to rule, "action" to "edit")
            } finally {
                progress.cancel()
            }
        }

        /**
         * Errors from loading or from the template are reported in an alert. A missing template
         * falls back to a default rule.
         */
        suspend fun create(activity: Activity) {
            val progress = ProgressDialog(activity)
            progress.show()

            try {
                load()
                val rule = UserProgrammableActionsManager.newSiteTemplate()
                activity.startActivity<SiteRuleEditActivity>("rule" to (rule ?: SiteRule()), "action" to "create")
            } catch (e: Exception) {
                e.printStackTrace()
                DialogHelper.alert(activity, activity.getString(R.string.error))
            } finally {
                progress.cancel()
            }
        }

        // Loads everything the editor needs, all in parallel
        suspend fun load() {
            // init reads the managers' cached lists without loading them, so edit and create call
            // this before opening the screen.
            val loaders = mutableListOf<suspend () -> Unit>()
            loaders.add { loadSystems() }
            loaders.add { loadSiteZoneInformation() }
            loaders.add { loadSiteDoors() }
            loaders.add { loadPersons() }
            loaders.add { loadContacts() }
            loaders.add { loadEventNotificationDetails() }
            loaders.add { loadVideoActions() }
            loaders.add { loadVideo() }
            awaitAll(*loaders.toTypedArray())
        }

        suspend fun delete(siteRule: SiteRule) {
            // A rule without a panel or number has nothing stored to delete.
            if (siteRule.panelId == null || siteRule.number == null)
                return
            // Details are refreshed for every system of the current site before searching, so the
            // match uses stored data.
            EventNotificationDetailsManager.getAll(SiteManager.currentSite?.systems?.keys)
            //delete the event notification that triggers this rule's custom action, if it exists
            val notification = EventNotificationDetailsManager.eventNotificationDetails.find { it.panelId == siteRule.panelId && it.eventNotificationData.customActions.contains(siteRule.number.toString()) }
            // The detail's video actions are destroyed first, after the list is refreshed for the
            // current user. Then the detail itself is destroyed on the rule's panel.
            if (notification != null && notification.id > 0) {
                //delete its video actions first
                notification.eventNotificationData.recipients
                        .filter { it.videoId != null }
                        .let { videoActionRecipients ->
                            VideoActionManager.get(LoginManager.currentUser?.accessibleId)
                            VideoActionManager.videoActions
                                    .filter { va -> videoActionRecipients.any { vr -> vr.videoId != null && va.id == vr.videoId } }
                                    .forEach { if (it.id > 0) VideoActionManager.destroy(LoginManager.currentUser?.accessibleId, it.id) }
                        }
                EventNotificationDetailsManager.destroy(siteRule.panelId, notification.id)
            }
            // Always runs last, even when no detail was found.
            deleteCustomActionAndZone(siteRule)
        }

        /**
         * Does nothing when the current site has no rule with this number on the panel. The
         * panel's rules are passed on so they are not fetched twice.
         */
        suspend fun deleteCustomActionAndZone(panelId: Int, ruleNumber: Int) {
            val rules = UserProgrammableActionsManager.getSiteRules(SiteManager.currentSite!!.id).filter { it.panelId == panelId }
            val rule = rules.firstOrNull { it.number == ruleNumber }
            if (rule != null) {
                deleteCustomActionAndZone(rule, rules)
            }
        }

        /**
         * Zones are touched only for panic actions, and only when no other panic rule exists on
         * the panel. If no other door input rule uses the panel, the zone is deleted. Otherwise
         * its type is reset to BLANK. Zones without a type, and fire zones, are never changed. The
         * action itself is deleted in every case once panel and number are set.
         */
        suspend fun deleteCustomActionAndZone(siteRule: SiteRule, rulesOnPanel: List<SiteRule>? = null) {
            if (siteRule.panelId == null || siteRule.number == null) return
            val rule = siteRule
            val rules = rulesOnPanel ?: UserProgrammableActionsManager.getSiteRules(SiteManager.currentSite!!.id).filter { it.panelId == rule.panelId }
            if (rule.action == SiteRule.ACTION.PANIC) {
                val hasOtherPanicAction = rules.any {  it.action == SiteRule.ACTION.PANIC && it.number != rule.number }
                if (!hasOtherPanicAction) {
                    val zoneActivatedRule = rules.any { it.trigger == SiteRule.DEVICE_TRIGGER.DOOR_INPUT && it.number != rule.number }
                    // if there are no other rules with zone activated, delete any zone assignments
                    if (!zoneActivatedRule) {
                        val zoneInformation = ZoneInformationManager.get(rule.panelId).firstOrNull { it.number == rule.zoneNumber }
                        if (zoneInformation != null && zoneInformation.zoneType != null && zoneInformation.zoneType != ZoneInformation.Type.FI && rule.zoneNumber != null && rule.panelId != null) {
                            ZoneInformationManager.deleteSiteZone(rule.panelId!!, zoneInformation)
                        }
                    } else {
                        // other rules so clear the zone type
                        val zoneInformation = ZoneInformationManager.get(rule.panelId).firstOrNull { it.number == rule.zoneNumber }
                        if (zoneInformation != null && zoneInformation.zoneType != null && zoneInformation.zoneType != ZoneInformation.Type.FI && rule.zoneNumber != null) {
                            zoneInformation.zoneType = ZoneInformation.Type.BLANK
                            ZoneInformationManager.updateSiteZone(rule.panelId!!, zoneInformation)
                        }
                    }
                }
            }
            // delete the action
            UserProgrammableActionsManager.deleteSiteAction(rule.panelId!!, rule.number!!)
        }
    }
}
