/*
 * Builds one checkable row for the day chooser by inflating partial_checkable and writing the
 * stored name into its name text view, giving a fresh row per call.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.R

internal class ChooseDaysItemFactory(private val name: String) : (LayoutInflater, ViewGroup?) -> View
{
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup?): View
    {
        // Passing false for attachToRoot returns the row unattached, leaving the caller to add it.
        val item = inflater.inflate(R.layout.partial_checkable, layout, false)
        ViewHelper.find<TextView>(item, R.id.name).text = name
        return item
    }
}
