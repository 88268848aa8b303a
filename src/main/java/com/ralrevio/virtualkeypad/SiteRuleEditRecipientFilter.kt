/*
 * Keeps a recipient if it is in the fresh set or has a positive video id. A null id counts as 0,
 * so that recipient passes only when fresh.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.EventNotificationData

class SiteRuleEditRecipientFilter(private val freshRecipients: Set<EventNotificationData.EventNotificationDetailRecipient>) :
    Function1<EventNotificationData.EventNotificationDetailRecipient, Boolean> {
    override fun invoke(recipient: EventNotificationData.EventNotificationDetailRecipient): Boolean {
        return freshRecipients.contains(recipient) || (recipient.videoId ?: 0) > 0
    }
}
