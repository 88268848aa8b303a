package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc

import com.nortafen.sdk.residential.persistence.SdkDataStore
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.HmacCertificateSigner
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.util.CertificateWrapper
import com.nortafen.sdk.support.util.Dispatcher

/**
 *
 * For debug logging of [UniKeyCertificate]s and wrapping the functionality to [Sign] and [Verify]
 * [UniKeyCertificate]s into/out of the state machine using the [HmacCertificateSigner].
 *
 */
internal class LoggingCertificateSigner(
    private val connectionInfo: ConnectionInfo,
    private val cryptoDelegate: CryptoDelegate,
    private val sdkDataStore: SdkDataStore
) {
    /**
     * Debug logging for ingoing and outgoing UniKeyCertificates.
     * @param certificate
     */
    fun logCertificate(certificate: UniKeyCertificate) {
        Dispatcher.dispatch(CertificateWrapper(certificate))
    }

    /**
     * Creates a [HmacCertificateSigner] for a given [CryptoDelegate] and [ConnectionInfo].
     * Signs the [UniKeyCertificate] and then logs it.
     * @param certificate
     */
    fun signCertificate(certificate: UniKeyCertificate) {
        // A new signer is built per call, so it always uses the shared secret currently in
        // connectionInfo.
        val certSigner = HmacCertificateSigner(cryptoDelegate, connectionInfo.sharedSecret)
        // Signing uses the client nonce. verifyCertificate checks against the server nonce
        // instead.
        certSigner.sign(certificate, connectionInfo.latestClientNonce)
        // Logged after signing, so the logged certificate is the signed one.
        logCertificate(certificate)
    }

    /**
     * Creates a [HmacCertificateSigner] for a given [CryptoDelegate] and [ConnectionInfo].
     * Verifies the [UniKeyCertificate] and then logs it.
     * @param certificate
     * @return [boolean] whether or not the [UniKeyCertificate]'s signature was verified.
     */
    fun verifyCertificate(certificate: UniKeyCertificate): Boolean {
        // Logged before verification, so certificates that fail the check are still recorded.
        logCertificate(certificate)

        val certVerifier = HmacCertificateSigner(cryptoDelegate, connectionInfo.sharedSecret)
        val verifiedCert = certVerifier.verify(certificate, connectionInfo.latestServerNonce)
        if (!verifiedCert) {
            Unilog.w("Unable to verify certificate signature! HMACs did not Match!")
            val lockId = connectionInfo.clientId
            // On an HMAC mismatch the stored shared secret for this lock is cleared. Its outcome
            // isn't checked here, and false is still returned.
            sdkDataStore.getClearSharedSecretBetweenLockAndMobileDeviceSingle(lockId).subscribe({ }, { })
        }
        return verifiedCert
    }

}
