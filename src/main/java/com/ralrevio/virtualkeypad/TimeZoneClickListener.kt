/*
 * When tapped, sets the doorbell's time zone to the device's default zone. The local object gets
 * it as a Joda DateTimeZone, and updateDevice receives the zone's ID string.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import java.util.TimeZone
import org.joda.time.DateTimeZone

class TimeZoneClickListener(val activity: HikDoorbellSettingsActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        activity.vibe.vibrate(50)
        activity.doorbell?.timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault())
        activity.saveSetting {
            HikvisionDoorbellManager.updateDevice(
                    systemId = activity.systemId!!,
                    id = activity.doorbell!!.id,
                    timeZone = TimeZone.getDefault().id
            )
        }
    }
}
