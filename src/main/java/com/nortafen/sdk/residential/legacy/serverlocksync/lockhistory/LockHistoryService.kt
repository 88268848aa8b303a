/*
 * Receives lock history results from the protocol layer and hands them to the repository for
 * posting. The repository also supplies the stored sequence numbers that LockHistoryCommand reads.
 * Results reach onResult only after initializeLockHistory has registered this singleton with a
 * callback manager.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory

import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.repo.LockHistoryRepository
import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockHistoryReceivedCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult
import com.nortafen.sdk.support.protocol.model.LockSequenceNumbers
import io.reactivex.Maybe
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LockHistoryService @Inject constructor(
    private val repository: LockHistoryRepository,
    private val lockManager: LockManager
) : LockHistoryReceivedCallback {

    fun getSequenceNumbersMaybe(uuid: UUID): Maybe<LockSequenceNumbers> {
        return repository.getSequenceNumbersMaybe(uuid)
    }

    /**
     * This must be called before any history can arrive, because onResult is reached only through
     * this registration. Calling it twice with the same manager may register the service twice,
     * depending on how addCallback treats duplicates.
     */
    fun initializeLockHistory(callbackManager: UniKeyProtocolCallbackManager) {
        callbackManager.addCallback(this)
    }

    override fun onResult(result: LockHistoryCertResult) {
        // A blank certificate means the lock reported nothing new, so nothing is posted.
        if (result.base64EncodedLockHistoryCert.isBlank()) {
            Unilog.v("Got lock history callback, no new results found")
        } else {
            Unilog.v("Got lock history callback with results")
            val lockDescriptor = lockManager.getLock(result.lockId)
            // A result for a lock that LockManager does not know is dropped without a log line.
            // Only a known lock with the feature bit set reaches postLockHistory.
            if (lockDescriptor != null) {
                // 16384: lock history feature flag
                if (lockDescriptor.hasFeatureEnabled(16384)) {
                    repository.postLockHistory(result)
                } else {
                    Unilog.e("Lock history feature is disabled!")
                }
            }
        }
    }
}
