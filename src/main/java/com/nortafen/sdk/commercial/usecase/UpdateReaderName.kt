package com.nortafen.sdk.commercial.usecase

import io.reactivex.Completable
import java.util.UUID

/**
 * Renames a reader of an organization on the server and in the store.
 */
interface UpdateReaderName {
    operator fun invoke(organizationId: String, readerId: UUID, name: String): Completable
}
