package com.nortafen.sdk.support.protocol.model.certificate

/**
 * The permission certificate the server issued for one reader.
 */
class PermissionCertificate(bytes: ByteArray?) : UniKeyCertificate(bytes)
