/*
 * Lists a doorbell's recordings between two calendars through the EZ SDK and pairs each with an
 * event. Files are kept when they last 1 to 3599 whole seconds, and their times are re-read in the
 * doorbell's time zone. A record takes the earliest event strictly inside its span, or else the
 * image-bearing event nearest its midpoint, which also lends its image.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEvent
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEzDeviceRecord
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZCameraInfo

import java.util.Calendar

import kotlin.math.abs

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

internal suspend fun fetchRecordsCall(
    doorbell: HikDoorbell,
    startC: Calendar,
    endC: Calendar,
    events: List<HikEvent>
): List<HikEzDeviceRecord> {
    val deviceInfo =
        EZGlobalSDK.getInstance().getDeviceInfo(doorbell.serialNumber.toString())
    // Without device info or cameras, a default EZCameraInfo supplies the camera number.
    val cameraInfo = deviceInfo?.cameraInfoList?.firstOrNull() ?: EZCameraInfo()
    val ezDeviceRecordFiles = EZGlobalSDK.getInstance().searchRecordFileFromDevice(
        doorbell.serialNumber.toString(),
        cameraInfo.cameraNo,
        startC,
        endC
    )
    val record = ezDeviceRecordFiles?.filter {
        val interval = (it.stopTime.timeInMillis - it.startTime.timeInMillis) / 1000
        // Division truncates, so a 0.8 s file gives 0 and a 3600.4 s file gives 3600, and both are
        // dropped.
        interval in 1..3599
    }.orEmpty().map {
        // The date digits are re-parsed with the doorbell's zone appended, so they are read as
        // that zone's wall-clock time.
        val formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss ZZZ")
        val start = DateTime.parse(
            "${DateTime(it.startTime).toString("YYYY-MM-dd HH:mm:ss")} ${doorbell.timeZone}",
            formatter
        ).withZone(doorbell.timeZone)
        val end = DateTime.parse(
            "${DateTime(it.stopTime).toString("YYYY-MM-dd HH:mm:ss")} ${doorbell.timeZone}",
            formatter
        ).withZone(doorbell.timeZone)
        HikEzDeviceRecord().apply {
            this.record = it
            startTime = start
            endTime = end
        }
    }

    // Attach the earliest event that falls within each recording's time span
    record.forEach { rec ->
        rec.event = events.filter {
            // A null start or end becomes a bound no event can pass, so such records get no event
            // here.
            it.unixMilliSeconds > (rec.startTime?.millis ?: Long.MAX_VALUE) && it.unixMilliSeconds < (rec.endTime?.millis
                ?: Long.MIN_VALUE)
        }.sortedBy { it.unixMilliSeconds }.firstOrNull()
    }

    // Match Image Events from EventList
    val imageEvents = events.filter { it.imageFile?.small != null }
    record.forEach { rec ->
        var recordEvent: HikEvent? = null
        val recordEventDiff: Long = Long.MAX_VALUE

        // Null bounds count as 0, so a span of 1000 to 3000 ms gives 2000.
        val middleTime =
            ((rec.startTime?.millis ?: 0) + (rec.endTime?.millis ?: 0)) / 2
        var delta = recordEventDiff
        for (imageEvent in imageEvents) {
            // The strict comparison keeps the first image event in list order when distances tie.
            if (delta > abs(imageEvent.unixMilliSeconds - middleTime)) {
                delta = abs(imageEvent.unixMilliSeconds - middleTime)
                recordEvent = imageEvent
            }
        }

        rec.event = rec.event ?: recordEvent
        // An event without an image of its own takes the nearest image event's image.
        if (rec.event?.imageFile?.small == null) rec.event?.imageFile = recordEvent?.imageFile
    }

    return record
}
