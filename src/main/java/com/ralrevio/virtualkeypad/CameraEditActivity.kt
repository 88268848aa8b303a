/*
 * Lets the user view and change one video channel's settings and save them. init reads the channel
 * and control system from the intent extras, binds the views, and shows or hides rows by camera
 * capability, device type and panel hardware family. Switch, slider and dialog handlers write
 * straight into the shared camera object, and the dialog handlers then call updateLabels to
 * refresh the text. onResume re-fetches the channel but copies back only its motion regions, and
 * save sends the whole object through VideoManager.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice

class CameraEditActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.activity_camera_edit
    override var lockScreen: Boolean = false
    /**
     * Placeholder until init replaces it with the channel from the "camera" extra; every handler
     * below edits this same instance.
     */
    internal var camera: VideoChannel = VideoChannel()

    var system: ControlSystem? = null

    internal lateinit var name: TextView
    internal lateinit var motionRecording: TextView
    internal lateinit var recordOnAlarm: TextView
    internal lateinit var sensitivity: TextView
    internal lateinit var flipImage: Switch


    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Video", "Camera Settings")

        // The cast is nullable, so a missing or null extra falls into let, which closes the screen
        // and returns from init before any view is bound.
        camera = intent?.extras?.getSerializable("camera") as VideoChannel?
                ?: let {
                    finish()
                    return
                }

        system = intent?.extras?.getSerializable("control_system") as ControlSystem

        name = ViewHelper.find(this, R.id.name) as TextView
        name.text = camera.name

        motionRecording = ViewHelper.find(this, R.id.recording) as TextView
        recordOnAlarm = ViewHelper.find(this, R.id.record_on_alarm) as TextView
        sensitivity = ViewHelper.find(this, R.id.sensitivity) as TextView
        flipImage = ViewHelper.find(this, R.id.flip_image) as Switch

        findViewById<View>(R.id.back_button)?.setOnClickListener { finish() }

        findViewById<View>(R.id.save_button)?.setOnClickListener { uiTryTo { save() } }

        findViewById<View>(R.id.region_edit)?.setOnClickListener { editRegions() }

        findViewById<View>(R.id.region_edit)?.visibility = if (camera.supportsMotionDetection) View.VISIBLE else View.GONE

        findViewById<View>(R.id.recording_layout)?.setOnClickListener { uiTryTo { setRecording() } }

        // The record-on-alarm row is only interactive for XT30 and XR550 panels; with any other
        // family, or a null system or panel, the row is hidden.
        if (system?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30 || system?.panel?.hardwareFamily == ControlSystemPanel.Family.XR550) {
            findViewById<View>(R.id.record_on_alarm_layout)?.setOnClickListener { uiTryTo { setRecordOnAlarm() } }
        } else {
            findViewById<View>(R.id.record_on_alarm_layout)?.visibility = View.GONE
        }

        findViewById<View>(R.id.flip_layout)?.visibility = if (camera.supportsFlip) View.VISIBLE else View.GONE

        // updateLabels also sets isChecked, which fires this listener and writes the same value
        // back into ceilingMount.
        flipImage.setOnCheckedChangeListener { _, isChecked ->
            camera.ceilingMount = isChecked
        }

        findViewById<View>(R.id.general_settings).visibility = if (camera.device?.cameraType == VideoDevice.CameraType.HIKVISION_NVR_2) View.GONE else View.VISIBLE

        val s = findViewById<View>(R.id.chime_switch) as Switch
        s.isChecked = camera.chimeEnabled ?: false

        s.setOnCheckedChangeListener { _, isChecked ->
            camera.chimeEnabled = isChecked
        }

        (findViewById<View>(R.id.chime_layout) as View).visibility = if (camera.device!!.deviceType == VideoDevice.DeviceType.DOORBELL) View.VISIBLE else View.GONE

        // Only doorbells get a volume slider. The Double volume is truncated for the slider, so
        // 7.9 shows as 7.
        if (camera.device!!.deviceType == VideoDevice.DeviceType.DOORBELL) {
            val bar = findViewById<View>(R.id.volume) as SeekBar
            bar.progress = camera.speakerVolume!!.toInt()

            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags are stored, so programmatic progress changes do not
                    // overwrite speakerVolume.
                    if (!fromUser) {
                        return
                    }

                    camera.speakerVolume = progress.toDouble()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }

        (findViewById<View>(R.id.volume_layout) as View).visibility = if (camera.device?.deviceType != VideoDevice.DeviceType.DOORBELL) View.GONE else View.VISIBLE


        updateLabels()
    }

    private suspend fun setRecordOnAlarm() {
        // Index 0 means on; index 1 or a null result from a dismissed dialog both set
        // recordOnAlarm to false.
        val i = DialogHelper.selectDialog(this, "", arrayOf(R.string.on, R.string.off))

        camera.recordOnAlarm = i == 0

        // Record-on-alarm and scheduled recording are not kept together: enabling the former
        // resets a scheduled mode to off.
        if (camera.recordOnAlarm && camera.eventsEnabled == VideoChannel.RecordingMode.scheduled) {
            camera.eventsEnabled = VideoChannel.RecordingMode.off
        }

        updateLabels()
    }

    private suspend fun setRecording() {
        val opts = mutableListOf(VideoChannel.RecordingMode.on, VideoChannel.RecordingMode.off)

        if (system?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30 || system?.panel?.hardwareFamily == ControlSystemPanel.Family.XR550) {
            // Inserting at index 1 gives on, armed, off, and the chosen index is looked up in this
            // same list, so dialog order and stored mode stay aligned.
            opts.add(1, VideoChannel.RecordingMode.armed)
        }

        val i = DialogHelper.selectDialog(this, R.string.select_recording_mode, opts.map { it.string }.toTypedArray())

        // A dismissed dialog returns null and leaves the recording mode unchanged.
        if (i != null) {
            camera.eventsEnabled = opts[i]
        }


        updateLabels()
    }

    /**
     * Pushes the camera's current state into the views; it runs at the end of init and after each
     * dialog choice.
     */
    private fun updateLabels() {
        motionRecording.setText(camera.eventsEnabled.string)

        recordOnAlarm.setText(if (camera.recordOnAlarm) R.string.on else R.string.off)

        flipImage.isChecked = camera.ceilingMount
    }

    private fun editRegions() {
        val intent = Intent(this, MotionRegionEditActivity::class.java)

        intent.putExtra("camera", camera)

        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        // A channel carrying only the id is enough for the lookup.
        val temp = VideoChannel()
        temp.id = camera.id

        bkgTryTo {
            val updated = VideoManager.getChannel(temp)
            // Only the regions are copied back, so unsaved edits to other fields on this screen
            // survive the refresh.
            camera.motionDetectionRegions = updated.motionDetectionRegions
        }
    }

    private suspend fun save() {
        // The name field has no change listener, so its text is copied into the camera only here,
        // just before saving.
        camera.name = name.text.toString()

        val dialog = ProgressDialog(this)
        dialog.show()

        uiTryTo({

            VideoManager.save(camera)

            // The screen closes only if VideoManager.save returns without throwing; the second
            // block given to uiTryTo dismisses the progress dialog.
            finish()
        }, {
            dialog.dismiss()
        })
    }
}
