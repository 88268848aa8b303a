/*
 * Turns a HardwareInfo event into an UploadLockEvents call: it reads lock ID, version, event code,
 * time, timezone offset and battery from the result's bundle, adds the signed-in user's ID, and
 * uploads. Without a user nothing is uploaded.
 */
package com.nortafen.sdk.residential.protocol.handler

import com.nortafen.sdk.residential.legacy.AccountManager
import com.nortafen.sdk.residential.usecase.UploadLockEvents
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.PostLegacyEventCallback
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import com.nortafen.sdk.support.protocol.model.bundle.toBundle
import java.util.UUID
import javax.inject.Inject

/**
 * takes events from a hardware device, transforms them into a legacy api lock event, and uploads them.
 */
class PostLegacyEventCallbackHandler @Inject constructor(
        private val uploadLockEvents: UploadLockEvents,
        private val accountManager: AccountManager)
    : PostLegacyEventCallback {

    /**
     * -1 means no battery reading and maps to null; other values are divided by 100, so 85 becomes
     * 0.85.
     */
    private fun toBatteryPercent(batteryInt: Int) = if (batteryInt == -1) {
        null
    } else {

        batteryInt.toDouble() / 100
    }

    override fun onResult(result: HardwareInfo?) {
        val bundle = result?.toBundle() ?: return

        // The bundle must hold a UUID under this key, otherwise the cast throws.
        val lockId = bundle.getSerializable("com.nortafen.kevo.LOCK_ID_KEY") as UUID
        val version = bundle.getString("com.nortafen.kevo.LOCK_VERSION_KEY") ?: ""
        // Missing keys read as 0 for the event code and time and 0.0 for the offset.
        val event = bundle.getInt("com.nortafen.kevo.LOCK_EVENT_KEY")
        val time = bundle.getLong("com.nortafen.kevo.LOCK_EVENT_TIME_KEY")
        val timezoneOffset = bundle.getDouble("com.nortafen.kevo.LOCK_EVENT_TIMEZONE_OFFEST")
        val battery = bundle.getInt("com.nortafen.kevo.LOCK_BATTERY_KEY", -1).let { toBatteryPercent(it) }
        val userId = accountManager.account?.userId


        // A blank version is only logged; the upload still proceeds with the empty string.
        if (version.isBlank()) Unilog.w("Unknown lock version for lock $lockId")
        if (userId == null) Unilog.e("Got a PostLegacyEventCallback callback, but no user was found")
        else {
            uploadLockEvents.invoke(
                    userId = userId,
                    lockId = lockId,
                    lockVersion = version,
                    eventCode = event,
                    timestamp = time,
                    timeZoneOffset = timezoneOffset,
                    batteryLevel = battery)
        }

    }
}
