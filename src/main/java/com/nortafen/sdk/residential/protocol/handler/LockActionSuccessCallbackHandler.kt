/*
 * Handles a successful lock action result: it vibrates briefly, updates the stored lock's version
 * and status through LockManager, then broadcasts the hardware info locally under LOCK_EVENT. The
 * status update happens before the broadcast.
 */
package com.nortafen.sdk.residential.protocol.handler

import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.residential.persistence.impl.LockStatus
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockActionSuccessCallback
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import com.nortafen.sdk.support.protocol.model.bundle.toBundle
import dagger.Lazy
import java.util.Date
import javax.inject.Inject

/**
 * This class is responsible for taking the hardwareinfo, persisting state,
 * and broadcasting the state to the rest of the app.
 */
class LockActionSuccessCallbackHandler @Inject constructor(private val vibrator: Vibrator?,
                                                           private val lazyLockManager: Lazy<LockManager>,
                                                           private val localBroadcastManager: LocalBroadcastManager) : LockActionSuccessCallback {

    /**
     * Vibrates for 300 ms at default amplitude; a null vibrator does nothing and any exception is
     * only logged, so a vibration failure never blocks the state update and broadcast.
     */
    private fun vibrateBriefly() {
        try {
            vibrator?.let {
                it.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
            Unilog.w(e)
        }

    }

    override fun onResult(result: HardwareInfo?) {
        if (result == null) return
        vibrateBriefly()
        val manager = lazyLockManager.get()
        // getLock may return null for an unknown lockId; then the version and status writes are
        // skipped but the broadcast is still sent.
        val lock = manager.getLock(result.lockId)

        lock?.setVersion(result.deviceVersion)

        // The timestamp is stored as Date.toString(), a local-time text form, not epoch
        // milliseconds.
        lock?.status = LockStatus(result.lockState, Date(System.currentTimeMillis()).toString())
        val lockEventIntent = Intent(LOCK_EVENT).putExtras(result.toBundle()).putExtra(HARDWARE_INFO_KEY, result)
        localBroadcastManager.sendBroadcast(lockEventIntent)
    }

    companion object {
        const val LOCK_EVENT = "com.nortafen.kevo.LOCK_EVENT"
        const val HARDWARE_INFO_KEY = "hardwareInfo"
    }
}
