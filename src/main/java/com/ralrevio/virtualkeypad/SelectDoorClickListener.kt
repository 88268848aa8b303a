/*
 * Lets the user pick a door for the rule being edited: a SelectDialog lists every door in
 * DoorManager, and the chosen one is written to the rule.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor

import org.jdeferred.DoneCallback

internal class SelectDoorClickListener(private val activity: SiteRuleEditActivity) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		val dlg = SelectDialog<SiteDoor>(activity)
		for (door in DoorManager.doors)
		{
			dlg.add({ inflater: LayoutInflater, layout: ViewGroup ->
				val row = inflater.inflate(R.layout.partial_list_item, layout, false)
				val tvName = row.findViewById<TextView>(R.id.name)
				tvName.text = door.name
				row
			}, door as SiteDoor)
		}
		val title = activity.getString(R.string.select_door)
		// Only a done result is handled; the door is set on the rule before updateView so the
		// refreshed screen shows it.
		dlg.show(title).then(DoneCallback<SiteDoor> { result ->
			activity.rule.door = result
			activity.updateView()
		})

	}
}
