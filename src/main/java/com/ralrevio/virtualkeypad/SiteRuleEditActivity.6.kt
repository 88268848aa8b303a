package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.ContactManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.models.Contact
import com.ralrevio.virtualkeypad.models.EventNotificationData
import com.ralrevio.virtualkeypad.models.EventNotificationDetail
import com.ralrevio.virtualkeypad.models.VideoAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class SiteRuleEditActivity: ApplicationActivity() {

    lateinit var rule: SiteRule
    lateinit var action: String

    private var eventNotificationDetail: EventNotificationDetail = EventNotificationDetail()
    private var videoAction: VideoAction = VideoAction()

    /**
     * Appends a recipient built from the video action when a channel is set; otherwise drops
     * recipients with no contact. Create versus update then follows the action string.
     */
    private suspend fun saveUserProgrammableAction() {
        if (videoAction.videoChannelId > 0) {
            val recipient = eventNotificationDetail.eventNotificationData.generateRecipient(videoAction)
            eventNotificationDetail.eventNotificationData.recipients.add(recipient)
        } else {
            // Drop recipients that are not tied to a contact
            eventNotificationDetail.eventNotificationData.recipients.removeAll { it.contactId <= 0 }
        }
        // The rule only sends messages when at least one recipient remains after the step above.
        rule.doMessage = eventNotificationDetail.eventNotificationData.recipients.isNotEmpty()

        // Any action other than "create", including an unexpected one, updates the existing rule.
        if (action == "create") {
            UserProgrammableActionsManager.createSiteAction(rule)
        } else {
            UserProgrammableActionsManager.updateSiteAction(rule)
        }
    }

    private fun convertRuleToEventNotifcationDetail() {
        // Times are four-digit 24-hour strings, for example 9:05 PM becomes "2105".
        val formatter = DateTimeFormat.forPattern("HHmm")
        // A missing start or end time falls back to the current local time.
        val startTime = formatter.print(rule.startTime ?: LocalTime())
        val endTime = formatter.print(rule.endTime ?: LocalTime())

        // Active days are numbered 1 = Monday through 7 = Sunday
        if (rule.activeDays.contains(7)) {
            eventNotificationDetail.eventNotificationData.sundayStart = startTime
            eventNotificationDetail.eventNotificationData.sundayEnd = endTime
        }

        if (rule.activeDays.contains(1)) {
            eventNotificationDetail.eventNotificationData.mondayStart = startTime
            eventNotificationDetail.eventNotificationData.mondayEnd = endTime
        }

        if (rule.activeDays.contains(2)) {
            eventNotificationDetail.eventNotificationData.tuesdayStart = startTime
            eventNotificationDetail.eventNotificationData.tuesdayEnd = endTime
        }

        if (rule.activeDays.contains(3)) {
            eventNotificationDetail.eventNotificationData.wednesdayStart = startTime
            eventNotificationDetail.eventNotificationData.wednesdayEnd = endTime
        }

        if (rule.activeDays.contains(4)) {
            eventNotificationDetail.eventNotificationData.thursdayStart = startTime
            eventNotificationDetail.eventNotificationData.thursdayEnd = endTime
        }

        if (rule.activeDays.contains(5)) {
            eventNotificationDetail.eventNotificationData.fridayStart = startTime
            eventNotificationDetail.eventNotificationData.fridayEnd = endTime
        }

        if (rule.activeDays.contains(6)) {
            eventNotificationDetail.eventNotificationData.saturdayStart = startTime
            eventNotificationDetail.eventNotificationData.saturdayEnd = endTime
        }

        // With no current site or panel, the id becomes 0.
        eventNotificationDetail.siteId = SiteManager.currentSite?.id ?: 0
        eventNotificationDetail.panelId = rule.panelId ?: 0
        // A rule numbered 12 becomes the single custom action "12".
        eventNotificationDetail.eventNotificationData.customActions = mutableListOf(rule.number.toString())
        eventNotificationDetail.label = rule.name
        eventNotificationDetail.eventNotificationData.eventType = "custom_action_activated"
        eventNotificationDetail.eventNotificationData.subCategory = "a"
    }

    private fun renderRecipients() {
        val holder = findViewById<ViewGroup>(R.id.recipients_list)
        // Clearing first keeps rows from doubling when this runs again.
        holder.removeAllViews()
        val contacts = ContactManager.contacts.associateBy { it.id }
        val inflater = LayoutInflater.from(this)
        eventNotificationDetail.eventNotificationData.recipients.forEach { rec ->
            if (rec.contactId > 0)
                inflateRecipient(rec, inflater, holder, contacts[rec.contactId])
        }
    }

    fun inflateRecipient(rec: EventNotificationData.EventNotificationDetailRecipient, inflater: LayoutInflater, parent: ViewGroup, contact: Contact?) {
        val root = inflater.inflate(R.layout.partial_recipient, parent, false)
        val nameView = root.findViewById<View>(R.id.name_view) as TextView
        val textCheckbox = root.findViewById<CheckBox>(R.id.text_checkbox)
        val emailCheckbox = root.findViewById<CheckBox>(R.id.email_checkbox)
        val pushCheckbox = root.findViewById<CheckBox>(R.id.push_checkbox)

        nameView.text = contact?.name
        // Each channel can be toggled only if the contact has that route. An unknown contact
        // disables all three and leaves the name empty.
        textCheckbox.isEnabled = !contact?.phoneNumber.isNullOrBlank()
        emailCheckbox.isEnabled = !contact?.email.isNullOrBlank()
        pushCheckbox.isEnabled = (contact?.userId ?: 0) > 0

        // Checked states are set before the listeners are attached, so loading them does not write
        // back into the recipient.
        textCheckbox.isChecked = rec.text
        emailCheckbox.isChecked = rec.email
        pushCheckbox.isChecked = rec.push

        // Listeners write straight into the recipient object, so the edits are what gets saved
        // later.
        textCheckbox.setOnCheckedChangeListener { _, isChecked -> rec.text = isChecked }
        emailCheckbox.setOnCheckedChangeListener { _, isChecked -> rec.email = isChecked }
        pushCheckbox.setOnCheckedChangeListener { _, isChecked -> rec.push = isChecked }

        parent.addView(root)
    }
}
