/*
 * Supplies a singleton WorkManager that uses the bound WorkerFactory and logs only errors. It also
 * provides the constraints that scheduled compatibility work must meet. WorkerFactory resolves to
 * CompositeWorkerFactory here, which is what WorkManager consults when it creates workers.
 */
package com.nortafen.sdk.common.dagger

import android.content.Context
import android.util.Log

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerFactory

import com.nortafen.sdk.common.work.CompositeWorkerFactory
import com.nortafen.sdk.support.logging.Unilog

import dagger.Binds
import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import kotlin.jvm.JvmStatic

@Module
abstract class WorkManagerModule {

    @Binds
    internal abstract fun bindsWorkerFactory(impl: CompositeWorkerFactory): WorkerFactory

    @Module
    companion object {

        /**
         * Singleton scoping makes this provider run once per component, so initialize is attempted
         * only once per component.
         */
        @Provides
        @JvmStatic
        @Singleton
        fun provideWorkManager(
            context: Context,
            workerFactory: WorkerFactory
        ): WorkManager {

            // WorkManager.initialize throws IllegalStateException when WorkManager is already
            // initialized. That exception is logged, and getInstance then returns the existing
            // instance, whose worker factory may not be the one passed here.
            try {
                WorkManager.initialize(
                    context,
                    Configuration.Builder()
                        .setMinimumLoggingLevel(Log.ERROR)
                        .setWorkerFactory(workerFactory)
                        .build()
                )
            } catch (e: Exception) {
                Unilog.e(e)
            }
            return WorkManager.getInstance(context)
        }

        /**
         * Work waits until the device has a connected network and the battery is not low. Without
         * a scope, each injection builds a fresh but equal Constraints.
         */
        @Provides
        @JvmStatic
        fun provideConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

    }

}
