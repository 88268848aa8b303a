package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import com.videogo.openapi.bean.EZDeviceRecordFile

import org.joda.time.DateTime

/**
 * A recording found on the doorbell, with its times in the doorbell's zone and the event matched
 * to it.
 */
class HikEzDeviceRecord {
    var record: EZDeviceRecordFile? = null
    var startTime: DateTime? = null
    var endTime: DateTime? = null
    var event: HikEvent? = null
}
