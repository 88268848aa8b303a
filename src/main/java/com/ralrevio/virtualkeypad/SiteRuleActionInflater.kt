/*
 * Supplies one row per action to the select dialog that SiteRuleActionClickListener fills, and the
 * listener's activity resolves the label.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

/**
 * Labels the row from the action's string resource.
 */
internal class SiteRuleActionInflater(private val listener: SiteRuleActionClickListener, private val action: SiteRule.ACTION) : Function2<LayoutInflater, ViewGroup, View> {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        // attachToRoot is false because the parent only supplies layout params and the caller adds
        // the returned view.
        val view = inflater.inflate(R.layout.partial_list_item, layout, false)
        view.findViewById<TextView>(R.id.name).text = listener.activity.getString(action.stringRes)
        return view
    }
}
