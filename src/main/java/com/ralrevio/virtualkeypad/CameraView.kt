/*
 * Plays one camera stream in its own screen. The stream arrives in one of two ways: as a
 * serialized "camera" extra from an in-app caller, or as a widget's camera id, which is looked up
 * in VideoManager.channels. init works out the camera and panelId, then hands the holder layout to
 * camera.play, which returns the controller. The start, stop and orientation callbacks forward to
 * that controller.
 */
package com.ralrevio.virtualkeypad

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraControllerInterface
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream
import com.ralrevio.virtualkeypad.receivers.CamerasWidgetProvider

class CameraView : ExtendedActivity() {
    override var lockScreen: Boolean = false

    override var contentViewId: Int = R.layout.activity_camera_view

    /**
     * Assigned in init on both launch paths before play is called.
     */
    internal lateinit var camera: PlayableVideoStream
    /**
     * Null until camera.play returns, which is why the lifecycle callbacks use safe calls.
     */
    internal var controller: CameraControllerInterface? = null
    /**
     * Passed to camera.play; 0 when the in-app intent omits it.
     */
    var panelId: Int = 0

    internal var nameView: TextView? = null
    internal lateinit var cameraView: RelativeLayout

    override fun init() {
        // Initialize camera
        cameraView = findViewById<View>(R.id.camera_fragment_holder) as RelativeLayout

        // Camera name
        nameView = findViewById(R.id.camera_name)

        uiTryTo {
            val cameraName: String
            // In-app launch: the stream object itself travels in the intent.
            if (intent.hasExtra("camera")){
                camera = intent?.extras?.getSerializable("camera") as PlayableVideoStream

                cameraName = camera.name
                nameView?.text = cameraName

                panelId = intent?.extras?.getInt("panel_id") ?: 0
            } else if (intent.hasExtra(CamerasWidgetProvider.VIEW_ACTION)) {
                cameraName = intent?.extras?.getString(CamerasWidgetProvider.WIDGET_CAMERA_NAME_KEY) ?: ""
                nameView?.text = cameraName

                val cameraId = intent?.extras?.getInt(CamerasWidgetProvider.WIDGET_CAMERA_ID_KEY) ?: 0

                try {
                    // The channel is fetched only when it is not cached. getValue below throws for
                    // an id still absent, so this lookup must leave the channel in the map.
                    if (!VideoManager.channels.containsKey(cameraId)) {
                        VideoManager.getChannel(cameraId)
                    }
                } catch (ex: MissingError) {
                    // On a missing channel the widget is refreshed, the user sees a toast and the
                    // activity closes. The return skips the player setup.
                    Logger.log(Logger.Level.ERROR, "CameraView", ex.message, throwable = ex)
                    WidgetManager.refreshCameraWidget(this)

                    Toast.makeText(this, R.string.an_error_occurred, Toast.LENGTH_LONG).show()
                    finish()
                    return@uiTryTo
                }

                camera = VideoManager.channels.getValue(cameraId)

                // Widget intents read the panel from "panelId", falling back to WidgetManager's
                // system id.
                panelId = intent.getIntExtra("panelId", WidgetManager.getSystemId())
            } else {
                // With neither extra there is nothing to play.
                finish()
                return@uiTryTo
            }

            nameView?.text = cameraName

            // Close button
            findViewById<View>(R.id.back_button)?.setOnClickListener {
                finish()
            }

            val text = findViewById<TextView>(R.id.back_text)

            // The extra holds a string resource id, defaulting to R.string.back.
            text?.setText(intent.extras?.getInt("back_text", R.string.back) ?: R.string.back)

            val dialog = SpinnerManager.spinDialog(this)
            // Clears any earlier player view so play attaches into an empty holder.
            cameraView.removeAllViews()
            controller = camera.play(panelId, this, cameraView)

            // The spinner covers only the synchronous play setup.
            dialog.cancel()
        }
    }

    override fun onStart() {
        controller?.onStart()

        super.onStart()
    }

    override fun onStop() {
        // Stopping tears the controller down through onDestroy rather than pausing it.
        controller?.onDestroy()

        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The back bar shows only in portrait.
        findViewById<View>(R.id.back_bar)?.visibility =
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) View.VISIBLE else View.GONE

        controller?.setViewMode(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        // Full screen whenever the device is in landscape or the activity is already immersive.
        setFullScreen(isImmersive || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Uses the same "camera" key init reads from the launching intent.
        outState.putSerializable("camera", camera)
    }
}
