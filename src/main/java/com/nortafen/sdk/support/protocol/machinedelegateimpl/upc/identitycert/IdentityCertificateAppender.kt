@file:JvmName("IdentityCertificateAppender")

package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.identitycert

import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate

import java.util.UUID

/**
 * Appends the necessary Identity Certificates for when a key is present
 * @receiver incoming certificate that needs to be appended to
 * @param deviceUuid
 * @param dataDelegate
 */
//todo: messy and hard to test - refactor
@JvmName("appendForKeyPresent")
fun UniKeyCertificate.appendIdentityCertificatesForKeyPresent(deviceUuid: UUID, dataDelegate: DataDelegate) {
    Unilog.d("Appending Identity Certificates for Key Present")

    //Todo: should the CommonUniKeyTags be replaced here?
    putData(-112, dataDelegate.webServerPublicCert)
    // Both public certificates are always appended, whatever the permission lookup returns.
    putData(-92, dataDelegate.mobileDevicePublicCertificate)

    // only send this if we have it available
    val permissionCertificate =
            dataDelegate.getPermissionCertificateForUniKeyDevice(deviceUuid)
    // A permission certificate is added only when the delegate returns one. Otherwise tag -109 is
    // left out.
    if (permissionCertificate != null) {
        putData(-109, permissionCertificate.asByteArray())
    }
}
