package com.nortafen.sdk.support.protocol.callback

import java.util.UUID

/**
 * Fired with the failing reader's id, or with a LockUpgradeFailedResult when the id is not known;
 * the latter reaches onResult(UUID?) as null.
 */
interface LockUpgradeFailedCallback : BaseCallback<Any?> {
    fun onResult(uuid: UUID?)

    override fun onResult(value: Any?) = onResult(value as? UUID)
}
