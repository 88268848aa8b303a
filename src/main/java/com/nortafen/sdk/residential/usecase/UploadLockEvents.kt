/*
 * Declares a callable contract for uploading one lock event, with string keys naming each of its
 * values.
 */
package com.nortafen.sdk.residential.usecase

import java.util.UUID

interface UploadLockEvents {

    /**
     * Battery level defaults to null, so callers may omit it.
     */
    operator fun invoke(
        userId: String,
        lockId: UUID,
        lockVersion: String,
        eventCode: Int,
        timestamp: Long,
        timeZoneOffset: Double,
        batteryLevel: Double? = null
    )

    /**
     * Each key matches one invoke parameter, including the optional battery level.
     */
    companion object {
        const val KEY_USER_ID = "USER_ID"
        const val KEY_LOCK_ID = "LOCK_ID"
        const val KEY_LOCK_VERSION = "LOCK_VERSION"
        const val KEY_EVENT_CODE = "EVENT_CODE"
        const val KEY_TIMESTAMP = "TIMESTAMP"
        const val KEY_TIME_ZONE_OFFSET = "TIME_ZONE_OFFSET"
        const val KEY_BATTERY_LEVEL = "BATTERY_LEVEL"
    }
}
