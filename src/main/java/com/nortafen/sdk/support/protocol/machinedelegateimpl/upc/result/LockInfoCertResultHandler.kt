/*
 * Updates the shared connection info from every status certificate, then forwards it, so later
 * handlers in the chain see the updated values.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

internal class LockInfoCertResultHandler(
    private val connectionInfo: ConnectionInfo
) : ChainedResultHandler() {

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        connectionInfo.updateFromLockInformationCert(resultCertificate)

        getSuccessor().handleResult(resultCertificate)
    }
}
