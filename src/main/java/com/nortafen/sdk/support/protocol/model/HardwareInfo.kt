package com.nortafen.sdk.support.protocol.model

import android.os.Parcelable
import com.google.auto.value.AutoValue
import com.nortafen.sdk.residential.key.Hardware
import com.nortafen.sdk.residential.persistence.BatteryChargeStatus
import com.nortafen.sdk.residential.persistence.MainPowerStatus
import java.util.UUID

/*
    Holds information about a lock such as id, boltState, and version.
    Used in callbacks to notify client of updated lock information.
    This should be added to when more lock hardware state is tracked.
 */
@AutoValue
abstract class HardwareInfo : Parcelable {

    abstract val lockId: UUID
    abstract val deviceVersion: String
    abstract val lockState: Hardware.LockState
    /**
     * Nullable. BoltPositionResultHandler fills it from the certificate's dataAsInt.
     */
    abstract val sequenceNumber: Int?
    abstract val batteryLevel: Int
    abstract val batteryChargeStatus: BatteryChargeStatus
    abstract val mainPowerStatus: MainPowerStatus
    /**
     * Nullable, unlike the other hardware fields.
     */
    abstract val doorPosition: DoorPosition?

    companion object {
        // Parameters follow the property declaration order, and AutoValue_HardwareInfo takes them
        // in that same order. Swapping two Int or status arguments would compile but mislabel the
        // values.
        fun create(lockId: UUID,
                   deviceVersion: String,
                   lockState: Hardware.LockState,
                   sequenceNumber: Int?,
                   batteryLevel: Int,
                   batteryChargeStatus: BatteryChargeStatus,
                   mainPowerStatus: MainPowerStatus,
                   doorPosition: DoorPosition?): HardwareInfo {
            return AutoValue_HardwareInfo(lockId, deviceVersion, lockState, sequenceNumber, batteryLevel,
                batteryChargeStatus, mainPowerStatus, doorPosition)
        }
    }
}
