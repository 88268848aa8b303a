/*
 * Builds a video device from a JSON object and writes its editable fields back to JSON. extract
 * reads the plain fields and maps the manufacturer and device_type strings onto enums. It then
 * joins manufacturer, device type and generation into a CameraType name. Last, it parses each
 * channel and marks it with this device and with motion-detection, flip and room flags taken from
 * those enums. supportsCameraAction and isSupported answer from cameraType, so they give
 * meaningful results only after extract has run.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.models.Model
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class VideoDevice: Model() {
    var id = 0
    var name = ""
    var channels: Array<VideoChannel> = arrayOf()
    /**
     * Defaults to 1 when the JSON has no generation, and is read only to build cameraType.
     */
    private var generation = 1
    private var manufacturer = Manufacturer.UNKNOWN
    var deviceType = DeviceType.UNKNOWN
    var cameraType = CameraType.UNKNOWN
    var timeZone = ""
    var daylightSaving = false
    var macAddress = ""
    var serialNumber = ""
    var dateTimeZone: DateTimeZone = DateTimeZone.getDefault()
    var allowEdit = true

    fun supportsCameraAction(): Boolean {
        val supported = arrayOf(
                CameraType.HIKVISION_DVR_1,
                CameraType.HIKVISION_CAMERA_1,
                CameraType.SERCOMM_CAMERA_1,
                CameraType.DIGITAL_WATCHDOG_CAMERA_1
        )
        return supported.contains(cameraType)
    }

    fun isSupported(): Boolean {
        // Any manufacturer, device type and generation mix with no matching CameraType constant
        // counts as unsupported.
        return (cameraType != CameraType.UNKNOWN)
    }

    override fun extract(obj: JSONObject) {
        super.extract(obj)
        id = obj.getInt("id")
        name = obj.getString("name")
        timeZone = obj.getString("time_zone")
        daylightSaving = obj.getBoolean("daylight_saving")
        macAddress = obj.getString("mac_address")
        serialNumber = obj.getString("serial_number")
        allowEdit = obj.optBoolean("allow_customer_edit", true)

        try {
            // Spaces become underscores and the case is folded, so "Digital Watchdog" maps to
            // DIGITAL_WATCHDOG. A name with no matching constant falls back to UNKNOWN instead of
            // throwing.
            manufacturer = Manufacturer.valueOf(obj.getString("manufacturer").replace(" ", "_").toUpperCase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            manufacturer = Manufacturer.UNKNOWN
        }

        generation = obj.optInt("generation", 1)

        try {
            deviceType = DeviceType.valueOf(obj.getString("device_type").toUpperCase())
        } catch (e: IllegalArgumentException) {
            deviceType = DeviceType.UNKNOWN
        }

        // Camera type is named "<MANUFACTURER>_<DEVICE_TYPE>_<GENERATION>"
        try {
            // For example, HIKVISION, NVR and generation 2 give "HIKVISION NVR 2", which becomes
            // HIKVISION_NVR_2. No constant starts with UNKNOWN, so any unknown part ends as
            // CameraType.UNKNOWN.
            cameraType = CameraType.valueOf("$manufacturer $deviceType $generation".replace("\\s+".toRegex(), "_").toUpperCase())
        } catch (e: Exception) {
            cameraType = CameraType.UNKNOWN
        }

        // The channels array must be present, and each entry becomes a VideoChannel in array
        // order.
        channels = (0 until obj.getJSONArray("channels").length()).map {
            VideoChannel(obj.getJSONArray("channels").getJSONObject(it))
        }.toTypedArray()

        // The flags depend on manufacturer, deviceType and cameraType, so they are set only after
        // all three are parsed. Flip is also allowed on the second-generation Hikvision NVR.
        channels.forEach {
            it.device = this
            it.supportsMotionDetection = (deviceType == DeviceType.CAMERA) && (manufacturer == Manufacturer.HIKVISION || manufacturer == Manufacturer.DIGITAL_WATCHDOG)
            it.supportsFlip = (deviceType == DeviceType.CAMERA) || (cameraType == CameraType.HIKVISION_NVR_2)
            it.supportsRooms = (deviceType == DeviceType.CAMERA) && (manufacturer != Manufacturer.DIGITAL_WATCHDOG)
        }
    }

    /**
     * Only the name, MAC address, time zone, daylight saving and channels (under
     * channels_attributes) are added here. The serial number and the derived types are not
     * written.
     */
    override fun jsonify(): JSONObject {
        return super.jsonify().apply {
            put("mac_address", macAddress)
            put("name", name)
            put("time_zone", timeZone)
            put("daylight_saving", daylightSaving)
            put("channels_attributes", JSONArray().apply {
                channels.forEach {
                    put(it.jsonify())
                }
            })
        }
    }

    enum class DeviceType {
        NVR,
        CAMERA,
        DVR,
        UNKNOWN,
        DOORBELL,
    }

    enum class Manufacturer {
        SERCOMM,
        HIKVISION,
        DIGITAL_WATCHDOG,
        UNKNOWN,
    }

    /**
     * Constant names must match the joined manufacturer, device type and generation string that
     * extract builds.
     */
    enum class CameraType() {
        HIKVISION_NVR_2,
        HIKVISION_NVR_1,
        HIKVISION_DVR_1,
        HIKVISION_CAMERA_1,
        SERCOMM_CAMERA_1,
        DIGITAL_WATCHDOG_CAMERA_1,
        DOORBELL,
        UNKNOWN,
    }
}
