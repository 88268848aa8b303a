/*
 * Fires a door-open callback with the lock id and door position when the current command is 26,
 * then hands the certificate to the next handler.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.common.Pair
import com.nortafen.sdk.support.protocol.callback.DoorOpenCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

internal class DoorOpenResultHandler(
    private val callbackManager: UniKeyProtocolCallbackManager,
    private val connectionInfo: ConnectionInfo
) : ChainedResultHandler() {

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        // command 26: open door
        if (connectionInfo.singleByteCommand.type == 26.toByte()) {
            callbackManager.fireCallback(
                DoorOpenCallback::class.java,
                Pair(connectionInfo.clientId, resultCertificate.doorPosition)
            )
        }

        // Forwarding happens for every command, so this handler never ends the chain itself.
        getSuccessor().handleResult(resultCertificate)
    }
}
