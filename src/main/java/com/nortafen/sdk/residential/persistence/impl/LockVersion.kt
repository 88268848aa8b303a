package com.nortafen.sdk.residential.persistence.impl

import com.nortafen.sdk.residential.persistence.LockVersionInterface

/**
 * A version as the Locks table keeps it: firmwareVersion, upgradeStatus ("UpgradeAvailable" when an
 * upgrade is offered) and upgradeVersion.
 */
class LockVersion(
    private val version: String?,
    private val upgradeStatus: String?,
    private val upgradeVersion: String?
) : LockVersionInterface {
    override fun getVersion(): String? = version

    override fun isUpgradeAvailable(): Boolean = upgradeStatus == "UpgradeAvailable"

    override fun getUpgradeVersion(): String? = upgradeVersion
}
