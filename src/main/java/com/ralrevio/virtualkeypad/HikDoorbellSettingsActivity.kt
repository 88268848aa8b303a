/*
 * Shows and edits the settings of one Hikvision doorbell received in the launching intent: name,
 * time zone, video resolution, motion sensitivity, mic and speaker volume, chime setup and a
 * linked access-control door. init binds the views and listeners, then calls load. load fetches
 * the resolution, motion, speaker and mic settings inside uiTryTo under a spinner and then calls
 * updateView. updateView redraws every control from the fields doorbell, isHighRes, motionInfo,
 * micInfo and speakerInfo, so a save must update those fields before the redraw for the change to
 * show. The motion grid is edited in HikDoorbellMotionActivity, and onActivityResult writes its
 * result back into motionInfo.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbellMicSettings
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbellSpeakerSettings
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionDoorbellMotionInfo
import com.videogo.exception.BaseException
import com.videogo.openapi.EZConstants.EZVideoLevel

import java.util.HashMap

import org.apache.commons.lang3.text.StrSubstitutor

class HikDoorbellSettingsActivity : ApplicationActivity(){
    override var contentViewId = R.layout.hik_doorbell_settings
    var doorbell: HikDoorbell? = null
    lateinit var background: View
    lateinit var nameView: TextView
    lateinit var tzView: TextView
    lateinit var lowButton: TextView
    lateinit var highButton: TextView
    lateinit var sensitivityBar: SeekBar
    lateinit var senseValue: TextView
    lateinit var micBar: SeekBar
    lateinit var micValue: TextView
    lateinit var speakerBar: SeekBar
    lateinit var speakerValue: TextView
    lateinit var vibe: Vibrator
    lateinit var accessButton: View
    lateinit var chimeSetup: View

    /**
     * Chooses which resolution toggle updateView draws. load sets it from the server value, and
     * saveSDK sets it from the chosen level after the save succeeds.
     */
    var isHighRes: Boolean = false
    var motionInfo: HikvisionDoorbellMotionInfo? = null
    var speakerInfo: HikDoorbellSpeakerSettings? = null
    var micInfo: HikDoorbellMicSettings? = null
    /**
     * Taken from motionInfo's sensitivity options in load, and 1 when those options are absent;
     * for example, a step of 5 gives 5.
     */
    var sensitivityStepSize = 1
    /**
     * Read from the "systemId" extra, which falls back to 0 when the extra is missing. It is null
     * only when there is no intent, and load dereferences it with !!.
     */
    var systemId: Int? = null

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Doorbell_SecureCom", "Doorbell Settings")
        systemId = intent?.getIntExtra("systemId",0)
        vibe = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        nameView = findViewById(R.id.name_view)
        tzView = findViewById(R.id.tz_text)
        lowButton = findViewById(R.id.low_res_button)
        highButton = findViewById(R.id.high_res_button)
        sensitivityBar = findViewById(R.id.motion_sensitivity)
        senseValue = findViewById(R.id.sense_value)
        micBar = findViewById(R.id.mic_volume)
        micValue = findViewById(R.id.mic_value)
        speakerBar = findViewById(R.id.speaker_volume)
        speakerValue = findViewById(R.id.vol_value)
        accessButton = findViewById(R.id.access_button)
        chimeSetup = findViewById(R.id.chime_setting_layout)

        val bundle = intent?.extras
        // The cast is to a non-null type, so the launching intent must carry a "doorbell" extra of
        // this type.
        doorbell = bundle?.getSerializable("doorbell") as HikDoorbell


        // Doorbells without a speaker setting lose the whole speaker row, and load then skips
        // fetching speaker settings for them.
        if(doorbell?.lacksSpeakerSetting() == true){
            findViewById<LinearLayout>(R.id.speaker_cell).visibility = View.GONE
        }

        chimeSetup.visibility = if(doorbell?.requiresChimeSelection() == true)View.VISIBLE else View.GONE
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.name_layout).setOnClickListener(DoorbellNameClickListener(this))
        findViewById<View>(R.id.tz_button).setOnClickListener(TimeZoneClickListener(this))
        accessButton.setOnClickListener(AccessControlDoorClickListener(this))
        // The chime screen gets the system id and doorbell id, each falling back to 0 when null.
        chimeSetup.setOnClickListener {
            val intent = Intent(this, HikDoorbellChimeSetupActivity::class.java)
            intent.putExtra("control_system_id", systemId ?: 0)
            intent.putExtra("doorbellId", doorbell?.id ?: 0)
            startActivity(intent)
        }

        lowButton.setOnClickListener {
            // The flag is set by saveSDK once the save succeeds, so updateView draws the applied
            // toggle.
            val quality = EZVideoLevel.VIDEO_LEVEL_FLUNET.videoLevel
            vibe.vibrate(50)
            saveSDK(resolution = quality)
        }
        // Mirrors the low-resolution button but sends the HD level; the toggle redraws only after
        // saveSDK succeeds.
        highButton.setOnClickListener {
            val quality = EZVideoLevel.VIDEO_LEVEL_HD.videoLevel
            vibe.vibrate(50)
            saveSDK(resolution = quality)
        }
        findViewById<View>(R.id.motion_button).setOnClickListener { motionButtonClick() }
        micBar.setOnSeekBarChangeListener(MicSeekBarListener(this))
        speakerBar.setOnSeekBarChangeListener(SpeakerSeekBarListener(this))
        sensitivityBar.setOnSeekBarChangeListener(MotionSensitivitySeekBarListener(this))
        // load runs last because its final block calls updateView, which touches every lateinit
        // view bound above.
        load()
    }


    /**
     * Passes the serial number, the system id as a string, the doorbell id and the current motion
     * grid with its size to the editor. The rows and columns fall back to 0 when motionInfo has
     * not loaded yet.
     */
    fun motionButtonClick() {
        val data = Bundle()
        data.apply {
            putString("serial_number", doorbell?.serialNumber)
            putString("control_system_id", systemId?.toString())
            putInt("doorbellId", doorbell?.id ?: 0)
            putStringArray("gridMatrix", motionInfo?.gridMatrix)
            putInt("numColumns", motionInfo?.numColumns ?: 0)
            putInt("numRows", motionInfo?.numRows ?: 0)
        }

        val intent = Intent(this, HikDoorbellMotionActivity::class.java)
        intent.putExtras(data)
        this.startActivityForResult(intent, REQUEST_CAMERA_EDIT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CAMERA_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("newGrid")) {
                    // A null returned grid is stored as an empty array. Nothing is stored while
                    // motionInfo is null.
                    motionInfo?.gridMatrix = data.getStringArrayExtra("newGrid")?: emptyArray()
                }
            }

            // A captured photo makes this screen report RESULT_OK even when the motion editor
            // itself was cancelled; otherwise an OK from the editor is passed through and a
            // cancel leaves the earlier result in place.
            if (data?.getBooleanExtra("capturedPhoto",false) == true) {
                setResult(Activity.RESULT_OK)
            } else if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    /**
     * The first block fetches everything, and an APIError shows a load-failure alert and returns
     * true, while any other error returns false to uiTryTo. The last block redraws from whatever
     * fields were filled, then cancels the spinner only while the activity is alive and the dialog
     * is still showing.
     */
    fun load() {
        val spinner = SpinnerManager.spinDialog(this)
        uiTryTo({
            // DoorManager.get() is called only under the same condition updateView uses to show
            // the access button.
            if (DoorManager.available() && ControlSystemsManager.connected) {
                DoorManager.get()
            }
            nameView.text = doorbell?.name

            // Comparing with true turns a null result into false, so an unknown setting draws the
            // low-resolution toggle as on.
            isHighRes = HikvisionDoorbellManager.isVideoSettingHDSuspended(doorbell, localScope) == true
            // Throws if systemId is null.
            motionInfo = HikvisionDoorbellManager.getMotionSettings(doorbell?.id, systemId!!)
            sensitivityStepSize = motionInfo?.sensitivityOptions?.step ?: 1

            // Speaker settings are fetched only when lacksSpeakerSetting() is false. Otherwise
            // speakerInfo stays null and the speaker bar shows max 0, progress 0.
            if (doorbell?.lacksSpeakerSetting() == false) {
                speakerInfo = HikvisionDoorbellManager.getSpeakerSettings(doorbell!!.id, systemId!!)
            }
            // Mic settings are fetched for every doorbell, unlike speaker settings.
            micInfo = HikvisionDoorbellManager.getMicSettings(doorbell!!.id, systemId!!)
        }, { error ->
            when (error) {
                is APIError -> {
                    DialogHelper.alert(this, getString(R.string.failed_to_load_settings))
                }
                else -> return@uiTryTo false
            }
            return@uiTryTo true
        }, {
            updateView()
            if (!this.isFinishing && !this.isDestroyed && spinner.isShowing) spinner.cancel()
        })
    }

    /**
     * Runs the caller's suspend block, marks this screen's result as RESULT_OK and redraws. The
     * block must change the doorbell or settings fields itself for updateView to show anything
     * new. APIError shows a save-failure alert, and any other error returns false to uiTryTo.
     */
    fun saveSetting(runnable: suspend () -> Unit) {
        val spinner = SpinnerManager.spinDialog(this, R.string.saving)
        uiTryTo({
            runnable.invoke()
            setResult(RESULT_OK)
            updateView()
        }, { error ->
            when (error) {
                is APIError -> {
                    DialogHelper.alert(this, getString(R.string.failed_to_save_settings))
                }
                else -> return@uiTryTo false
            }
            return@uiTryTo true
        }, {
            if (!this.isFinishing && !this.isDestroyed && spinner.isShowing) spinner.cancel()
        })
    }

    /**
     * Saves a name and/or a resolution through the SDK, keyed by serial number. Either argument
     * may be null, and only a non-null resolution changes isHighRes here. Unlike saveSetting, the
     * SDK's BaseException also shows the alert, and no activity result is set.
     */
    fun saveSDK(name: String? = null, resolution: Int? = null) {
        val spinner = SpinnerManager.spinDialog(this, R.string.saving)
        uiTryTo({

            HikvisionDoorbellManager.saveSDKSuspended(doorbell?.serialNumber.toString(), name, resolution, localScope)
            // For doorbells that need it, audio streaming is enabled after the SDK save, using the
            // current control system's id.
            if (doorbell?.needsAudioStreamEnabled() == true) {
                HikvisionDoorbellManager.enableStreamAudio(doorbell!!.id, ControlSystemsManager.currentSystem!!.id)
            }
            // The HD level sets isHighRes to true and the fluent level sets it to false, so the
            // toggle matches what was just saved.
            if (resolution != null) isHighRes = resolution == EZVideoLevel.VIDEO_LEVEL_HD.videoLevel
            updateView()
        }, { error ->
            when (error) {

                is APIError, is BaseException -> {
                    DialogHelper.alert(this, getString(R.string.failed_to_save_settings))
                }
                else -> return@uiTryTo false
            }
            return@uiTryTo true
        }, {
            if (!this.isFinishing && !this.isDestroyed && spinner.isShowing) spinner.cancel()
        })
    }

    /**
     * Rebuilds the whole screen from the fields. Any settings object or options that are missing
     * give a bar with max 0 and progress 0.
     */
    fun updateView() {
        if (isHighRes) {
            highButton.setBackgroundResource(R.drawable.right_toggle_on)
            highButton.setTextColor(Colors.get(R.color.white_text))
            lowButton.setBackgroundResource(R.drawable.left_toggle_off)
            lowButton.setTextColor(Colors.get(R.color.accent_text))
        } else {
            lowButton.setBackgroundResource(R.drawable.left_toggle_on)
            lowButton.setTextColor(Colors.get(R.color.white_text))
            highButton.setBackgroundResource(R.drawable.right_toggle_off)
            highButton.setTextColor(Colors.get(R.color.accent_text))
        }
        nameView.text = doorbell?.name
        // Max is set before progress because SeekBar clamps progress to its max. For example, a
        // max of 100 with a sensitivity of 40 gives a bar at 40 and the label "40".
        sensitivityBar.max = motionInfo?.sensitivityOptions?.max ?: 0
        sensitivityBar.progress = motionInfo?.sensitivity ?: 0

        micBar.max = micInfo?.options?.max ?: 0
        micBar.progress = micInfo?.volume ?: 0

        speakerBar.max = speakerInfo?.options?.max ?: 0
        speakerBar.progress = speakerInfo?.volume ?: 0

        // The labels read each bar's clamped progress, so they always match what the bar shows.
        micValue.text = micBar.progress.toString()
        senseValue.text = sensitivityBar.progress.toString()
        speakerValue.text = speakerBar.progress.toString()

        //set time zone view
        val tzFillTemplate = getString(R.string.time_zone_fill)
        // StrSubstitutor fills the time_zone variable in the template with the doorbell's
        // time-zone id.
        val values = HashMap<String, String?>()
        values["time_zone"] = doorbell?.timeZone?.id
        val sub = StrSubstitutor(values)
        val tzLabel = sub.replace(tzFillTemplate)
        tzView.text = tzLabel

        //set access button state
        if (DoorManager.available() && ControlSystemsManager.connected) {
            findViewById<View>(R.id.access_button).visibility = View.VISIBLE
            // Looks up the door number stored for this doorbell's serial number and shows that
            // door's name. If no door matches or it has no name, the label keeps its previous
            // text.
            val doorNumber = DataManager.getInt("HikDoorbellAccessControl", doorbell?.serialNumber.toString())
            val door = DoorManager.doors.find { door -> door.number == doorNumber }
            if (door != null && door.name != null) {
                val accessTemplate = getString(R.string.access_label_template)
                val values = HashMap<String, String?>()
                values["name"] = door.name
                val sub = StrSubstitutor(values)
                val doorLabel = sub.replace(accessTemplate)
                val accesLabel = findViewById<TextView>(R.id.access_label)
                accesLabel.text = doorLabel
            }
        } else {
            findViewById<View>(R.id.access_button).visibility = View.GONE
            // With doors unavailable or the system disconnected, the button is hidden and this
            // doorbell's stored door number is reset to 0.
            DataManager.putInt("HikDoorbellAccessControl", doorbell?.serialNumber.toString(), 0)
        }

    }
}
