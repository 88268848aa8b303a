package com.nortafen.sdk.common.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import javax.inject.Inject

/**
 * Asks each factory in turn for the worker; the first that makes one wins.
 */
class CompositeWorkerFactory @Inject constructor(
    private val workerFactories: Set<@JvmSuppressWildcards WorkerFactory>
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? = workerFactories.asSequence()
        .mapNotNull { it.createWorker(appContext, workerClassName, workerParameters) }
        .firstOrNull()
}
