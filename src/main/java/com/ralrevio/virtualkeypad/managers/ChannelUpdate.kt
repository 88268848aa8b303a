/*
 * Packages one channel update as a suspendable callable that sends the stored JSON through
 * VideoChannelAPI.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.VideoChannelAPI
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import org.json.JSONObject

class ChannelUpdate(private val channel: VideoChannel, private val json: JSONObject){
  /**
   * The !! throws NullPointerException before any request when videoDeviceId is null.
   */
  suspend operator fun invoke() = VideoChannelAPI.update(channel.videoDeviceId!!, json)
}
