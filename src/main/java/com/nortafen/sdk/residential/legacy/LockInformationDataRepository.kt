/*
 * Keeps the latest server timing certificate in memory. putLIC sends a lock information
 * certificate through the updater and blocks for the reply, then either stores the returned
 * certificate or clears the store, which getServerTimeInfoMaybe reads.
 */
package com.nortafen.sdk.residential.legacy

import com.nortafen.sdk.common.sync.ClearableDataStore
import com.nortafen.sdk.common.sync.DataUpdater
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.model.LockInformationCertResult

import io.reactivex.Maybe

import java.util.Objects
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LockInformationDataRepository @Inject constructor(
    private val dataUpdater: DataUpdater<LockInformationCertResult, String>,
    private val memoryDataStore: ClearableDataStore<List<String>>
) {
    fun getServerTimeInfoMaybe(): Maybe<List<String>> {
        return memoryDataStore.get()
    }

    fun putLIC(result: LockInformationCertResult) {
        // Each attempt may take 750 ms and one retry is allowed, so the caller can block about 1.5
        // s. Errors become an empty result, which yields null.
        val stiCert = dataUpdater.update(Objects.requireNonNull(result))
            .timeout(750, TimeUnit.MILLISECONDS)
            .doOnError { Unilog.w("Timed out while attempting to send LIC to server") }
            .retry(1)
            .onErrorComplete()
            .blockingGet()
        if (stiCert != null) {
            memoryDataStore.store(listOf(stiCert)).subscribe()
        }
        else {
            memoryDataStore.clear()
        }
    }
}
