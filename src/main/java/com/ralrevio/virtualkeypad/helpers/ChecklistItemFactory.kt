/*
 * Builds one checkable row for a given name, as a function of inflater and parent layout.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.R

internal class ChecklistItemFactory(private val name:String?) : (LayoutInflater, ViewGroup) -> View {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        // The view is inflated unattached, so the caller decides when to add it to the layout; a
        // null name leaves the label blank.
        val button = inflater.inflate(R.layout.partial_checkable, layout, false)

        (ViewHelper.find(button, R.id.name) as TextView)
            .text   = name

        return button
    }
}
