package com.nortafen.sdk.support.protocol.model.certificate

/**
 * The permission certificate the server issued for one reader.
 */
class PermissionCertificate(bytes: ByteArray?) : UniKeyCertificate(bytes) {
    /** A certificate the server issued holds fields; an empty one (nothing stored) is not valid. */
    fun isValid(): Boolean = asByteArray().isNotEmpty()
}
