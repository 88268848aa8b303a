/*
 * Sends lock history results to the server through the injected DataUpdater and saves each server
 * reply into the local sequence number store. Reads of stored sequence numbers go to that same
 * store, so they reflect the last reply saved.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.repo

import com.nortafen.sdk.common.sync.DataUpdater
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local.SequenceNumberDataStore
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.response.LockHistoryResponse
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult
import com.nortafen.sdk.support.protocol.model.LockSequenceNumbers

import io.reactivex.Maybe
import io.reactivex.functions.Consumer

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LockHistoryRepository @Inject constructor(
    private val lockHistoryRemoteDataUpdater: DataUpdater<LockHistoryCertResult, LockHistoryResponse>,
    private val sequenceNumberLocalDataStore: SequenceNumberDataStore
) {

    fun getSequenceNumbersMaybe(uuid: UUID): Maybe<LockSequenceNumbers> {
        return sequenceNumberLocalDataStore.get(uuid)
    }

    /**
     * Fire-and-forget: nothing is returned, so callers cannot observe completion. Only a
     * successful reply triggers the store, and the store's own subscription is also discarded.
     */
    fun postLockHistory(result: LockHistoryCertResult) {
        lockHistoryRemoteDataUpdater.update(result)
            .subscribe(Consumer { response: LockHistoryResponse ->
                Unilog.v("Got lock history response")
                sequenceNumberLocalDataStore.store(response).subscribe()
            })
    }
}
