package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local

import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.response.LockHistoryResponse
import com.nortafen.sdk.support.protocol.model.LockSequenceNumbers
import io.reactivex.Completable
import io.reactivex.Maybe
import java.util.UUID

/** The sequence numbers kept for each lock, updated from the server's lock history response. */
interface SequenceNumberDataStore {
    fun get(uuid: UUID): Maybe<LockSequenceNumbers>

    fun store(response: LockHistoryResponse): Completable
}
