/*
 * Builds one row of the trigger dialog, labelled with the trigger's string resource as resolved
 * through the listener's activity.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

internal class SiteRuleTriggerInflater(private val listener: SiteRuleTriggerClickListener, private val trigger: SiteRule.TRIGGER) : Function2<LayoutInflater, ViewGroup, View> {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        val view = inflater.inflate(R.layout.partial_list_item, layout, false)
        // Each trigger's stringRes must be a valid string resource id, or getString throws.
        view.findViewById<TextView>(R.id.name).text = listener.activity.getString(trigger.stringRes)
        return view
    }
}
