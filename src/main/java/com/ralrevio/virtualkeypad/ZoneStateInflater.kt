/*
 * Builds a dialog row for one zone state by inflating the shared list-item layout and labelling it
 * with the state's string.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.models.UserProgrammableAction

internal class ZoneStateInflater(private val activity: SiteRuleEditActivity, private val state: UserProgrammableAction.ZONE_STATE) : (LayoutInflater, ViewGroup) -> View
{
	override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View
	{
		// With attachToRoot false the row comes back unattached, using the parent's layout params.
		val row = inflater.inflate(R.layout.partial_list_item, layout, false)
		val tvName = row.findViewById<TextView>(R.id.name)
		tvName.text = activity.getString(state.stringRes)
		return row
	}
}
