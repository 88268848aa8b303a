/*
 * Stores the picked camera stream as the channel of the activity's video action and refreshes the
 * screen.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream
import org.jdeferred.DoneCallback

internal class SiteRuleCameraDoneCallback(private val listener: SiteRuleCameraClickListener) : DoneCallback<PlayableVideoStream> {
    override fun onDone(stream: PlayableVideoStream) {
        listener.activity.videoAction.channel = stream
        listener.activity.updateView()
    }
}
