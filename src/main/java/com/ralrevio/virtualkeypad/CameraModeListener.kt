/*
 * Routes camera view mode changes to the RoomActivity: INITIATED sets up the room image, PLAYING
 * prepares the frame and the camera sliders, and every other mode is ignored.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraViewController
import com.ralrevio.virtualkeypad.managers.unspin

class CameraModeListener(val activity: RoomActivity): CameraViewController.ModeChangedListener{
    override fun onModeChanged(mode: CameraViewController.Mode) {
        when(mode){
            CameraViewController.Mode.INITIATED -> activity.setUpImage(activity.roomView.image)
            CameraViewController.Mode.PLAYING -> {
                activity.roomView.unspin()
                // The ratio is the image's intrinsic width over its height, so a 1920 by 1080
                // image gives about 1.78; the image must be non-null at this point.
                activity.frame.setAspectRatio(activity.roomView.image!!.let {
                    it.intrinsicWidth.toFloat() / it.intrinsicHeight.toFloat()
                })
                activity.cameraSliderController!!.start(activity.mode == RoomActivity.Mode.SHOW)
                // Slider adjustment needs a non-empty pan range, a known camera state and a room X
                // coordinate; adjustingCamera is set afterwards, so later PLAYING events skip this
                // block.
                if (activity.camera?.panRange?.isEmpty() == false && !activity.adjustingCamera
                        && activity.camera?.state != null && activity.room.cameraXCoordinate!= null){
                    activity.uiTryTo { activity.adjustCameraSliders() }
                    activity.adjustingCamera = true
                }
            }
            else -> {}
        }
    }
}
