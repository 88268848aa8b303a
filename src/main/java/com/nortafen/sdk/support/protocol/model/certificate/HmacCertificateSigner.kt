package com.nortafen.sdk.support.protocol.model.certificate

import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate
import java.security.MessageDigest

/**
 * Signs and checks a certificate with the connection's shared secret: the HMAC (tag 0x22, the field
 * DeviceStatusCertificate.clearData strips) of its other fields followed by the nonce. Without a
 * secret nothing is signed and nothing verifies.
 */
class HmacCertificateSigner(private val cryptoDelegate: CryptoDelegate, private val secret: ByteArray?) {

    fun sign(certificate: UniKeyCertificate, nonce: ByteArray?) {
        certificate.removeData(HMAC)
        certificate.putData(HMAC, hmac(certificate, nonce))
    }

    fun verify(certificate: UniKeyCertificate, nonce: ByteArray?): Boolean {
        val signature = certificate.getData(HMAC) ?: return false
        val fields = UniKeyCertificate(certificate.asByteArray()).apply { removeData(HMAC) }
        return hmac(fields, nonce)?.let { MessageDigest.isEqual(it, signature) } == true
    }

    private fun hmac(certificate: UniKeyCertificate, nonce: ByteArray?): ByteArray? =
        secret?.takeIf { it.isNotEmpty() }?.let { cryptoDelegate.hmacSha256(it, certificate.asByteArray() + (nonce ?: ByteArray(0))) }

    private companion object {
        const val HMAC: Byte = 0x22
    }
}
