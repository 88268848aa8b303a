/*
 * Fires an upgrade-image-verified callback with the lock id, upgrade version and permission id
 * whenever an upgrade image was supplied, then always forwards the certificate to the successor.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockUpgradeImageVerifiedCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeImageVerifiedResult
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.FirmwareChunker
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

internal class UpgradeImageVerifiedResultHandler(
    private val callbackManager: UniKeyProtocolCallbackManager,
    private val dataDelegate: DataDelegate,
    private val connectionInfo: ConnectionInfo,
    private val upgradeImage: FirmwareChunker?
) : ChainedResultHandler() {

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        Unilog.d("handling result")

        // Check if an upgrade image is configured
        if (upgradeImage != null) {
            // Only the presence of upgradeImage is checked; the command type and the certificate
            // contents play no part in firing the callback.
            val upgradeVersion = dataDelegate.getUpgradeVersion()
            // The permission id is looked up for the connected lock's client id.
            val permissionId =
                dataDelegate.getUniKeyDevicePermissionId(connectionInfo.clientId)
            val lockUpgradeImageVerifiedResult = LockUpgradeImageVerifiedResult(
                connectionInfo.clientId.toString(),
                upgradeVersion,
                permissionId
            )
            callbackManager.fireCallback(
                LockUpgradeImageVerifiedCallback::class.java,
                lockUpgradeImageVerifiedResult
            )
        }

        // Runs in both cases, so a null upgrade image simply passes the certificate along.
        getSuccessor().handleResult(resultCertificate)
    }
}
