/*
 * Dagger wiring for device compatibility. Four use case interfaces resolve to
 * DeviceCompatibilityService, and scheduling resolves to CompatibilityUpdateScheduler.
 * SchedulerWorkerFactory joins a set of worker factories. The companion supplies the worker class
 * that the scheduler enqueues, plus a qualified OkHttp and Retrofit pair from which the
 * CompatibilityClient interface is created. The shared "COMPATIBILITY CLIENT" qualifier keeps this
 * client and Retrofit apart from any unqualified bindings of the same types.
 */
package com.nortafen.sdk.common.dagger

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory

import com.squareup.moshi.Moshi
import com.nortafen.sdk.common.compatibility.DeviceCompatibilityService
import com.nortafen.sdk.common.compatibility.network.CompatibilityClient
import com.nortafen.sdk.common.compatibility.network.DeviceInfoResult
import com.nortafen.sdk.common.compatibility.persistence.DeviceCompatibilityOverrideStore
import com.nortafen.sdk.common.compatibility.persistence.DeviceInfoStore
import com.nortafen.sdk.common.compatibility.scheduling.CompatibilityUpdateScheduler
import com.nortafen.sdk.common.compatibility.scheduling.CompatibilityUpdateWorker
import com.nortafen.sdk.common.compatibility.scheduling.SchedulerWorkerFactory
import com.nortafen.sdk.common.compatibility.usecase.ClearCompatibilityUseCase
import com.nortafen.sdk.common.compatibility.usecase.GetDeviceCompatibilityInfoUseCase
import com.nortafen.sdk.common.compatibility.usecase.OverrideCompatibilityUseCase
import com.nortafen.sdk.common.compatibility.usecase.ScheduleCompatibilityUpdatesUseCase
import com.nortafen.sdk.common.compatibility.usecase.UpdateDeviceCompatibilityUseCase
import com.nortafen.sdk.common.sync.ClearableDataStore
import com.nortafen.sdk.common.sync.DataStore

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import javax.inject.Named

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
internal abstract class CommonCompatibilityModule {

    /**
     * The four use case bindings all point at DeviceCompatibilityService, so a change to its
     * signatures affects every consumer of these interfaces.
     */
    @Binds
    internal abstract fun bindsOverrideCompatibilityUseCase(deviceCompatibilityService: DeviceCompatibilityService): OverrideCompatibilityUseCase

    @Binds
    internal abstract fun bindsClearCompatibilityUseCase(deviceCompatibilityService: DeviceCompatibilityService): ClearCompatibilityUseCase

    @Binds
    internal abstract fun bindsGetDeviceCompatibilityInfoUseCase(deviceCompatibilityService: DeviceCompatibilityService): GetDeviceCompatibilityInfoUseCase

    @Binds
    internal abstract fun bindsUpdateDeviceCompatibilityUseCase(deviceCompatibilityService: DeviceCompatibilityService): UpdateDeviceCompatibilityUseCase

    @Binds
    internal abstract fun bindsScheduleCompatibilityUpdatesUseCase(compatibilityUpdateScheduler: CompatibilityUpdateScheduler): ScheduleCompatibilityUpdatesUseCase

    /**
     * IntoSet contributes to a Set<WorkerFactory> multibinding instead of binding WorkerFactory
     * directly. WorkManagerModule binds the single WorkerFactory separately, so the two do not
     * clash.
     */
    @Binds
    @IntoSet
    internal abstract fun bindsWorkerFactory(schedulerWorkerFactory: SchedulerWorkerFactory): WorkerFactory

    /**
     * DeviceInfoStore is exposed both as a plain DataStore and as a ClearableDataStore of the same
     * result type. Whether both requests get one instance depends on how DeviceInfoStore itself is
     * scoped.
     */
    @Binds
    internal abstract fun bindsDeviceInfoStore(deviceInfoStore: DeviceInfoStore): DataStore<DeviceInfoResult>

    @Binds
    internal abstract fun bindsClearableDeviceInfoStore(deviceInfoStore: DeviceInfoStore): ClearableDataStore<DeviceInfoResult>

    @Binds
    internal abstract fun bindsClearableCompatibilityOverrideDataStore(deviceCompatibilityOverrideStore: DeviceCompatibilityOverrideStore): ClearableDataStore<Boolean>


    @Module
    companion object {

        // This is the workerClass that CompatibilityUpdateScheduler receives, so every request it
        // builds names CompatibilityUpdateWorker, which is the class SchedulerWorkerFactory
        // recognises.
        @Provides
        @JvmStatic
        fun provideListenableWorkerClassName(): Class<out ListenableWorker> = CompatibilityUpdateWorker::class.java

        // Connect, read and write each time out after 30 seconds, and every request and response
        // passes through the injected logging interceptor.
        @Provides
        @Named("COMPATIBILITY CLIENT")
        @JvmStatic
        fun provideBaseOkHttpClient(
            httpLoggingInterceptor: HttpLoggingInterceptor
        ): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build()

        // Retrofit requires the base URL to end with a slash for relative endpoint paths to
        // resolve. The RxJava2 adapter created with Schedulers.io() subscribes calls on the io
        // scheduler, so callers need not add subscribeOn for the network work. Moshi converts
        // request and response bodies.
        @Provides
        @Named("COMPATIBILITY CLIENT")
        @JvmStatic
        fun provideCompatibilityRetrofit(
            @Named("COMPATIBILITY CLIENT") okHttpClient: OkHttpClient,
            moshi: Moshi
        ): Retrofit =
            Retrofit.Builder()
                .baseUrl("https://schemas.vendor.example/android_device_compat/")
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()

        // JvmName fixes the JVM method name of this internal provider, so the Dagger code that
        // calls it links against a known name.
        @Provides
        @JvmStatic
        @JvmName("provideMobileDeviceCompatibilityClient\$sdk_productionRelease")
        internal fun provideMobileDeviceCompatibilityClient(
            @Named("COMPATIBILITY CLIENT") unauthenticatedRetrofit: Retrofit
        ): CompatibilityClient = unauthenticatedRetrofit.create(CompatibilityClient::class.java)

    }
}
