/*
 * Models a third-party video device that is read from JSON and written back to JSON. extract reads
 * the scalar fields and maps the manufacturer and device type strings onto enums. It then derives
 * cameraType from that pair and builds one channel object per entry in the "channels" array.
 * jsonify writes the same keys back, including each channel's own JSON. identifier picks a key
 * from deviceId, deviceUuid or toString(), in that order. The time zone is stored as a string and
 * turned into a DateTimeZone each time it is read.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.Model
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class ThirdPartyVideoDevice : Model() {
    var id: Int = 0
    /**
     * Counts as set only when it is greater than zero; a null value is treated as -1 in jsonify
     * and identifier.
     */
    var deviceId: Int? = 0
    var tokenId: Int = 0
    var deviceUuid: String? = null
    var controlSystemId: Int? = null
    var name: String = ""
    var channels = arrayOf<ThirdPartyVideoChannel>()
    /**
     * Only extract sets this; it feeds the cameraType mapping and the lowercased "device_type" in
     * jsonify.
     */
    private var deviceType = DeviceType.UNKNOWN
    var timeZone = ""
    var manufacturer = Manufacturer.UNKNOWN
    /**
     * Not read from JSON; extract derives it from manufacturer and deviceType.
     */
    var cameraType = CameraType.UNKNOWN
    var model = ""

    // Always derived from timeZone, falling back to the default zone when the ID is invalid
    var dateTimeZone: DateTimeZone = DateTimeZone.UTC
        get() {
            return try {
                DateTimeZone.forID(timeZone)
            } catch (e: Exception) {
                DateTimeZone.getDefault()
            }
        }

    /**
     * The JSON string is uppercased with Locale.ROOT and matched against these names, so
     * "hikvision" gives HIKVISION.
     */
    enum class Manufacturer {
        UNKNOWN,
        RING,
        HIKVISION,
        OPENEYE,
        EAGLE_EYE,
        DIGITAL_WATCHDOG,
        HANWHA
    }

    internal enum class DeviceType {
        DVR,
        NVR,
        CAMERA,
        UNKNOWN,
        DOORBELL,
        BRIDGE,
        SERVER
    }

    enum class CameraType {
        HIKVISION_NVR,
        OPENEYE_DVR,
        RING_DOORBELL,
        UNKNOWN,
        HIKVISION_DOORBELL,
        EAGLE_EYE_BRIDGE,
        DIGITAL_WATCHDOG_SERVER,
        HANWHA_SERVER
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        id = `object`.getInt("id")
        deviceId = parseInt(`object`, "device_id")
        deviceUuid = `object`.getString("device_uuid")
        controlSystemId = `object`.getInt("control_system_id")
        name = `object`.getString("name")
        timeZone = `object`.getString("time_zone")
        // Any failure here, including a missing key, falls back to UNKNOWN. Locale.ROOT keeps the
        // uppercasing the same on every device locale.
        try {
            val manufacturerString = `object`.getString("manufacturer")
            manufacturer = Manufacturer.valueOf(manufacturerString.toUpperCase(Locale.ROOT))
        } catch (e: Exception) {
            manufacturer = Manufacturer.UNKNOWN
        }
        model = `object`.getString("model")
        tokenId = `object`.getInt("token_id")
        // Only IllegalArgumentException is caught, so an unrecognised value becomes UNKNOWN but a
        // missing "device_type" key throws JSONException out of extract.
        try {
            val deviceTypeString = `object`.getString("device_type")
            deviceType = DeviceType.valueOf(deviceTypeString.toUpperCase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            deviceType = DeviceType.UNKNOWN
        }

        // For example, HIKVISION with NVR gives HIKVISION_NVR, while HIKVISION with DOORBELL gives
        // UNKNOWN. DIGITAL_WATCHDOG and HANWHA map to their server type whatever the device type
        // is, and RING or UNKNOWN gives UNKNOWN.
        cameraType = when (manufacturer) {
            Manufacturer.HIKVISION -> {
                when (deviceType) {
                    DeviceType.NVR -> CameraType.HIKVISION_NVR
                    else -> CameraType.UNKNOWN
                }
            }
            Manufacturer.OPENEYE -> {
                when (deviceType) {
                    DeviceType.DVR -> CameraType.OPENEYE_DVR
                    else -> CameraType.UNKNOWN
                }
            }
            Manufacturer.EAGLE_EYE -> {
                when (deviceType) {
                    DeviceType.BRIDGE -> CameraType.EAGLE_EYE_BRIDGE
                    else -> CameraType.UNKNOWN
                }
            }
            Manufacturer.DIGITAL_WATCHDOG -> {
                when (deviceType) {
                    else -> CameraType.DIGITAL_WATCHDOG_SERVER
                }
            }
            Manufacturer.HANWHA -> {
                when (deviceType) {
                    else -> CameraType.HANWHA_SERVER
                }
            }
            else -> CameraType.UNKNOWN
        }

        // A missing "channels" key throws JSONException; an empty array leaves channels empty.
        val cameraArray = `object`.getJSONArray("channels")
        channels = Array(cameraArray.length()) { i ->
            ThirdPartyVideoChannel(cameraArray.getJSONObject(i))
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()
        `object`.put("id", id)
        // The key is omitted when deviceId is null, zero or negative.
        if ((deviceId ?: -1) > 0) {
            `object`.put("device_id", deviceId)
        }
        if (deviceUuid != null && deviceUuid!!.isNotEmpty()) {
            `object`.put("device_uuid", deviceUuid)
        }
        // When no control system ID was set, the current system's ID from ControlSystemsManager is
        // written instead.
        `object`.put(
            "control_system_id",
            controlSystemId ?: ControlSystemsManager.currentSystem?.id
        )
        `object`.put("name", name)
        `object`.put("time_zone", timeZone)
        // The manufacturer is put as the enum itself, while device_type is lowercased before
        // writing.
        `object`.put("manufacturer", manufacturer)
        `object`.put("model", model)
        `object`.put("device_type", deviceType.toString().toLowerCase())
        `object`.put("token_id", tokenId)

        val array = JSONArray()
        channels.forEach {
            array.put(it.jsonify())
        }

        `object`.put("channels", array)

        return `object`
    }

    /**
     * For example, deviceId 0 with a non-empty deviceUuid returns the UUID; with neither set, the
     * result falls back to toString().
     */
    val identifier: String
        get() = if ((deviceId ?: -1) > 0) {
            deviceId.toString()
        } else if (deviceUuid != null && deviceUuid!!.isNotEmpty()) {
            deviceUuid!!
        } else {
            toString()
        }
}
