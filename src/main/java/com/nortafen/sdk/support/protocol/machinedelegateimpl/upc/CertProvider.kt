package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc

import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.util.UuidEncoder

import java.util.UUID

/**
 *
 * Creates instances of [UniKeyCertificate] UPC commands for Mobile Application requests.
 *
 */
internal class CertProvider(
    private val uuid: UUID,
    private val connectionInfo: ConnectionInfo
) {
    fun buildCertificate(): UniKeyCertificate {
        return UniKeyCertificate().apply {
            //todo: use CommonUniKeyTag instead of these numbers
            putData(17, 112)
            // Tag -80 holds the current command type. buildCertificateWithZeroType writes this
            // same tag again with 0.
            putData(-80, connectionInfo.singleByteCommand.type)
            // Uses the latest server nonce held at build time, so the connection state must
            // already hold it.
            putData(23, connectionInfo.latestServerNonce)
            putData(49, UuidEncoder.encode(uuid))
        }
    }

    /**
     * Creates a UniKeyCertificate the same way as [buildCertificate], but with type = 0 ([UniKeyCertificateTag.TYPE])
     */
    fun buildCertificateWithZeroType(): UniKeyCertificate {
        val certificate = buildCertificate()
        // Rewrites tag -80 after the full build so the type is 0 and every other field matches
        // buildCertificate.
        certificate.putData(-80, 0)
        return certificate
    }

}
