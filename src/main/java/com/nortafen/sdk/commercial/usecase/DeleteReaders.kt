package com.nortafen.sdk.commercial.usecase

import io.reactivex.Completable

/**
 * Removes every stored reader.
 */
interface DeleteReaders {
    operator fun invoke(): Completable
}
