/*
 * Completes enrollment for command 21 by bundling the lock's id, version and public certificate
 * with the mobile device certificate and the shared secret into a result for the enroll success
 * callback. For command 21 the chain ends here; every other command goes to the successor.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockEnrollSuccessCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockEnrollResult
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate
import com.nortafen.sdk.support.protocol.model.certificate.HardwarePublicCertificate
import com.nortafen.sdk.support.util.ByteUtil

internal class LockEnrollResultHandler(
        private val callbackManager: UniKeyProtocolCallbackManager,
        private val dataDelegate: DataDelegate,
        private val connectionInfo: ConnectionInfo) : ChainedResultHandler() {

    /**
     * Called only with non-null encoded data from the status certificate.
     */
    private fun fireEnrollSuccess(encodedData: String) {
        val publicCert = HardwarePublicCertificate(connectionInfo.clientPublicCertificate)

        // Both the certificate and the secret are turned into strings with ByteUtil before going
        // into the result.
        val mobileDevicePublicCertificateEncoded = ByteUtil.encodeToString(dataDelegate.mobileDevicePublicCertificate)
        val sharedSecretEncoded = ByteUtil.encodeToString(connectionInfo.sharedSecret)

        val result = LockEnrollResult.create(connectionInfo.clientId,
                connectionInfo.clientVersion,
                mobileDevicePublicCertificateEncoded,
                publicCert,
                encodedData,
                sharedSecretEncoded)
        callbackManager.fireCallback(LockEnrollSuccessCallback::class.java, result)
    }

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        Unilog.d("handling result")
        val singleByteCommand = connectionInfo.singleByteCommand
        // command 21: create new shared secret
        if (singleByteCommand.type == 21.toByte()) {
            val encodedHardwareInfoCert =
                resultCertificate.getEncodedData()
            // If the certificate has no encoded data, no callback fires, and since the successor
            // is not called either, the result goes nowhere.
            if (encodedHardwareInfoCert != null) {
                fireEnrollSuccess(encodedHardwareInfoCert)
            }
        } else {
            getSuccessor().handleResult(resultCertificate)
        }
    }
}
