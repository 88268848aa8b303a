package com.nortafen.sdk.support.protocol.callback

import java.util.UUID

/**
 * Fired with the reader id and the percentage of the image sent.
 */
interface LockUpgradeProgressCallback : BaseCallback<Pair<UUID?, Int>> {
    fun onResult(uuid: UUID?, progress: Int)

    override fun onResult(value: Pair<UUID?, Int>) = onResult(value.first, value.second)
}
