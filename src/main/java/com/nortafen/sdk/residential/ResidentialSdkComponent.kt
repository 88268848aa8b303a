/*
 * Defines the Dagger dependency graph for the residential SDK and exposes UniKey.Services as its
 * entry point. It combines shared common modules with residential ones and its own nested Module.
 * That module binds interfaces to implementations and provides the session-authentication store
 * and Moshi JSON adapters. The Builder must receive the context, GATT service UUIDs,
 * configuration, base URL, application info and salt generator before build(), because these are
 * bound as instances rather than constructed by the graph.
 */
package com.nortafen.sdk.residential

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.nortafen.sdk.ApplicationInfo
import com.nortafen.sdk.Configuration
import com.nortafen.sdk.common.dagger.CommonBluetoothModule
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule
import com.nortafen.sdk.common.dagger.CommonDataModule
import com.nortafen.sdk.common.dagger.CommonNetworkModule
import com.nortafen.sdk.common.dagger.CommonSDKModule
import com.nortafen.sdk.common.dagger.swapablemodules.CommonCommunicationModule
import com.nortafen.sdk.common.sync.ClearableDataStore
import com.nortafen.sdk.common.sync.DataStore
import com.nortafen.sdk.residential.auth.SessionAuthentication
import com.nortafen.sdk.residential.dagger.ProtocolCallbackHandlerModule
import com.nortafen.sdk.residential.dagger.ResidentialApiClientModule
import com.nortafen.sdk.residential.dagger.UseCaseModule
import com.nortafen.sdk.residential.hardware.RemoteLockService
import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCase
import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCaseImpl
import com.nortafen.sdk.residential.hardware.impl.RemoteLockServiceInteractor
import com.nortafen.sdk.residential.key.network.MultiLockJson
import com.nortafen.sdk.residential.legacy.DataDelegateImpl
import com.nortafen.sdk.residential.legacy.RemoteResidentialUniKeyMobileDevice
import com.nortafen.sdk.residential.legacy.ResidentialSdkDataStore
import com.nortafen.sdk.residential.legacy.ResidentialUniKeyMobileDevice
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.dagger.LockHistoryModule
import com.nortafen.sdk.residential.legacy.serverlocksync.timesync.dagger.TimeSyncModule
import com.nortafen.sdk.residential.model.UniKeyMobileDevice
import com.nortafen.sdk.residential.network.rpu.RpuCommand
import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.residential.persistence.LockManagerImpl
import com.nortafen.sdk.residential.persistence.SdkDataStore
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceClient
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Provides
import dagger.Reusable
import io.reactivex.Completable
import io.reactivex.Maybe
import java.util.UUID
import javax.inject.Named
import javax.inject.Singleton
import kotlin.jvm.JvmStatic

/**
 * Singleton-scoped bindings live as long as one component instance, and each built component holds
 * its own copies.
 */
@Singleton
@Component(modules = [
    CommonSDKModule::class,
    CommonBluetoothModule::class,
    CommonDataModule::class,
    CommonNetworkModule::class,
    ResidentialApiClientModule::class,
    CommonCommunicationModule::class,
    ResidentialSdkComponent.Module::class,
    TimeSyncModule::class,
    LockHistoryModule::class,
    CommonCompatibilityModule::class,
    UseCaseModule::class,
    ProtocolCallbackHandlerModule::class
])
interface ResidentialSdkComponent {
    /**
     * Dagger generates this method to construct UniKey.Services, resolving all its dependencies
     * from the listed modules.
     */
    fun services(): UniKey.Services

    @dagger.Module
    abstract class Module {

        @Binds
        @Singleton
        internal abstract fun bindsRemoteLockService(impl: RemoteLockServiceInteractor): RemoteLockService

        /**
         * The LOCAL and REMOTE qualifiers let two UniKeyMobileDevice bindings coexist, so an
         * injection point must name one or Dagger reports a missing binding.
         */
        @Binds
        @Singleton
        @Named("LOCAL")
        internal abstract fun bindsUniKeyMobileDevice(impl: ResidentialUniKeyMobileDevice): UniKeyMobileDevice

        @Binds
        @Singleton
        @Named("REMOTE")
        internal abstract fun bindsRemoteUniKeyMobileDevice(impl: RemoteResidentialUniKeyMobileDevice): UniKeyMobileDevice

        /**
         * This binding is unscoped, so each injection gets a new RpuCommandRequestUseCaseImpl
         * unless that class declares its own scope.
         */
        @Binds
        internal abstract fun bindsRpuCommandRequestUseCase(impl: RpuCommandRequestUseCaseImpl): RpuCommandRequestUseCase

        @Binds
        @Singleton
        internal abstract fun bindsLockManager(impl: LockManagerImpl): LockManager

        @Binds
        abstract fun bindsDataDelegate(impl: DataDelegateImpl): DataDelegate

        /**
         * SdkDataStore resolves to ResidentialSdkDataStore, which is the store the
         * session-authentication adapter below reads and writes.
         */
        @Binds
        abstract fun bindsSdkDatastore(residentialSdkDataStore: ResidentialSdkDataStore): SdkDataStore

        @Binds
        @Singleton
        abstract fun bindsBluetoothServiceClient(impl: BluetoothServiceClient): IBluetoothServiceClient

        @dagger.Module
        companion object {
            @Provides
            @JvmStatic
            @Reusable
            fun provideSessionAuthenticationDataStore(dataStore: SdkDataStore): ClearableDataStore<SessionAuthentication> {
                // Each method delegates straight to SdkDataStore, so get, store and clear all act
                // on the same underlying session-authentication entry.
                return object : ClearableDataStore<SessionAuthentication> {
                    override fun get(): Maybe<SessionAuthentication> = dataStore.sessionAuthentication
                    override fun store(t: SessionAuthentication): Completable =
                        dataStore.getStoreSessionAuthenticationCompletable(t)
                    override fun clear() = dataStore.clearSessionAuthentication()
                }
            }

            /**
             * Returns the same object under the narrower DataStore type, so code that needs only
             * get and store can depend on it without seeing clear.
             */
            @Provides
            @JvmStatic
            @Reusable
            fun provideSessionAuthenticationData(sessionAuthDataStore: ClearableDataStore<SessionAuthentication>): DataStore<SessionAuthentication> =
                sessionAuthDataStore

            @JvmStatic
            @Provides
            @Reusable
            fun provideRpuCommandJsonAdapter(moshi: Moshi): JsonAdapter<RpuCommand> = moshi.adapter(RpuCommand::class.java)

            @JvmStatic
            @Provides
            @Reusable
            fun provideMultiLockJsonAdapter(moshi: Moshi): JsonAdapter<MultiLockJson> = moshi.adapter(MultiLockJson::class.java)
        }
    }

    @Component.Builder
    interface Builder {
        fun build(): ResidentialSdkComponent

        @BindsInstance
        fun context(context: Context): Builder

        @BindsInstance
        fun uuid(gattServiceUUID: List<UUID>): Builder

        @BindsInstance
        fun configuration(configuration: Configuration): Builder

        @BindsInstance
        fun baseUrl(@Named("BaseUrl") baseUrl: String): Builder

        @BindsInstance
        fun applicationInfo(applicationInfo: ApplicationInfo): Builder

        /**
         * The salt generator is bound as a function type, so injection points must request that
         * same function type.
         */
        @BindsInstance
        fun saltGenerator(saltGenerator: () -> String): Builder
    }

}
