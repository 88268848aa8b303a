/*
 * Offers a two-choice picker for when a site rule applies, writes the choice into the editing
 * activity's rule, then refreshes that activity's view.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.dialogs.SelectDialog

class SiteRuleEditClickListener(private val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = SelectDialog<Int>(activity)
        // Each option row is built from the shared list-item layout, and the string resource id
        // doubles as the value returned on selection.
        dialog.add({ inflator: LayoutInflater, parent: ViewGroup -> inflator.inflate(R.layout.partial_list_item, parent, false).apply { this.findViewById<TextView>(R.id.name).text = activity.getString(R.string.custom) }}, R.string.custom)
        dialog.add(
            { inflator: LayoutInflater, parent: ViewGroup ->
                    inflator.inflate(R.layout.partial_list_item, parent, false).apply { this.findViewById<TextView>(R.id.name).text = activity.getString(R.string.always) }
            }, R.string.always)
        dialog.show(activity.getString(R.string.`when`)).done {
            // Only the custom choice sets scheduled to true, and picking always clears it.
            activity.rule.scheduled = it == R.string.custom
            activity.updateView()
        }
    }
}
