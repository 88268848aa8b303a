/*
 * Turns lock firmware-upgrade events into calls on an UpgradeListener. registerUpgradeListener
 * listens for image-download and disconnect broadcasts and adds four protocol callbacks for begin,
 * progress, verified and failed. When the image is verified, it sends a lock status query and
 * compares the reported version with the target. The failed callback, both outcomes of that query,
 * and the returned function all call cleanUp. cleanUp stops scanning, unregisters the receiver and
 * callbacks, resets the pending command, and broadcasts a clear-data intent.
 */
package com.nortafen.sdk.residential

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.nortafen.sdk.residential.network.legacy.request.LockGetFirmwareRequest
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.BaseCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeBeginCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeFailedCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeImageVerifiedCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeProgressCallback
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeFailedResult
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeImageVerifiedResult
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeProgressResult
import io.reactivex.disposables.Disposable
import java.util.UUID
import java.util.concurrent.TimeoutException

/**
 * cleanUp reads this property each time it runs. Reassigning it before cleanup sends the
 * unregister call to the new context's LocalBroadcastManager.
 */
class UpgradeStateProvider(var context: Context) {

    /**
     * The receiver is registered with LocalBroadcastManager, so it only hears broadcasts from
     * inside this process. The returned instance must be passed to cleanUp to unregister it.
     */
    private fun registerBroadcastReceiver(listener: UpgradeListener): BroadcastReceiver {
        val filter = IntentFilter().apply {
            addAction(LockGetFirmwareRequest.SUCCESS_BROADCAST)
            addAction(LockGetFirmwareRequest.FAILURE_BROADCAST)
            addAction("com.nortafen.kevo.DISCONNECT_BROADCAST")
        }
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A download success maps to onUpgradeImageDownloaded(true) and a failure to
                // false. A disconnect maps to onLockDisconnection and does not trigger cleanup.
                when (intent.action) {
                    LockGetFirmwareRequest.SUCCESS_BROADCAST -> listener.onUpgradeImageDownloaded(true)
                    LockGetFirmwareRequest.FAILURE_BROADCAST -> listener.onUpgradeImageDownloaded(false)
                    "com.nortafen.kevo.DISCONNECT_BROADCAST" -> listener.onLockDisconnection()
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter)
        return broadcastReceiver
    }

    /**
     * The steps run in this order: stop scanning, unregister the receiver, remove every callback
     * in the list, reset the pending command, then broadcast the clear-data intent.
     */
    internal fun cleanUp(callbacks: List<BaseCallback<*>>, receiver: BroadcastReceiver) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        RUniKey.stopScanning()
        localBroadcastManager.unregisterReceiver(receiver)
        callbacks.forEach { RUniKey.callbackManager.removeCallback(it) }
        RUniKey.setPendingCommandAsDefaultCommand()
        localBroadcastManager.sendBroadcast(Intent("com.nortafen.kevo.CLEAR_UPGRADE_DATA_BROADCAST"))
    }

    /**
     * Returns a function that tears the registration down. Callers invoke it to stop listening
     * before the upgrade reaches a final result.
     */
    fun registerUpgradeListener(lockId: UUID, targetUpgradeVersion: String, upgradeListener: UpgradeListener): () -> Unit {
        val receiver = registerBroadcastReceiver(upgradeListener)
        val callbacks = mutableListOf<BaseCallback<*>>()
        // Stays null until the verified callback starts the status query. Because it is a captured
        // var, the returned function sees that later assignment.
        var disposable: Disposable? = null

        val beginCallback = object : LockUpgradeBeginCallback {
            override fun onResult(unikeyId: UUID) = upgradeListener.onLockUpgradeBegan()
        }
        val progressCallback = object : LockUpgradeProgressCallback {
            override fun onResult(result: LockUpgradeProgressResult) = upgradeListener.onLockUpgradeProgress(result.progress)
        }
        val successCallback = object : LockUpgradeImageVerifiedCallback {
            override fun onResult(result: LockUpgradeImageVerifiedResult) {
                upgradeListener.onLockUpgradeSuccess()
                RUniKey.stopScanning()
                // After verification the pending command becomes a lock status query for lockId.
                // The reported version then decides between completion and failure.
                disposable = RUniKey.setPendingCommandAsLockStatusQuery(lockId).subscribe(
                    { hardwareInfo ->
                        if (hardwareInfo.deviceVersion == targetUpgradeVersion) {
                            Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Device version matches targeted upgrade version")
                            upgradeListener.onLockUpgradeComplete()
                        } else {
                            Unilog.e(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Device failed to upgrade to targeted version")
                            upgradeListener.onLockUpgradeFailed(LockUpgradeFailedResult(-4))
                        }
                        cleanUp(callbacks, receiver)
                    },
                    { throwable ->
                        val failedResult = when (throwable) {
                            is TimeoutException -> {
                                Unilog.e(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "Device failed to upgrade. Timed out while trying to verify image.")
                                LockUpgradeFailedResult(-4)
                            }
                            else -> {
                                Unilog.wtf(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, throwable, "Error: ")
                                LockUpgradeFailedResult(-1)
                            }
                        }
                        upgradeListener.onLockUpgradeFailed(failedResult)
                        cleanUp(callbacks, receiver)
                    }
                )
            }
        }
        val failedCallback = object : LockUpgradeFailedCallback {
            override fun onResult(result: LockUpgradeFailedResult) {
                // The failure result from the protocol is passed to the listener unchanged.
                upgradeListener.onLockUpgradeFailed(result)
                cleanUp(callbacks, receiver)
            }
        }

        callbacks.add(beginCallback)
        callbacks.add(progressCallback)
        callbacks.add(successCallback)
        callbacks.add(failedCallback)

        // Callbacks are added only after the list holds all four, so each cleanUp removes the same
        // four callbacks that were added.
        callbacks.forEach { RUniKey.callbackManager.addCallback(it) }
        // Unregisters the listener and cancels a pending lock status query
        return {
            // Cleanup runs before the pending status query is disposed. If the query never
            // started, disposable is null and only cleanup happens.
            cleanUp(callbacks, receiver)
            disposable?.dispose()
        }
    }
}
