/*
 * Handles lock-status messages pushed over the legacy WebSocket as JSON strings. It parses each
 * one with Moshi, updates the matching lock from the LockManager, and re-announces the change as a
 * local broadcast. The flow is parse, filter to "LockStatus", look up the lock, update its battery
 * and status, then send an Intent carrying the lock UUID, device settings and gateway command. The
 * LockManager is taken through a dagger Lazy, so it is only resolved when the first usable message
 * arrives.
 */
package com.nortafen.sdk.residential.persistence

import android.content.Intent
import android.util.Base64

import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.residential.hardware.command.GatewayCommandType
import com.nortafen.sdk.residential.key.Hardware
import com.nortafen.sdk.residential.network.common.model.GatewayCommand
import com.nortafen.sdk.residential.network.legacy.WebSocket
import com.nortafen.sdk.residential.persistence.impl.LockCommand
import com.nortafen.sdk.residential.persistence.impl.LockStatus
import com.nortafen.sdk.residential.persistence.model.MessageData
import com.nortafen.sdk.residential.persistence.model.Message
import com.nortafen.sdk.support.logging.Unilog

import dagger.Lazy

import java.util.UUID

class RemoteLockStatusUpdatePublisher(
    private val localBroadcastManager: LocalBroadcastManager,
    private val lazyLockManager: Lazy<LockManager>,
    private val moshi: Moshi
) : WebSocket.StringReceiver {

    /**
     * Built on first use and reused for every later message.
     */
    private val messageAdapter: JsonAdapter<Message> by lazy {
        moshi.adapter(Message::class.java)
    }

    override fun onReceive(string: String) {
        Unilog.v(string)
        // Malformed JSON is logged and the message is dropped before any lock is touched or any
        // broadcast is sent.
        val message = try {
            messageAdapter.fromJson(string)
        } catch (e: Exception) {
            Unilog.wtf(e)
            return
        }
        val messageData = message?.messageData
        // Any other messageType, or a message without data, is ignored without logging.
        if (message?.messageType == "LockStatus" && messageData != null) {
            val lock = lazyLockManager.get().getLock(messageData.lockId)
            // An unknown lockId gives no update and no broadcast.
            if (lock != null) {
                // Battery fields change only when batteryLevel is present; a missing charge or
                // mains value is passed to fromRawValue as -1.
                messageData.batteryLevel?.let { batteryLevel ->
                    val batteryChargeStatus = messageData.batteryChargeStatus ?: -1
                    val mainPowerStatus = messageData.mainsPowerStatus ?: -1

                    lock.apply {
                        setBatteryLevel(batteryLevel)
                        setBatteryChargeStatus(BatteryChargeStatus.fromRawValue(batteryChargeStatus))
                        setMainPowerStatus(MainPowerStatus.fromRawValue(mainPowerStatus))
                    }
                }

                // The status is set before the Intent is built, so a malformed lockId passed to
                // UUID.fromString, or invalid Base64 in a device state, throws after the lock has
                // already changed.
                lock.status = lockStatusOf(messageData)
                val bundle = bundleOf(
                    EXTRA_LOCK_ID to UUID.fromString(messageData.lockId),
                    EXTRA_DEVICE_SETTINGS to deviceSettingsOf(messageData),
                    EXTRA_COMMAND to gatewayCommandOf(messageData)
                )
                val intent = Intent(LOCK_STATUS_REMOTE_UPDATE)
                intent.putExtras(bundle)

                // Only receivers registered with this same LocalBroadcastManager, inside this
                // process, get the Intent.
                localBroadcastManager.sendBroadcast(intent)
            }
        }
    }

    private fun deviceSettingsOf(data: MessageData): List<DeviceSetting>? {
        // A null deviceStates list becomes a null extra; each value is Base64-decoded with
        // NO_WRAP.
        return data.deviceStates?.map { state ->
            DeviceSetting(state.type, Base64.decode(state.value, Base64.NO_WRAP))
        }
    }

    private fun gatewayCommandOf(data: MessageData): GatewayCommand? {
        val command = data.command ?: return null
        // An unrecognised type becomes UNDEFINED; cancelReason 1 gives true, and any other value,
        // including null, gives false.
        val type = GatewayCommandType.fromValue(command.type) ?: GatewayCommandType.UNDEFINED
        return GatewayCommand(
            type,
            command.status,
            command.cancelReason == 1
        )
    }

    private fun lockStatusOf(data: MessageData): LockStatus {
        // With no command, both the command state input and the command status are -1.
        val status = LockStatus(
            Hardware.stateFromBoltPosition(data.boltState),
            data.boltStateTime,
            LockCommand(
                Hardware.stateFromBoltPosition(data.command?.type ?: -1),
                data.command?.status ?: -1
            )
        )

        return status
    }

    companion object {
        /**
         * Keys for the extras and the action of the broadcast sent by onReceive.
         */
        const val EXTRA_DEVICE_SETTINGS = "EXTRA_DEVICE_SETTINGS"
        const val EXTRA_COMMAND = "EXTRA_COMMAND"
        const val EXTRA_LOCK_ID = "EXTRA_LOCK_ID"
        const val LOCK_STATUS_REMOTE_UPDATE = "com.nortafen.LOCK_STATUS_REMOTE_UPDATE"
    }
}
