/*
 * Lets the user choose the person a rule applies to, or nobody. A SelectDialog gets a leading "any
 * user" row whose value is null, then one row per person with at least one credential; the chosen
 * value, possibly null, is stored on the rule and the view refreshed.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.models.siteModels.SitePerson

import org.jdeferred.DoneCallback

internal class SelectUserClickListener(private val activity: SiteRuleEditActivity) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		val dlg = SelectDialog<SitePerson?>(activity)
		// Added before the person rows so the "any user" choice heads the list; picking it sets
		// the rule's person to null.
		dlg.add({ inflater: LayoutInflater, layout: ViewGroup ->
			val row = inflater.inflate(R.layout.partial_list_item, layout, false)
			val tvName = row.findViewById<TextView>(R.id.name)
			tvName.text = activity.getString(R.string.any_user)
			row
		}, null)

		val userList = PersonsManager.persons.values
				.filter { person -> person.credentials.isNotEmpty() }
		userList.forEach { person ->
			dlg.add({ inflater: LayoutInflater, layout: ViewGroup ->
				val row = inflater.inflate(R.layout.partial_list_item, layout, false)
				val tvName = row.findViewById<TextView>(R.id.name)
				tvName.text = person.name
				row
			}, person as SitePerson)
		}
		val title = activity.getString(R.string.select_user)
		dlg.show(title).then(DoneCallback<SitePerson?> { result ->
			activity.rule.person = result
			activity.updateView()
		})
	}
}
