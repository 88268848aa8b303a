/*
 * Parses one doorbell event from JSON into a millisecond timestamp, a message type, a serial
 * number and an ImageFile.
 */
package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.models.Model

import org.joda.time.DateTimeConstants
import org.json.JSONObject

class HikEvent : Model()
{
    var imageFile: ImageFile? = null
    var serialNumber: Int = 0
    var unixMilliSeconds: Long = 0
    var messageType: MessageType = MessageType.UNKNOWN

    override fun extract(o: JSONObject)
    {
        // event_unix_time is in seconds and is scaled to milliseconds, so 90 becomes 90000.
        unixMilliSeconds = parseLong(o, "event_unix_time")*DateTimeConstants.MILLIS_PER_SECOND
        // The string is uppercased before the enum lookup, so "buttonPress" maps to BUTTONPRESS.
        // Any other value, or a missing key, gives UNKNOWN instead of throwing.
        messageType = try
        {
            MessageType.valueOf(o.getString("message_type").uppercase())
        }
        catch (e: Exception)
        {
            MessageType.UNKNOWN
        }
        serialNumber = parseInt(o, "serial_number") ?: 0
        imageFile = ImageFile(o.getJSONObject("image_file"))
    }

    /**
     * Each type carries a string resource id for its label and a priority of 1, 2 or 99.
     */
    enum class MessageType(val resource: Int, val priority: Int)
    {
        BUTTONPRESS(R.string.ring, 1),
        MOTIONACTIVE(R.string.motion, 2),
        UNKNOWN(R.string.unknown, 99);
    }

}
