package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.model.BoltPosition
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import java.util.UUID

/**
 * Receives the bolt position query's result (fired as GetLockBoltPositionCallback) with the id of
 * the reader that answered.
 */
interface LockBoltPositionCallback : GetLockBoltPositionCallback {
    fun onResult(boltPosition: BoltPosition?, uuid: UUID?)

    override fun onResult(value: HardwareInfo) = onResult(BoltPosition(value), value.lockId)
}
