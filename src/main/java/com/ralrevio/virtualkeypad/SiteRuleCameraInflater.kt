/*
 * Builds one row of the camera dialog, showing the channel's name in the shared list item layout.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

internal class SiteRuleCameraInflater(private val channel: VideoChannel) : Function2<LayoutInflater, ViewGroup, View> {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        // Passing false leaves attaching to the dialog, while the parent still supplies the layout
        // parameters.
        val view = inflater.inflate(R.layout.partial_list_item, layout, false)
        view.findViewById<TextView>(R.id.name).text = channel.name
        return view
    }
}
