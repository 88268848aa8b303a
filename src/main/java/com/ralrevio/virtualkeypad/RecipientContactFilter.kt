/*
 * Keeps a recipient only when its contactId is positive, so ids of zero or less yield false.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.EventNotificationData

internal object RecipientContactFilter : (EventNotificationData.EventNotificationDetailRecipient) -> Boolean
{
	override fun invoke(recipient: EventNotificationData.EventNotificationDetailRecipient): Boolean
	{
		return recipient.contactId > 0
	}
}
