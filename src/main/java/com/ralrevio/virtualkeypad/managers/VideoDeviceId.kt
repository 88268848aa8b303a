/*
 * A function value that maps a VideoDevice to its integer id.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.video_models.VideoDevice

val videoDeviceId: (VideoDevice) -> Int = { device -> device.id }
