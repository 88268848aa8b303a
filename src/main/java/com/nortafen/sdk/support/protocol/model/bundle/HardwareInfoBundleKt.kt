/*
 * Copies a HardwareInfo into an Android Bundle under fixed string keys, adding the current time in
 * epoch seconds and the zone offset, and leaving out any optional field that is null.
 */
package com.nortafen.sdk.support.protocol.model.bundle

import android.os.Bundle

import com.nortafen.sdk.support.protocol.model.HardwareInfo

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

fun HardwareInfo.toBundle(): Bundle = Bundle().apply {
    putSerializable("com.nortafen.kevo.LOCK_ID_KEY", lockId)
    putString("com.nortafen.kevo.LOCK_VERSION_KEY", deviceVersion)
    putInt("com.nortafen.kevo.LOCK_EVENT_KEY", lockState.rawValue)
    // Whole seconds, because integer division drops the milliseconds.
    putLong("com.nortafen.kevo.LOCK_EVENT_TIME_KEY", System.currentTimeMillis() / 1000)
    sequenceNumber?.also {
        putInt("sequenceNumber", it.toInt())
    }
    putInt("com.nortafen.kevo.LOCK_BATTERY_KEY", batteryLevel)

    doorPosition?.also {
        putParcelable("doorPosition", it)
    }

    // Zone offset such as "+01:00" is stored as the number 1.00
    val sdf = SimpleDateFormat("ZZZZZ")
    val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
    // The formatter uses its own default time zone, so the offset is the device's, for example
    // "-05:30" becomes "-05.30" and is stored as -5.3.
    val formattedString = sdf.format(cal.time).replace(':', '.')
    putDouble("com.nortafen.kevo.LOCK_EVENT_TIMEZONE_OFFEST", formattedString.toDouble())
}
