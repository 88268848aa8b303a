/*
 * Passes a device status certificate down a chain of result handlers, and when the connection's
 * current single-byte command type is 18 it first reports bolt state to listeners. That report
 * combines the client id and version from ConnectionInfo with status fields read from the
 * certificate into a HardwareInfo, which is fired through the callback manager.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.residential.key.Hardware
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.GetLockBoltPositionCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

/**
 * Handle a response to a Bolt Position message
 *
 */
internal class BoltPositionResultHandler(
    private val callbackManager: UniKeyProtocolCallbackManager,
    private val connectionInfo: ConnectionInfo
) : ChainedResultHandler() {

    private fun notifyBoltPosition(resultCertificate: DeviceStatusCertificate) {
        val clientId = connectionInfo.clientId
        val lockVersion = connectionInfo.clientVersion
        val lockState = Hardware.stateFromBoltPosition(resultCertificate.getByteValue())
        val lockHardwareInfo = HardwareInfo.create(
            clientId,
            lockVersion,
            lockState,
            resultCertificate.dataAsInt,
            resultCertificate.primaryByte,
            resultCertificate.batteryChargeStatus,
            resultCertificate.mainPowerStatus,
            resultCertificate.doorPosition
        )
        callbackManager.fireCallback(GetLockBoltPositionCallback::class.java, lockHardwareInfo)
    }

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        Unilog.d("handling result")

        // Any other command type skips the callback, but the certificate still reaches the
        // successor below.
        if (connectionInfo.singleByteCommand.type == 18.toByte()) {
            notifyBoltPosition(resultCertificate)
        }

        // Runs on every path, so this handler never ends the chain itself.
        getSuccessor().handleResult(resultCertificate)
    }
}
