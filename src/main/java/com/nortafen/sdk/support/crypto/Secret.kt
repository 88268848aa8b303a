package com.nortafen.sdk.support.crypto

import android.util.Base64
import com.nortafen.sdk.residential.persistence.SdkDataStore
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import java.util.UUID
import javax.inject.Inject

/**
 * The secret shared between the phone and one reader. Empty (and not valid) when it can't be
 * made.
 */
class Secret private constructor(private val bytes: ByteArray) {

    fun getBytes(): ByteArray = bytes

    fun getSharedSecret(): ByteArray = bytes

    fun isEmpty(): Boolean = bytes.isEmpty()

    fun isValid(): Boolean = bytes.isNotEmpty()

    override fun equals(other: Any?): Boolean = other is Secret && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    /** What a pairing exchanged: the phone's random and the reader's secret. */
    class EnrollmentData(val clientRandom: ByteArray?, val deviceSecret: ByteArray?)

    /** The challenge sent to the reader and the nonce it answered with. */
    class Nonces(val serverNonce: ByteArray?, val clientNonce: ByteArray?)

    /**
     * Pairing data gives the secret from the reader's secret and the phone's random. Otherwise it
     * is the secret stored for the reader, bound to this exchange's nonces when those are set.
     */
    class Builder @Inject constructor(
        private val dataDelegate: DataDelegate,
        private val cryptoDelegate: CryptoDelegate,
        private val dataStore: SdkDataStore
    ) {
        private var clientId: UUID? = null
        private var publicCertificate: ByteArray? = null
        private var hardwareCertificate: ByteArray? = null
        private var nonces: Nonces? = null
        private var enrollmentData: EnrollmentData? = null

        fun clientId(clientId: UUID?) = apply { this.clientId = clientId }

        fun setClientId(clientId: UUID?) = clientId(clientId)

        fun setPublicCertificate(certificate: ByteArray?) = apply { publicCertificate = certificate }

        fun hardwareCertificate(certificate: ByteArray?) = apply { hardwareCertificate = certificate }

        fun setNonces(nonces: Nonces?) = apply { this.nonces = nonces }

        fun enrollmentData(data: EnrollmentData?) = apply { enrollmentData = data }

        fun build(): Secret {
            val enrollment = enrollmentData
            if (enrollment?.deviceSecret != null && enrollment.clientRandom != null) {
                return Secret(cryptoDelegate.hmacSha256(enrollment.deviceSecret, enrollment.clientRandom))
            }
            val id = clientId ?: return Secret(ByteArray(0))
            val stored = dataStore.getSharedSecretBetweenLockAndMobileDeviceMaybe(id)
                .map { secret: String -> Base64.decode(secret, Base64.DEFAULT) }
                .onErrorComplete()
                .blockingGet() ?: return Secret(ByteArray(0))
            val exchange = nonces ?: return Secret(stored)
            val input = (exchange.serverNonce ?: ByteArray(0)) + (exchange.clientNonce ?: ByteArray(0))
            return Secret(cryptoDelegate.hmacSha256(stored, input))
        }
    }
}
