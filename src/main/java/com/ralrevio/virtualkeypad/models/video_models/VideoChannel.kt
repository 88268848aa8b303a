/*
 * Models one camera channel: extract fills it from a server JSON object, streamUrl picks a stream
 * address from the owning device's camera type, and play builds the matching controller to render
 * that stream into a view. jsonify writes the settings back as JSON, adding channel details only
 * on request. Snapshots and refreshes are handed to CameraFirmwareManager and VideoManager. The
 * three private stream URLs are set only in extract, so streamUrl and play return nothing useful
 * until extract has run.
 */
package com.ralrevio.virtualkeypad.models.video_models

import android.graphics.Bitmap
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraControllerInterface
import com.ralrevio.virtualkeypad.controllers.video_controllers.DigitalWatchdogVideoController
import com.ralrevio.virtualkeypad.controllers.video_controllers.HikvisionNVR2Controller
import com.ralrevio.virtualkeypad.controllers.video_controllers.HikvisionRTSPVideoController
import com.ralrevio.virtualkeypad.controllers.video_controllers.MjpegCameraController
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.CameraStatus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VideoChannel : PlayableVideoStream {

    override var id = 0
    var device: VideoDevice? = null
    var ceilingMount = false
    override var name: String = ""
    var number = 0
    /**
     * Starts as off here, but extract falls back to on when events_enabled is missing or
     * unrecognised.
     */
    var eventsEnabled = RecordingMode.off
    override val supportsClips: Boolean
        get() = true
    var recordOnAlarm = false
    var lightUrl: String? = null
    private var mjpegUrl: String? = null
    private var rtspUrl: String? = null
    private var hdStreamingUrl: String? = null
    var movementUrl: String? = null
    /**
     * These three nullable settings are never read by extract and are only written out by jsonify;
     * a null value given to JSONObject.put removes that key rather than storing null.
     */
    var chimeEnabled: Boolean? = null
    var speakerVolume: Double? = null
    var redAlarmLed: Boolean? = null
    var peripheralStatusUrl: String? = null
    var requestVideoSessionUrl: String? = null
    var motionDetectionStrategy: String? = null
    var motionDetectionRegions = mutableListOf<MotionDetectionRegion>()
    var networkStatus: String? = null
    var snapshotUrl: String? = null
    /**
     * Starts at 0 rather than null, and extract always overwrites it because video_device_id is
     * required.
     */
    var videoDeviceId: Int? = 0
    var state: CameraStatus? = null
    var supportsMotionDetection = false
    var supportsFlip = false
    var supportsRooms = false
    var online = false
    /**
     * The two-zero default lasts only until extract runs, which replaces it with an empty array
     * when pan_range is absent.
     */
    var panRange: IntArray = intArrayOf(0, 0)
    var tiltRange: IntArray = intArrayOf(0, 0)
    var adminPassword = ""
    var adminUsername = ""
    var playbackUrl = ""
    var subStreamUrl = ""
    /**
     * extract always leaves this ending in a slash, so an absent proxy_url becomes "/".
     */
    var proxyUrl = ""

    constructor() : super() {}
    constructor(o: JSONObject) : this() {
        extract(o)
    }

    /**
     * True only for the exact text "active"; a null or differently cased status counts as
     * unavailable.
     */
    override val isAvailable: Boolean
        get() = "active" == networkStatus

    override val isSupported: Boolean
        get() = device != null && device!!.isSupported()

    public override fun supportsEdit(): Boolean {
        return device != null && device!!.allowEdit
    }

    override val supportsHighRes: Boolean
        get() = device != null && device!!.cameraType == VideoDevice.CameraType.HIKVISION_NVR_2

    /**
     * Returns null for any other camera type or when device is null. Example: a HIKVISION_CAMERA_1
     * with an rtsp_url but a blank hd_video_stream_url gets mjpegUrl. HIKVISION_NVR_2 chooses
     * between the full-resolution RTSP address and the low-resolution sub-stream through the
     * inherited showHighRes flag.
     */
    override val streamUrl: String? get() {
        var streamUrl: String? = null
        when (device?.cameraType) {
            VideoDevice.CameraType.HIKVISION_NVR_1, VideoDevice.CameraType.SERCOMM_CAMERA_1, VideoDevice.CameraType.HIKVISION_DVR_1 -> streamUrl =
                mjpegUrl
            VideoDevice.CameraType.DIGITAL_WATCHDOG_CAMERA_1 -> streamUrl = hdStreamingUrl
            VideoDevice.CameraType.HIKVISION_CAMERA_1 -> streamUrl =
                if (rtspUrl.isNullOrBlank() || hdStreamingUrl.isNullOrBlank()) mjpegUrl else hdStreamingUrl
            VideoDevice.CameraType.HIKVISION_NVR_2 -> streamUrl =
                if (showHighRes) rtspUrl else subStreamUrl
            else -> {}
        }
        return streamUrl
    }

    /**
     * Each branch builds a controller, starts it on streamUrl, logs the controller class, and
     * returns it.
     */
    override suspend fun play(panelId: Int, context: ApplicationActivity, parent: ViewGroup): CameraControllerInterface {
        val ret: CameraControllerInterface
        when (device?.cameraType) {
            VideoDevice.CameraType.HIKVISION_NVR_2 -> {
                // Unlike the other controllers, this one is built without the activity context.
                ret = HikvisionNVR2Controller(parent, this).play(streamUrl)
                Logger.log(Logger.Level.VERBOSE, "CameraController", ret.javaClass.toString())
                return ret
            }
            VideoDevice.CameraType.DIGITAL_WATCHDOG_CAMERA_1 -> {
                ret = DigitalWatchdogVideoController(context, parent, this).play(streamUrl)
                Logger.log(Logger.Level.VERBOSE, "CameraController", ret.javaClass.toString())
                return ret
            }
            // This must match the URL choice in streamUrl. With either URL blank, the MJPEG
            // controller gets mjpegUrl; otherwise the RTSP controller gets hdStreamingUrl.
            VideoDevice.CameraType.HIKVISION_CAMERA_1 -> {
                ret = if (rtspUrl.isNullOrBlank() || hdStreamingUrl.isNullOrBlank()) {
                    MjpegCameraController(context, parent, this).play(streamUrl)
                } else {
                    HikvisionRTSPVideoController(context, parent, this).play(streamUrl)
                }
                Logger.log(Logger.Level.VERBOSE, "CameraController", ret.javaClass.toString())
                return ret
            }
            else -> {}
        }
        // Any other type, or no device, falls back to the MJPEG controller. streamUrl may
        // hand it null here.
        ret = MjpegCameraController(context, parent, this).play(streamUrl)
        Logger.log(Logger.Level.VERBOSE, "CameraController", ret.javaClass.toString())
        return ret
    }

    override suspend fun getSnapshot(): Bitmap? {
        return CameraFirmwareManager.getJpeg(this)
    }

    override suspend fun refresh() {
        VideoManager.getChannel(this)
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        ceilingMount = `object`.getBoolean("ceiling_mount")
        id = `object`.getInt("id")
        name = `object`.getString("name")
        number = `object`.getInt("number")
        networkStatus = parseString(`object`, "network_status")
        online = parseBool(`object`.opt("online"))
        try {
            // The value must match an enum constant name exactly, such as "armed"; "Armed", null
            // or a missing key throws and is caught, giving on.
            val enabledString = `object`.getString("events_enabled")
            eventsEnabled = RecordingMode.valueOf(enabledString)
        } catch (e: Exception) {
            eventsEnabled = RecordingMode.on
        }
        recordOnAlarm = parseBool(`object`.opt("record_on_alarm"))
        lightUrl = getUrl(`object`, "light_url")
        mjpegUrl = getUrl(`object`, "mjpeg_url")
        movementUrl = getUrl(`object`, "movement_url")
        peripheralStatusUrl = getUrl(`object`, "peripheral_status_url")
        rtspUrl = getUrl(`object`, "rtsp_url")
        hdStreamingUrl = getUrl(`object`, "hd_video_stream_url")
        videoDeviceId = `object`.getInt("video_device_id")
        // snapshot_url is preferred and jpeg_url is the fallback, and both pass through the
        // http-to-https upgrade.
        snapshotUrl = if (`object`.has("snapshot_url")) {
            getUrl(`object`, "snapshot_url")
        } else {
            getUrl(`object`, "jpeg_url")
        }
        panRange = if (`object`.has("pan_range")) {
            val jsonPanRange = `object`.getJSONArray("pan_range")
            // Copies the array element by element; getInt throws if an entry is not numeric, which
            // aborts the whole extract.
            IntArray(jsonPanRange.length()).also { panRange ->
                for (i in 0 until jsonPanRange.length()) {
                    panRange[i] = jsonPanRange.getInt(i)
                }
            }
        } else {
            intArrayOf()
        }
        tiltRange = if (`object`.has("tilt_range")) {
            val jsonTiltRange = `object`.getJSONArray("tilt_range")
            val tiltRange = IntArray(jsonTiltRange.length())
            for (i in 0 until jsonTiltRange.length()) {
                tiltRange[i] = jsonTiltRange.getInt(i)
            }
            tiltRange
        } else {
            intArrayOf()
        }
        // Clearing first keeps a repeated extract, such as after a refresh, from adding the same
        // regions twice.
        motionDetectionRegions.clear()
        if (`object`.has("motion_detection_regions")) {
            val jsonMotionDetectionRegions = `object`.getJSONArray("motion_detection_regions")
            for (i in 0 until jsonMotionDetectionRegions.length()) {
                val jsonRegion = jsonMotionDetectionRegions.getJSONObject(i)
                motionDetectionRegions.add(MotionDetectionRegion(jsonRegion))
            }
        }
        adminPassword = `object`.optString("admin_password", "")
        adminUsername = `object`.optString("admin_username", "")
        playbackUrl = `object`.optString("playback_url", "")
        // The low-resolution NVR address is stored here and used by streamUrl when high resolution
        // is off.
        subStreamUrl = `object`.optString("nvr_low_resolution_url", "")
        proxyUrl = `object`.optString("proxy_url", "")
        if (!proxyUrl.endsWith("/")) {
            proxyUrl = "$proxyUrl/"
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        // The no-argument form leaves out snapshot_url and network_status.
        return jsonify(false)
    }

    @Throws(JSONException::class)
    fun jsonify(doChannelDetails: Boolean): JSONObject {
        val o = super.jsonify()
        o.put("id", id)
        o.put("name", name)
        o.put("number", number)
        o.put("events_enabled", eventsEnabled.toString())
        o.put("record_on_alarm", recordOnAlarm)
        o.put("ceiling_mount", ceilingMount)
        // The key is written only when an id is present.
        videoDeviceId?.let { o.put("video_device_id", videoDeviceId!!) }
        o.put("chime_enabled", chimeEnabled)
        speakerVolume?.let {
            // JSONObject rejects NaN and infinite numbers with a JSONException, so such volumes
            // are skipped instead of failing the whole serialisation.
            if (!it.isInfinite() && !it.isNaN()) {
                o.put("speaker_volume", speakerVolume)
            }
        }
        o.put("red_alarm_led", redAlarmLed)
        o.put("motion_detection_strategy", motionDetectionStrategy)
        val jsonMotionDetectionRegions = JSONArray()
        for (mdr in motionDetectionRegions) {
            // Only regions that already have a server id, or are marked ADDED, are sent; others
            // are dropped from the output. The key written differs from the
            // motion_detection_regions key that extract reads.
            if (mdr.id != null || MotionDetectionRegion.State.ADDED == mdr.state) {
                jsonMotionDetectionRegions.put(mdr.jsonify())
            }
        }
        o.put("motion_detection_regions_attributes", jsonMotionDetectionRegions)
        if (doChannelDetails) {
            o.put("snapshot_url", snapshotUrl)
            o.put("network_status", networkStatus)
        }
        return o
    }

    // Reads a URL from the JSON and upgrades a leading http:// to https://
    @Throws(JSONException::class)
    private fun getUrl(`object`: JSONObject, key: String): String? {
        var url = parseString(`object`, key)
        if (url != null) {
            url = url.replaceFirst("^http://".toRegex(), "https://")
        }
        return url
    }

    /**
     * Constant names are lowercase so valueOf and toString match the events_enabled text used in
     * JSON; each constant holds a string resource id for its display label.
     */
    enum class RecordingMode(var string: Int) {
        on(R.string.always),
        off(R.string.never),
        armed(R.string.when_armed),
        scheduled(R.string.scheduled);

    }
}
