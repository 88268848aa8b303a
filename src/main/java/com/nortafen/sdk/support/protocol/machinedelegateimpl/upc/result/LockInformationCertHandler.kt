/*
 * Sends a base64 lock information certificate to listeners when two conditions hold: the
 * certificate's optional version byte is at least 3, and the connected lock reports an available
 * feature of type 16384. The certificate is then passed to the next handler on every path. The
 * lock id in the result is the connection's client id as a string.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockInformationCertReceivedCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockInformationCertResult
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate
import java.util.UUID

internal class LockInformationCertHandler(
    private val callbackManager: UniKeyProtocolCallbackManager,
    private val connectionInfo: ConnectionInfo,
    private val dataDelegate: DataDelegate
) : ChainedResultHandler() {

    private fun DeviceStatusCertificate.toCertResult(): LockInformationCertResult {
        val lockId = connectionInfo.clientId.toString()
        // clearData is called on the certificate before it is encoded, and this same certificate
        // object is then handed to the successor in handleResult.
        clearData()
        return LockInformationCertResult(lockId, asBase64EncodedString())
    }

    private fun hasAvailableLockFeature(uuid: UUID): Boolean {
        return dataDelegate.getLockFeatures(uuid)
            .any { feature -> feature.type == 16384 && feature.isAvailable }
    }

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        Unilog.d("handling result")

        // A missing optional byte counts as version 0. For example, a byte of 2 skips the
        // callback, while a byte of 3 or more goes on to check features.
        val version = resultCertificate.getOptionalByte()?.toInt() ?: 0
        if (version >= 3) {
            val clientId = connectionInfo.clientId
            if (hasAvailableLockFeature(clientId)) {
                callbackManager.fireCallback(
                    LockInformationCertReceivedCallback::class.java,
                    resultCertificate.toCertResult()
                )
            }
        }

        getSuccessor().handleResult(resultCertificate)
    }
}
