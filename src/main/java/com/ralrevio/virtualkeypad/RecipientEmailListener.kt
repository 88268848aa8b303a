/*
 * Checkbox listener that copies each checked-state change into the given recipient's email flag,
 * changing that shared recipient in place.
 */
package com.ralrevio.virtualkeypad

import android.widget.CompoundButton

import com.ralrevio.virtualkeypad.models.EventNotificationData

internal class RecipientEmailListener(private val rec: EventNotificationData.EventNotificationDetailRecipient) : CompoundButton.OnCheckedChangeListener
{

	override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean)
	{
		rec.email = isChecked
	}
}
