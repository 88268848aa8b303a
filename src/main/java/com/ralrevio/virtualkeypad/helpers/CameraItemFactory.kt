/*
 * Wraps one VideoChannel as a function of inflater and parent layout, so list code can build each
 * channel row through one shared call.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

internal class CameraItemFactory(private val camera:VideoChannel) : (LayoutInflater, ViewGroup) -> View {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        return ViewBuilder.channelItem(camera, inflater, layout)
    }
}
