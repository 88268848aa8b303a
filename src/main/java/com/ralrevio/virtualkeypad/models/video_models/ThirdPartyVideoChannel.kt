/*
 * Models a third-party video channel: it is filled from a JSON record and can be written back to
 * JSON. The channel's device is looked up through deviceId in SharedVideoManager, and that
 * device's camera type drives every branch. The camera type decides whether high resolution is
 * offered, which protocol supplies the stream URL, and which controller plays it. Playback and
 * refresh both ask SharedVideoManager to start the stream before anything else happens.
 */
package com.ralrevio.virtualkeypad.models.video_models

import android.graphics.Bitmap
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraControllerInterface
import com.ralrevio.virtualkeypad.controllers.video_controllers.DigitalWatchdogSpectrumController
import com.ralrevio.virtualkeypad.controllers.video_controllers.EagleEyeBridgeController
import com.ralrevio.virtualkeypad.controllers.video_controllers.HikvisionNVRController
import com.ralrevio.virtualkeypad.controllers.video_controllers.OpenEyeDvrController
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class ThirdPartyVideoChannel() : PlayableVideoStream()
{
    // JSON
    var ceilingMount: Boolean = false
    /**
     * Set from "video_device_id" during extract; it is the key the device getter uses, so each
     * camera-type decision depends on it.
     */
    var deviceId: Int = 0
    var channelUuid: String? = null
    /**
     * Holds the server value uppercased by extract, and jsonify writes it back in that uppercased
     * form.
     */
    var eventsEnabled: String = "none"
    override var id: Int = 0
    var moveable: Boolean = false
    override var name: String = ""
    var number: Int = 0
    var recordOnAlarm: Boolean = false
    /**
     * Read from the same "video_device_id" key as deviceId. In jsonify, when it is non-null, its
     * put replaces the value deviceId wrote under that key.
     */
    var videoDeviceId: Int? = 0
    /**
     * Keeps the order of the JSON "protocols" array. An entry is null when its protocol type is
     * not recognised, so code that reads this array has to allow for nulls.
     */
    var protocols: Array<ThirdPartyVideoProtocol?> = arrayOfNulls<ThirdPartyVideoProtocol>(0)
    var settings: Settings? = null

    /**
     * EAGLE_EYE_BRIDGE is left out here, and streamUrl ignores showHighRes for that type.
     */
    override val supportsHighRes: Boolean
        get()
        {
            return (device?.cameraType) == ThirdPartyVideoDevice.CameraType.HIKVISION_NVR ||
                   (device?.cameraType) == ThirdPartyVideoDevice.CameraType.OPENEYE_DVR ||
                   (device?.cameraType) == ThirdPartyVideoDevice.CameraType.DIGITAL_WATCHDOG_SERVER ||
                   (device?.cameraType) == ThirdPartyVideoDevice.CameraType.HANWHA_SERVER
        }

    /**
     * For example, a HIKVISION_NVR channel with showHighRes false returns the first RTSP
     * protocol's subStreamUrl, or null if there is none. A null device falls through to the else
     * branch and throws.
     */
    override val streamUrl: String?
        get()
        {
            return when(device?.cameraType)
            {
                ThirdPartyVideoDevice.CameraType.HIKVISION_NVR ->
                {
                    if(showHighRes)
                        (getFirstRtspProtocol())?.streamUrl
                    else
                        (getFirstRtspProtocol())?.subStreamUrl
                }
                ThirdPartyVideoDevice.CameraType.OPENEYE_DVR ->
                {
                    if(showHighRes)
                        (getFirstMp4Protocol())?.streamUrl
                    else
                        (getFirstMp4Protocol())?.subStreamUrl
                }
                ThirdPartyVideoDevice.CameraType.DIGITAL_WATCHDOG_SERVER,
                ThirdPartyVideoDevice.CameraType.HANWHA_SERVER ->
                {
                    if(showHighRes)
                        (getFirstStreamProtocol())?.streamUrl
                    else
                        (getFirstStreamProtocol())?.subStreamUrl
                }
                ThirdPartyVideoDevice.CameraType.EAGLE_EYE_BRIDGE ->
                {
                    (getFirstFlvProtocol())?.streamUrl
                }
                else -> throw LocalError(R.string.unsupported_camera)
            }
        }

    /*
     *  PROPERTIES
     */
    // Always resolved from the shared device list by deviceId; the assigned value is not read back.
    var device: ThirdPartyVideoDevice? = null
        get() = SharedVideoManager.devices[deviceId]

    /**
     * Parses the whole record at once, so any required key that is missing makes construction
     * fail.
     */
    constructor(o: JSONObject) : this()
    {
        extract(o)
    }

    /**
     * Every getFirst method scans the array in order and returns the first entry of the wanted
     * class. Null entries never match the `is` check.
     */
    private fun getFirstSipProtocol(): ThirdPartyVideoSipProtocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoSipProtocol)
                return it
        }

        return null
    }

    fun getFirstStreamProtocol(): ThirdPartyVideoStreamProtocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoStreamProtocol)
                return it
        }

        return null
    }

    fun getFirstRtspProtocol(): ThirdPartyVideoRtspProtocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoRtspProtocol)
                return it
        }

        return null
    }

    fun getFirstMp4Protocol(): ThirdPartyVideoMp4Protocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoMp4Protocol)
                return it
        }

        return null
    }

    fun getFirstFlvProtocol(): ThirdPartyVideoFlvProtocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoFlvProtocol)
                return it
        }

        return null
    }

    fun getFirstHlsProtocol(): ThirdPartyVideoHlsProtocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoHlsProtocol)
                return it
        }

        return null
    }

    fun getFirstMediaProtocol(): ThirdPartyVideoMediaProtocol?
    {
        protocols.forEach {
            if(it is ThirdPartyVideoMediaProtocol)
                return it
        }

        return null
    }

    /**
     * Fetching the snapshot is left entirely to SharedVideoManager.
     */
    override suspend fun getSnapshot(): Bitmap?
    {
        return SharedVideoManager.getSnapshot(this)
    }

    /**
     * The stream is started before streamUrl is read, so the controller gets the URL only after
     * the manager has handled this channel. HANWHA_SERVER shares the Digital Watchdog controller,
     * which matches the branch that streamUrl uses for it.
     */
    override suspend fun play(panelId: Int, context: ApplicationActivity, parent: ViewGroup): CameraControllerInterface
    {
        // Ask someone to start the stream for us.
        SharedVideoManager.startStream(this)

        // PLAY THE STREAM
        return when(device?.cameraType)
        {
            ThirdPartyVideoDevice.CameraType.HIKVISION_NVR -> HikvisionNVRController(parent, this).play(streamUrl)
            ThirdPartyVideoDevice.CameraType.OPENEYE_DVR -> OpenEyeDvrController(parent, this).play(streamUrl)
            ThirdPartyVideoDevice.CameraType.DIGITAL_WATCHDOG_SERVER, ThirdPartyVideoDevice.CameraType.HANWHA_SERVER -> DigitalWatchdogSpectrumController(context, parent, this).play(streamUrl)
            ThirdPartyVideoDevice.CameraType.EAGLE_EYE_BRIDGE -> EagleEyeBridgeController(context, parent, this).play(streamUrl)
            else -> throw LocalError(R.string.unsupported_camera)
        }
    }

    /**
     * True for exactly the camera types that play and streamUrl handle, so when this returns true
     * those two do not reach their LocalError branch. A null device gives false.
     */
    override val isSupported: Boolean
        get()
    {
        return device?.cameraType == ThirdPartyVideoDevice.CameraType.HIKVISION_NVR ||
               device?.cameraType == ThirdPartyVideoDevice.CameraType.OPENEYE_DVR ||
               device?.cameraType == ThirdPartyVideoDevice.CameraType.EAGLE_EYE_BRIDGE ||
               device?.cameraType == ThirdPartyVideoDevice.CameraType.DIGITAL_WATCHDOG_SERVER ||
               device?.cameraType == ThirdPartyVideoDevice.CameraType.HANWHA_SERVER
    }

    /**
     * The channel is fetched again before the stream is restarted. This order means startStream
     * acts on the newly fetched channel state.
     */
    override suspend fun refresh()
    {
        SharedVideoManager.getVideoChannel(this)
        SharedVideoManager.startStream(this)
    }

    /**
     * getInt, getBoolean, getString and getJSONArray throw JSONException when a key is missing or
     * has the wrong type. optString is used for "channel_uuid", so that key may be absent.
     */
    override fun extract(`object`: JSONObject)
    {
        super.extract(`object`)

        // CHANNEL
        deviceId = `object`.getInt("video_device_id")
        channelUuid = `object`.optString("channel_uuid")
        ceilingMount = `object`.getBoolean("ceiling_mount")
        eventsEnabled = `object`.getString("events_enabled").toUpperCase()
        id = `object`.getInt("id")
        moveable = `object`.getBoolean("moveable")
        name = `object`.getString("name")
        number = `object`.getInt("number")
        recordOnAlarm = `object`.getBoolean("record_on_alarm")
        videoDeviceId = `object`.getInt("video_device_id")
        // Settings is always created, even when "settings" is missing; in that case its capture
        // mode stays UNKNOWN.
        settings = Settings(`object`.optJSONObject("settings"))

        // PROTOCOLS
        val array = `object`.getJSONArray("protocols")
        // Sized to match the JSON array, so protocolArray[index] lines up with array[index].
        // Unrecognised types keep their slot as null instead of shifting later entries.
        val protocolArray = arrayOfNulls<ThirdPartyVideoProtocol>(array.length())

        for(index in 0 until array.length())
        {
            val protocolObject = array.getJSONObject(index)
            val protocolType = ThirdPartyVideoProtocol.getProtocol(protocolObject)

            when(protocolType)
            {
                ThirdPartyVideoProtocol.Protocol.SIP ->
                {
                    protocolArray[index] = ThirdPartyVideoSipProtocol(protocolObject)
                }
                ThirdPartyVideoProtocol.Protocol.RTSP ->
                {
                    protocolArray[index] = ThirdPartyVideoRtspProtocol(protocolObject)
                }
                ThirdPartyVideoProtocol.Protocol.MP4 ->
                {
                    protocolArray[index] = ThirdPartyVideoMp4Protocol(protocolObject)
                }
                ThirdPartyVideoProtocol.Protocol.FLV ->
                {
                    protocolArray[index] = ThirdPartyVideoFlvProtocol(protocolObject)
                }
                ThirdPartyVideoProtocol.Protocol.HLS ->
                {
                    protocolArray[index] = ThirdPartyVideoHlsProtocol(protocolObject)
                }
                ThirdPartyVideoProtocol.Protocol.MEDIA ->
                {
                    protocolArray[index] = ThirdPartyVideoMediaProtocol(protocolObject)
                }
                else ->
                {
                    protocolArray[index] = null
                }
            }
        }
        // Assigned only once the loop finishes, so if a protocol fails to parse, the previous
        // protocols stay in place.
        protocols = protocolArray
    }

    /**
     * Builds on the parent's JSON and then adds the channel fields, using the same key names that
     * extract reads.
     */
    override fun jsonify(): JSONObject
    {
        val `object` = super.jsonify()

        `object`.put("video_device_id", deviceId)
        `object`.put("ceiling_mount", ceilingMount)

        // An empty or null UUID is left out instead of being written as an empty field.
        if(channelUuid != null && channelUuid!!.isNotEmpty())
            `object`.put("channel_uuid", channelUuid)

        `object`.put("events_enabled", eventsEnabled)
        `object`.put("id", id)
        `object`.put("moveable", moveable)
        `object`.put("name", name)
        `object`.put("number", number)
        `object`.put("record_on_alarm", recordOnAlarm)
        if(videoDeviceId != null)
            `object`.put("video_device_id", videoDeviceId!!)
        // With org.json, putting a null value removes the key, so a null settings means no
        // "settings" entry in the output.
        `object`.put("settings", settings?.jsonify())

        return `object`
    }

    /**
     * Wraps the optional "settings" object; its only field is the capture mode.
     */
    class Settings : Model
    {
        var videoCaptureMode: CaptureMode = CaptureMode.UNKNOWN

        // A null JSON skips extract and leaves the mode at UNKNOWN.
        constructor(json: JSONObject?)
        {
            json?.also {
                extract(json)
            }
        }

        override fun extract(o: JSONObject)
        {
            super.extract(o)

            // The lookup is by uppercased name, so "event" becomes EVENT. A missing key gives an
            // empty name, and valueOf throws for that and for any name that is not listed; the
            // catch turns both cases into UNKNOWN.
            videoCaptureMode = try {
                CaptureMode.valueOf(o.optString("video_capture_mode", "").toUpperCase())
            }
            catch(e: Exception) { CaptureMode.UNKNOWN }
        }

        override fun jsonify(): JSONObject
        {
            val `object` = JSONObject()

            // Written in lowercase, the reverse of extract, so an UNKNOWN mode is sent as
            // "unknown".
            `object`.put("video_capture_mode", videoCaptureMode.toString().toLowerCase())

            return `object`
        }

        // UNKNOWN is the fallback that parsing uses for any value it cannot recognise.
        enum class CaptureMode
        {
            EVENT, ALWAYS, UNKNOWN
        }
    }
}
