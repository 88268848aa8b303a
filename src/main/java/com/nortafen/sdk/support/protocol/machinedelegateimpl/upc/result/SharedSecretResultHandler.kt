/*
 * Intercepts one result case in the handler chain and passes every other certificate on unchanged.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.core.exception.RetryAfterCertUpdateException
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.LoggingCertificateSigner
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

/**
 * Handles a -16 result while a shared secret is set by updating the connection info
 * from the certificate and throwing [RetryAfterCertUpdateException]
 */
internal class SharedSecretResultHandler(
    private val connectionInfo: ConnectionInfo,
    private val loggingCertificateSigner: LoggingCertificateSigner,
    private val skipCheck: Boolean
) : ChainedResultHandler() {

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        // A skipCheck of true turns interception off entirely. A null or empty sharedSecret also
        // fails the check, so the certificate goes to the successor.
        if (!skipCheck && resultCertificate.result == (-16).toByte() &&
            connectionInfo.sharedSecret?.isNotEmpty() == true
        ) {
            // The update and the logging both happen before the throw, and the throw means the
            // successor is not called for this certificate.
            connectionInfo.updateFromLockInformationCert(resultCertificate)
            loggingCertificateSigner.logCertificate(resultCertificate)
            throw RetryAfterCertUpdateException()
        }

        getSuccessor().handleResult(resultCertificate)
    }

}
