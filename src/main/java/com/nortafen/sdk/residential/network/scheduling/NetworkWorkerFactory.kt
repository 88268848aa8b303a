/*
 * Supplies WorkManager with workers whose constructors take injected dependencies. For a matching
 * class name, createWorker returns an UploadLockEventsWorker wired with the four injected
 * collaborators. Otherwise it returns null, which lets WorkManager fall back to its default
 * reflection-based creation.
 */
package com.nortafen.sdk.residential.network.scheduling

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.nortafen.sdk.residential.legacy.AccountManager
import com.nortafen.sdk.residential.network.client.locks.LocksClient
import com.nortafen.sdk.residential.persistence.LockManager
import javax.inject.Inject

class NetworkWorkerFactory @Inject constructor(
        private val locksClient: LocksClient,
        private val localBroadcastManager: LocalBroadcastManager,
        private val accountManager: AccountManager,
        private val lockManager: LockManager
) : WorkerFactory() {
    override fun createWorker(
            appContext: Context,
            workerClassName: String,
            workerParameters: WorkerParameters
    ): ListenableWorker? {
        // This is true when the named class is UploadLockEventsWorker or one of its supertypes. An
        // unknown class name makes Class.forName throw, and runCatching turns that into false.
        val isUploadLockEventsWorker = runCatching {
            Class.forName(workerClassName).isAssignableFrom(UploadLockEventsWorker::class.java)
        }.getOrDefault(false)

        if (isUploadLockEventsWorker) {
            return UploadLockEventsWorker(
                    appContext,
                    workerParameters,
                    locksClient,
                    localBroadcastManager,
                    accountManager,
                    lockManager)
        }

        return null
    }
}
