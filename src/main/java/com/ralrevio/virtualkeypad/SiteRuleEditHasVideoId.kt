/*
 * Predicate that passes any recipient whose video id is set, including zero, and fails only on
 * null.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.EventNotificationData

object SiteRuleEditHasVideoId : Function1<EventNotificationData.EventNotificationDetailRecipient, Boolean> {
    override fun invoke(recipient: EventNotificationData.EventNotificationDetailRecipient): Boolean {
        return recipient.videoId != null
    }
}
