package com.nortafen.sdk.commercial.usecase

import io.reactivex.Completable

/**
 * Brings the stored credentials in line with the server's.
 */
interface ReconcileCredentials {
    operator fun invoke(): Completable
}
