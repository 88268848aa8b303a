/*
 * Holds one doorbell's record, read from and written back to JSON, and answers feature questions
 * from its model string. extract fills the fields from a JSONObject and jsonify rebuilds one with
 * the same keys; deviceType is in neither. Every capability check, on the instance and in the
 * companion, looks for the same two substrings in model, so all the answers change together;
 * showQRCodeDuringSetup is the negation of that check.
 */
package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import android.graphics.Point

import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Model
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice

import org.joda.time.DateTimeZone
import org.json.JSONObject

class HikDoorbell : Model()
{
    var id: Int = 0
    var deviceType: ThirdPartyVideoDevice.CameraType = ThirdPartyVideoDevice.CameraType.HIKVISION_DOORBELL
    var controlSystemId: Int = 0
    var name: String = ""
    var model: String = ""
    var serialNumber: String = ""
    var verificationCode: String = ""
    var timeZone: DateTimeZone? = null

    /**
     * getInt and getString throw JSONException on a missing or mistyped key, and fields set before
     * that point stay overwritten. Only the time zone is guarded: an unknown or absent zone id is
     * logged and replaced by DateTimeZone.getDefault(), so timeZone is non-null after an extract
     * that returns normally.
     */
    override fun extract(o: JSONObject)
    {
        id = o.getInt("id")
        controlSystemId = o.getInt("control_system_id")
        name = o.getString("name")
        serialNumber = o.getString("serial_number")
        verificationCode = o.getString("verification_code")
        model = o.getString("model")
        try
        {
            timeZone = DateTimeZone.forID(o.getString("time_zone"))
        }
        catch (e: Exception)
        {
            Logger.log(Logger.Level.ERROR, "Hikdoorbell", e.message, e)
            timeZone = DateTimeZone.getDefault()
        }
    }

    override fun jsonify(): JSONObject
    {
        val json = JSONObject()
        json.put("id", id)
        json.put("control_system_id", controlSystemId)
        json.put("name", name)
        json.put("serial_number", serialNumber)
        json.put("verification_code", verificationCode)
        // When timeZone is null the value put is null, and org.json then removes the key rather
        // than writing it.
        json.put("time_zone", timeZone?.id)
        json.put("model", model)
        return json
    }

    fun isPortrait(): Boolean
    {
        return model.contains("DS-2CV2C21G0-IW") || model.contains("V-4061DB")
    }

    fun lacksSpeakerSetting(): Boolean
    {
        return model.contains("DS-2CV2C21G0-IW") || model.contains("V-4061DB")
    }

    /**
     * The portrait case swaps x and y. A matching model with highRes gives 1080 by 1920, and any
     * other model gives 1920 by 1080. Without highRes the results are 720 by 1280 and 1280 by 720.
     */
    fun getDimensions(highRes: Boolean): Point
    {
        var portrait = model.contains("DS-2CV2C21G0-IW") || model.contains("V-4061DB")
        if (highRes)
        {
            return if (portrait) Point(1080, 1920) else Point(1920, 1080)

        }
        else
        {
            return if (portrait) Point(720, 1280) else Point(1280, 720)
        }
    }

    fun needsAudioStreamEnabled(): Boolean
    {
        return model.contains("DS-2CV2C21G0-IW") || model.contains("V-4061DB")
    }

    fun requiresChimeSelection(): Boolean
    {
        return (this.model.contains("DS-2CV2C21G0-IW")) || (this.model.contains("V-4061DB"))
    }

    companion object
    {
        // The companion checks take a raw model string, so they can be called without a
        // HikDoorbell instance.
        fun hasTroubleGettingOnline(model: String): Boolean
        {
            return model.contains("DS-2CV2C21G0-IW") || model.contains("V-4061DB")
        }

        // every model except these shows the QR code
        fun showQRCodeDuringSetup(model: String): Boolean
        {
            return !model.contains("DS-2CV2C21G0-IW") && !model.contains("V-4061DB")
        }

        fun requiresChimeSelection(model: String): Boolean
        {
            return model.contains("DS-2CV2C21G0-IW") || model.contains("V-4061DB")
        }

    }
}
