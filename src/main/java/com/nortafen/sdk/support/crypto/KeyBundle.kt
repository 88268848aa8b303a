package com.nortafen.sdk.support.crypto

import java.util.UUID

/**
 * Holds a user's key material.
 *
 * @property publicCertificate the public certificate
 * @property privateEncryptionKey the private encryption key
 * @property privateSigningKey the private signing key
 */
class KeyBundle(
        val uuid: UUID,
        val publicCertificate: String,
        val privateEncryptionKey: String,
        val privateSigningKey: String
) {

    /**
     * Returns a new `KeyBundle` instance with [KeyBundle.publicCertificate]
     * replaced by given `String`.
     *
     * @param signedPublicCertificate the new signed certificate
     *
     * @return the new `KeyBundle` instance
     */
    fun withSignedPublicCertificate(signedPublicCertificate: String) =
            KeyBundle(uuid, signedPublicCertificate, privateEncryptionKey, privateSigningKey)

}
