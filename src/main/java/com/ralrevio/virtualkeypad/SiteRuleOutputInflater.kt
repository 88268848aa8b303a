/*
 * Builds one row of the outputs dialog from an output name, using the shared list item layout; a
 * null name leaves the row's text empty.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

internal class SiteRuleOutputInflater(private val name: String?) : Function2<LayoutInflater, ViewGroup, View> {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        val view = inflater.inflate(R.layout.partial_list_item, layout, false)
        view.findViewById<TextView>(R.id.name).text = name
        return view
    }
}
