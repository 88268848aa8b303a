package com.nortafen.sdk.common.usecase

import io.reactivex.Completable

/**
 * Makes sure the server's public certificate is stored on the device.
 */
interface UpdateServerPublicCertificate {
    operator fun invoke(): Completable
}
