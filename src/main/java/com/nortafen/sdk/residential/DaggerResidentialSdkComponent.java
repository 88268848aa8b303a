/*
 * Builds and holds the residential SDK's object graph with Dagger's runtime helpers. A Builder
 * collects six required inputs, the constructor turns them into a web of providers in initialize,
 * and services() draws on that web to return one UniKey.Services bundle per call. Providers
 * wrapped in DoubleCheck keep one instance for the life of the component, SingleCheck ones cache
 * the first value without locking, and bare factories build a new object on every get. The private
 * get methods also build a fresh object each time they run, while shared state such as the
 * database, account manager, Bluetooth client and protocol callback manager lives in the scoped
 * providers.
 */
package com.nortafen.sdk.residential;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.AppVersionInfo;
import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.util.broadcast.BroadcastReceiverObservableFactory;
import com.nortafen.sdk.util.broadcast.BroadcastReceiverObservableFactory_Factory;
import com.nortafen.sdk.commercial.network.AccountStoreBackedAccountProvider;
import com.nortafen.sdk.commercial.network.AccountStoreBackedAccountProvider_Factory;
import com.nortafen.sdk.commercial.persistence.AccountStore;
import com.nortafen.sdk.commercial.persistence.AccountStore_Factory;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.compatibility.DeviceCompatibilityService;
import com.nortafen.sdk.common.compatibility.DeviceCompatibilityService_Factory;
import com.nortafen.sdk.common.compatibility.model.DeviceModel;
import com.nortafen.sdk.common.compatibility.network.CompatibilityClient;
import com.nortafen.sdk.common.compatibility.network.DeviceInfoService;
import com.nortafen.sdk.common.compatibility.network.DeviceInfoService_Factory;
import com.nortafen.sdk.common.compatibility.persistence.DeviceCompatibilityOverrideStore;
import com.nortafen.sdk.common.compatibility.persistence.DeviceInfoStore;
import com.nortafen.sdk.common.compatibility.persistence.DeviceInfoStore_Factory;
import com.nortafen.sdk.common.compatibility.scheduling.CompatibilityUpdateScheduler;
import com.nortafen.sdk.common.compatibility.scheduling.SchedulerWorkerFactory;
import com.nortafen.sdk.common.compatibility.scheduling.SchedulerWorkerFactory_Factory;
import com.nortafen.sdk.common.dagger.CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory;
import com.nortafen.sdk.common.dagger.CommonBluetoothModule_ProvideLocalBroadcastManagerFactory;
import com.nortafen.sdk.common.dagger.CommonBluetoothModule_ProvideScanSettingsBuilderFactory;
import com.nortafen.sdk.common.dagger.CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideBaseOkHttpClientFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideBaseRetrofitFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideHttpLoggingInterceptorFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideMoshiFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_DeviceModelFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvideDeviceIdentifiersFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvideHandlerFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvidesAppVersionsFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvidesDeviceNameFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_SharedPreferencesFactory;
import com.nortafen.sdk.common.dagger.WorkManagerModule_ProvideConstraintsFactory;
import com.nortafen.sdk.common.dagger.WorkManagerModule_ProvideWorkManagerFactory;
import com.nortafen.sdk.common.dagger.swapablemodules.CommonApiClientModule_ProvideNonceClientFactory;
import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.common.persistence.Database_Factory;
import com.nortafen.sdk.common.persistence.PasswordProvider;
import com.nortafen.sdk.common.persistence.PasswordProvider_Factory;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.common.persistence.UniKeyDatabase_Factory;
import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.MemoryDataStore_Factory;
import com.nortafen.sdk.common.work.CompositeWorkerFactory;
import com.nortafen.sdk.common.work.CompositeWorkerFactory_Factory;
import com.nortafen.sdk.residential.auth.AuthenticationService;
import com.nortafen.sdk.residential.auth.AuthenticationService_Factory;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.auth.network.UserClient;
import com.nortafen.sdk.residential.dagger.ProtocolCallbackHandlerModule_ProvidesVibrationServiceFactory;
import com.nortafen.sdk.residential.dagger.ResidentialApiClientModule_ProvideHardwareClientFactory;
import com.nortafen.sdk.residential.dagger.ResidentialApiClientModule_ProvideLocksClientFactory;
import com.nortafen.sdk.residential.dagger.ResidentialApiClientModule_ProvidePermissionClientFactory;
import com.nortafen.sdk.residential.dagger.ResidentialApiClientModule_ProvideUserClientFactory;
import com.nortafen.sdk.residential.hardware.HardwareService;
import com.nortafen.sdk.residential.hardware.HardwareService_Factory;
import com.nortafen.sdk.residential.hardware.RemoteLockService;
import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCaseImpl;
import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCaseImpl_Factory;
import com.nortafen.sdk.residential.hardware.impl.RemoteLockServiceInteractor;
import com.nortafen.sdk.residential.hardware.impl.RemoteLockServiceInteractor_Factory;
import com.nortafen.sdk.residential.hardware.network.HardwareClient;
import com.nortafen.sdk.residential.key.KeyService;
import com.nortafen.sdk.residential.key.KeyService_Factory;
import com.nortafen.sdk.residential.key.LegacyKeyStore;
import com.nortafen.sdk.residential.key.network.PermissionClient;
import com.nortafen.sdk.residential.legacy.AccountManager;
import com.nortafen.sdk.residential.legacy.AccountManager_Factory;
import com.nortafen.sdk.residential.legacy.DataDelegateImpl;
import com.nortafen.sdk.residential.legacy.DataDelegateImpl_Factory;
import com.nortafen.sdk.residential.legacy.LockInformationDataRepository;
import com.nortafen.sdk.residential.legacy.LockInformationDataRepository_Factory;
import com.nortafen.sdk.residential.legacy.LockInformationRemoteDataUpdater;
import com.nortafen.sdk.residential.legacy.LockInformationRemoteDataUpdater_Factory;
import com.nortafen.sdk.residential.legacy.RemoteResidentialUniKeyMobileDevice;
import com.nortafen.sdk.residential.legacy.RemoteResidentialUniKeyMobileDevice_Factory;
import com.nortafen.sdk.residential.legacy.ResidentialSdkDataStore;
import com.nortafen.sdk.residential.legacy.ResidentialSdkDataStore_Factory;
import com.nortafen.sdk.residential.legacy.ResidentialUniKeyMobileDevice;
import com.nortafen.sdk.residential.legacy.ResidentialUniKeyMobileDevice_Factory;
import com.nortafen.sdk.residential.legacy.TimeSyncService;
import com.nortafen.sdk.residential.legacy.TimeSyncService_Factory;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.LockHistoryService;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.LockHistoryService_Factory;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local.SequenceNumberLocalDataStore;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local.SequenceNumberLocalDataStore_Factory;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.LockHistoryRemoteDataUpdater;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.LockHistoryRemoteDataUpdater_Factory;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.repo.LockHistoryRepository;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.repo.LockHistoryRepository_Factory;
import com.nortafen.sdk.residential.model.UniKeyMobileDevice;
import com.nortafen.sdk.residential.network.authorization.NonceClient;
import com.nortafen.sdk.residential.network.client.locks.LocksClient;
import com.nortafen.sdk.residential.network.rpu.RpuCommand;
import com.nortafen.sdk.residential.network.scheduling.NetworkWorkerFactory;
import com.nortafen.sdk.residential.network.scheduling.NetworkWorkerFactory_Factory;
import com.nortafen.sdk.residential.network.scheduling.UploadLockEventsScheduler;
import com.nortafen.sdk.residential.network.scheduling.UploadLockEventsScheduler_Factory;
import com.nortafen.sdk.residential.persistence.EmailSharedPrefsManager;
import com.nortafen.sdk.residential.persistence.EmailSharedPrefsManager_Factory;
import com.nortafen.sdk.residential.persistence.LockManagerImpl;
import com.nortafen.sdk.residential.persistence.LockManagerImpl_Factory;
import com.nortafen.sdk.residential.persistence.SharedPreferenceStore;
import com.nortafen.sdk.residential.persistence.SharedPreferenceStore_Factory;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore_Factory;
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore;
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore_Factory;
import com.nortafen.sdk.residential.protocol.handler.LockActionSuccessCallbackHandler;
import com.nortafen.sdk.residential.protocol.handler.LockActionSuccessCallbackHandler_Factory;
import com.nortafen.sdk.residential.protocol.handler.PostLegacyEventCallbackHandler;
import com.nortafen.sdk.residential.protocol.handler.PostLegacyEventCallbackHandler_Factory;
import com.nortafen.sdk.residential.usecase.UploadLockEvents;
import com.nortafen.sdk.service.CompatibilityService;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceClient;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceClient_Factory;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceConfiguration;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.crypto.Secret_Builder_Factory;
import com.nortafen.sdk.support.protocol.callback.BaseCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager_Factory;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate_Factory;
import com.nortafen.sdk.support.protocol.model.UniKeyDefaultProtocolMachine;
import com.nortafen.sdk.support.protocol.model.UniKeyDefaultProtocolMachine_Factory;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandDequeBuilder;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandDequeBuilder_Factory;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;
import dagger.internal.SingleCheck;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Provider;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Instances come only from the nested Builder because the constructor is private. Each component
 * owns its own scoped objects, so two components built from equal inputs do not share a database,
 * Bluetooth client or callback manager.
 */
public final class DaggerResidentialSdkComponent implements ResidentialSdkComponent {
    /**
     * Read directly by getDeviceModel; the same object is also wrapped in configurationProvider
     * for the provider graph.
     */
    private final Configuration configuration;

    /**
     * Read directly by getAccountStore and getSharedPreferences; contextProvider wraps the same
     * object for the providers built in initialize.
     */
    private final Context context;

    private Provider<ApplicationInfo> applicationInfoProvider;

    /**
     * Cached through SingleCheck and shared by both Retrofit stacks, the device-info store, the
     * data stores, the hardware service and the RPU command adapter.
     */
    private Provider<Moshi> provideMoshiProvider;

    private Provider<String> baseUrlProvider;

    /**
     * Bound to the builder's base URL. The nonce, user, hardware, locks and permission clients are
     * built on it, while the compatibility client uses a separate Retrofit whose factory receives
     * no base URL.
     */
    private Provider<Retrofit> provideBaseRetrofitProvider;

    private Provider<NonceClient> provideNonceClientProvider;

    private Provider<AppVersionInfo> providesAppVersionsProvider;

    private Provider<Context> contextProvider;

    private Provider<SharedPreferences> sharedPreferencesProvider;

    private Provider<AccountStore> accountStoreProvider;

    private Provider<AccountStoreBackedAccountProvider> accountStoreBackedAccountProvider;

    private Provider<Function0<String>> saltGeneratorProvider;

    /**
     * Holds the PasswordProvider instance that databaseProvider is built from, so the database
     * depends on the account store and the caller's salt generator.
     */
    private Provider<PasswordProvider> passwordProvider;

    /**
     * Scoped with DoubleCheck, so each of UniKeyDatabase, LockManagerImpl, AccountManager, the
     * sequence-number store, DataDelegateImpl and every LockAndPermissionStore receives the one
     * Database of this component.
     */
    private Provider<Database> databaseProvider;

    private Provider<UniKeyDatabase> uniKeyDatabaseProvider;

    private Provider<SharedPreferenceStore> sharedPreferenceStoreProvider;

    private Provider<EmailSharedPrefsManager> emailSharedPrefsManagerProvider;

    private Provider<LockManagerImpl> lockManagerImplProvider;

    private Provider<LockAndPermissionStore> lockAndPermissionStoreProvider;

    private Provider<AccountManager> accountManagerProvider;

    private Provider<ResidentialSdkDataStore> residentialSdkDataStoreProvider;

    private Provider<DeviceIdentifiers> provideDeviceIdentifiersProvider;

    private Provider<UserClient> provideUserClientProvider;

    private Provider<DataStore<SessionAuthentication>> provideSessionAuthenticationDataProvider;

    /**
     * Cached store of session authentication. Every API client that takes
     * provideSessionAuthenticationDataProvider and every AuthenticationService share it, so
     * authentication state passes between them through this store.
     */
    private Provider<ClearableDataStore<SessionAuthentication>> provideSessionAuthenticationDataStoreProvider;

    private Provider<AuthenticationService> authenticationServiceProvider;

    private Provider<HardwareClient> provideHardwareClientProvider;

    private Provider<LocksClient> provideLocksClientProvider;

    private Provider<PermissionClient> providePermissionClientProvider;

    private Provider<LocalBroadcastManager> provideLocalBroadcastManagerProvider;

    private Provider<NetworkWorkerFactory> networkWorkerFactoryProvider;

    private Provider<DeviceModel> deviceModelProvider;

    private Provider<Configuration> configurationProvider;

    private Provider<OkHttpClient> provideBaseOkHttpClientProvider;

    private Provider<Retrofit> provideCompatibilityRetrofitProvider;

    private Provider<CompatibilityClient> provideMobileDeviceCompatibilityClient$sdk_productionReleaseProvider;

    private Provider<DeviceInfoStore> deviceInfoStoreProvider;

    private Provider<DeviceInfoService> deviceInfoServiceProvider;

    private Provider<LockInformationRemoteDataUpdater> lockInformationRemoteDataUpdaterProvider;

    private Provider<LockInformationDataRepository> lockInformationDataRepositoryProvider;

    private Provider<TimeSyncService> timeSyncServiceProvider;

    private Provider<LockHistoryRemoteDataUpdater> lockHistoryRemoteDataUpdaterProvider;

    private Provider<SequenceNumberLocalDataStore> sequenceNumberLocalDataStoreProvider;

    private Provider<LockHistoryRepository> lockHistoryRepositoryProvider;

    private Provider<LockHistoryService> lockHistoryServiceProvider;

    private Provider<DataDelegateImpl> dataDelegateImplProvider;

    private Provider<CryptoDelegate> cryptoDelegateProvider;

    private Provider<PendingCommandDequeBuilder> pendingCommandDequeBuilderProvider;

    private Provider<Secret.Builder> builderProvider;

    private Provider<UniKeyDefaultProtocolMachine> uniKeyDefaultProtocolMachineProvider;

    private Provider<ResidentialUniKeyMobileDevice> residentialUniKeyMobileDeviceProvider;

    private Provider<RpuCommandRequestUseCaseImpl> rpuCommandRequestUseCaseImplProvider;

    private Provider<BroadcastReceiverObservableFactory> broadcastReceiverObservableFactoryProvider;

    private Provider<RemoteResidentialUniKeyMobileDevice> remoteResidentialUniKeyMobileDeviceProvider;

    private Provider<UniKeyMobileDevice> bindsRemoteUniKeyMobileDevice$sdk_productionReleaseProvider;

    private Provider<RemoteLockServiceInteractor> remoteLockServiceInteractorProvider;

    private Provider<RemoteLockService> bindsRemoteLockService$sdk_productionReleaseProvider;

    private Provider<BluetoothServiceClient> bluetoothServiceClientProvider;

    /**
     * Holds a DelegateFactory from the start of initialize; its get works only after setDelegate
     * has run at the end of initialize.
     */
    private Provider<UniKeyProtocolCallbackManager> uniKeyProtocolCallbackManagerProvider;

    private Provider<LockActionSuccessCallbackHandler> lockActionSuccessCallbackHandlerProvider;

    private Provider<UploadLockEvents> bindsUploadLockEventsProvider;

    private Provider<UploadLockEventsScheduler> uploadLockEventsSchedulerProvider;

    private Provider<WorkManager> provideWorkManagerProvider;

    private Provider<CompositeWorkerFactory> compositeWorkerFactoryProvider;

    /**
     * Two-element set of worker factories that CompositeWorkerFactory combines for WorkManager.
     */
    private Provider<Set<WorkerFactory>> setOfWorkerFactoryProvider;

    private Provider<SchedulerWorkerFactory> schedulerWorkerFactoryProvider;

    private Provider<PostLegacyEventCallbackHandler> postLegacyEventCallbackHandlerProvider;

    private Provider<Vibrator> providesVibrationServiceProvider;

    /**
     * Three-element set of protocol callbacks that the callback manager is built with.
     */
    private Provider<Set<BaseCallback<?>>> setOfBaseCallbackOfProvider;

    private Provider<List<UUID>> uuidProvider;

    private Provider<BluetoothServiceConfiguration> provideUKBServiceConfigurationSingleProvider;

    private Provider<DeviceCompatibilityService> deviceCompatibilityServiceProvider;

    private Provider<JsonAdapter<RpuCommand>> provideRpuCommandJsonAdapterProvider;

    private Provider<UniKeyCertificateStore> uniKeyCertificateStoreProvider;

    /**
     * Nothing beyond provider objects is created here. Every SDK object is built lazily on the
     * first get or on a call to services(), because initialize only wires providers and never
     * calls get.
     */
    private DaggerResidentialSdkComponent(Context contextParam,
                                          Configuration configurationParam, List<UUID> uuidParam,
                                          String baseUrlParam, ApplicationInfo applicationInfoParam,
                                          Function0<String> saltGeneratorParam) {
        // Stored before initialize runs because the private get methods read these fields rather
        // than the providers.
        this.context = contextParam;
        this.configuration = configurationParam;
        initialize(contextParam, configurationParam, uuidParam, baseUrlParam, applicationInfoParam, saltGeneratorParam);
    }

    /**
     * Returns a new, empty Builder on each call. All six setters must be called before build
     * succeeds.
     */
    public static ResidentialSdkComponent.Builder builder() {
        return new Builder();
    }

    /**
     * Builds a new AccountStore on every call instead of going through accountStoreProvider. That
     * provider is unscoped too, so neither path yields a shared instance.
     */
    private AccountStore getAccountStore() {
        return new AccountStore(context, getSharedPreferences());
    }

    /**
     * Each call gives a new AuthenticationService. The hardware, locks and permission clients get
     * their own instances through authenticationServiceProvider, so what these services share
     * lives in the cached session store and UniKeyDatabase, not in the service object.
     */
    private AuthenticationService getAuthenticationService() {
        return AuthenticationService_Factory.newInstance(provideUserClientProvider.get(), CommonSDKModule_ProvidesDeviceNameFactory.providesDeviceName(), provideSessionAuthenticationDataStoreProvider.get(), uniKeyDatabaseProvider.get());
    }

    /**
     * Builds a whole new HTTP stack for each call: logging interceptor, OkHttp client, Retrofit
     * and client, with only Moshi shared.
     */
    private CompatibilityClient getCompatibilityClient() {
        return CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory.provideMobileDeviceCompatibilityClient$sdk_productionRelease(getNamedRetrofit());
    }

    /**
     * getDeviceCompatibilityService is called four times here, and each call builds a separate
     * instance with its own DeviceInfoService and DeviceInfoStore. Only the Bluetooth client and
     * WorkManager inside are shared singletons.
     */
    private CompatibilityService getCompatibilityService() {
        return new CompatibilityService(getDeviceModel(), getDeviceCompatibilityService(), getDeviceCompatibilityService(), getDeviceCompatibilityService(), getCompatibilityUpdateScheduler(), getDeviceCompatibilityService(), getDeviceCompatibilityOverrideStore(), bluetoothServiceClientProvider.get());
    }

    /**
     * New scheduler per call; the WorkManager it wraps is the component's single instance, created
     * with the composite worker factory.
     */
    private CompatibilityUpdateScheduler getCompatibilityUpdateScheduler() {
        return new CompatibilityUpdateScheduler(provideWorkManagerProvider.get(), WorkManagerModule_ProvideConstraintsFactory.provideConstraints(), CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory.provideListenableWorkerClassName());
    }

    /**
     * Reads the same preferences source as DeviceInfoStore and AccountStore, obtained fresh
     * through getSharedPreferences.
     */
    private DeviceCompatibilityOverrideStore getDeviceCompatibilityOverrideStore() {
        return new DeviceCompatibilityOverrideStore(getSharedPreferences());
    }

    /**
     * Direct counterpart of deviceCompatibilityServiceProvider, which only SchedulerWorkerFactory
     * uses. Here a new DeviceInfoService and a second, separate DeviceInfoStore are built on each
     * call.
     */
    private DeviceCompatibilityService getDeviceCompatibilityService() {
        return new DeviceCompatibilityService(getDeviceInfoService(), getDeviceInfoStore(), bluetoothServiceClientProvider.get());
    }

    private DeviceInfoService getDeviceInfoService() {
        // The DeviceInfoStore passed here is a different object from the one the enclosing
        // DeviceCompatibilityService receives. Both wrap preferences from getSharedPreferences and
        // the shared Moshi.
        return new DeviceInfoService(getCompatibilityClient(), getDeviceInfoStore());
    }

    private DeviceInfoStore getDeviceInfoStore() {
        return new DeviceInfoStore(getSharedPreferences(), provideMoshiProvider.get());
    }

    private DeviceModel getDeviceModel() {
        // Recomputed from the stored configuration on every call; no DeviceModel is cached.
        return CommonSDKModule_DeviceModelFactory.deviceModel(configuration);
    }

    private HardwareService getHardwareService() {
        // Each call builds a fresh ResidentialSdkDataStore and LegacyKeyStore. The callback
        // manager and pending-command builder are the singletons that the protocol machine and
        // ResidentialUniKeyMobileDevice also use.
        return HardwareService_Factory.newInstance(getResidentialSdkDataStore(), provideHardwareClientProvider.get(), uniKeyProtocolCallbackManagerProvider.get(), pendingCommandDequeBuilderProvider.get(), getLegacyKeyStore(), provideMoshiProvider.get());
    }

    private KeyService getKeyService() {
        // Fresh data store per call. providePermissionClientProvider is assigned late in
        // initialize, which does not matter here because it is only read when this method runs.
        return KeyService_Factory.newInstance(getResidentialSdkDataStore(), providePermissionClientProvider.get());
    }

    private LegacyKeyStore getLegacyKeyStore() {
        // Wraps a new LockAndPermissionStore, so two legacy key stores never share the store
        // object, only its database.
        return new LegacyKeyStore(getLockAndPermissionStore());
    }

    private LockAndPermissionStore getLockAndPermissionStore() {
        // DoubleCheck.lazy defers reading LockManagerImpl until the store first needs it. Because
        // lockManagerImplProvider is scoped, the Lazy always resolves to the component's single
        // LockManagerImpl.
        return LockAndPermissionStore_Factory.newInstance(databaseProvider.get(), DoubleCheck.lazy(lockManagerImplProvider));
    }

    private OkHttpClient getNamedOkHttpClient() {
        // A new logging interceptor and OkHttp client on each call; nothing here is cached.
        return CommonCompatibilityModule_ProvideBaseOkHttpClientFactory.provideBaseOkHttpClient(CommonNetworkModule_ProvideHttpLoggingInterceptorFactory.provideHttpLoggingInterceptor());
    }

    private Retrofit getNamedRetrofit() {
        // Compatibility Retrofit built from a fresh OkHttp client and the shared Moshi. Unlike
        // provideBaseRetrofitProvider, it gets no base URL from the builder.
        return CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory.provideCompatibilityRetrofit(getNamedOkHttpClient(), provideMoshiProvider.get());
    }

    private ResidentialSdkDataStore getResidentialSdkDataStore() {
        // New instance per call, combining shared parts (Moshi, UniKeyDatabase, email manager,
        // account manager) with a fresh AccountStore and LockAndPermissionStore.
        return new ResidentialSdkDataStore(provideMoshiProvider.get(), getAccountStore(), uniKeyDatabaseProvider.get(), emailSharedPrefsManagerProvider.get(), getLockAndPermissionStore(), accountManagerProvider.get());
    }

    private SharedPreferences getSharedPreferences() {
        // Asks the module on every call; this class keeps no reference to the result.
        return CommonSDKModule_SharedPreferencesFactory.sharedPreferences(context);
    }

    /**
     * Order matters: each factory stores the provider references passed to it at the moment it is
     * created. A field must therefore be assigned before any later line passes it, or the factory
     * keeps a null provider. The one planned exception is the callback manager, handed out early
     * as a placeholder.
     */
    private void initialize(final Context contextParam,
                            final Configuration configurationParam, final List<UUID> uuidParam,
                            final String baseUrlParam, final ApplicationInfo applicationInfoParam,
                            final Function0<String> saltGeneratorParam) {
        this.applicationInfoProvider = InstanceFactory.create(applicationInfoParam);
        // SingleCheck does not lock. Two threads asking for Moshi at the same time could each
        // build one before a value is cached; after that every caller gets the cached instance.
        this.provideMoshiProvider = SingleCheck.provider(CommonNetworkModule_ProvideMoshiFactory.create());
        this.baseUrlProvider = InstanceFactory.create(baseUrlParam);
        // Depends on the two providers just above, which is why they come first.
        this.provideBaseRetrofitProvider = SingleCheck.provider(CommonNetworkModule_ProvideBaseRetrofitFactory.create(provideMoshiProvider, baseUrlProvider));
        this.provideNonceClientProvider = SingleCheck.provider(CommonApiClientModule_ProvideNonceClientFactory.create(provideBaseRetrofitProvider));
        this.contextProvider = InstanceFactory.create(contextParam);
        // Unscoped, so every get reads app versions again through the module.
        this.providesAppVersionsProvider = CommonSDKModule_ProvidesAppVersionsFactory.create(contextProvider);
        this.sharedPreferencesProvider = CommonSDKModule_SharedPreferencesFactory.create(contextProvider);
        this.accountStoreProvider = AccountStore_Factory.create(contextProvider, sharedPreferencesProvider);
        this.accountStoreBackedAccountProvider = AccountStoreBackedAccountProvider_Factory.create(accountStoreProvider);
        this.saltGeneratorProvider = InstanceFactory.create(saltGeneratorParam);
        // The raw cast lets the AccountStoreBackedAccountProvider provider fill the parameter
        // PasswordProvider_Factory declares. Generics are erased, so no conversion happens at run
        // time, and other raw casts below work the same way.
        this.passwordProvider = SingleCheck.provider(PasswordProvider_Factory.create(contextProvider, (Provider) accountStoreBackedAccountProvider, saltGeneratorProvider));
        // DoubleCheck locks on the first get, so only one Database is built even when threads
        // race.
        this.databaseProvider = DoubleCheck.provider(Database_Factory.create(contextProvider, passwordProvider));
        this.uniKeyDatabaseProvider = DoubleCheck.provider(UniKeyDatabase_Factory.create(databaseProvider, contextProvider));
        this.sharedPreferenceStoreProvider = SharedPreferenceStore_Factory.create(sharedPreferencesProvider);
        this.emailSharedPrefsManagerProvider = DoubleCheck.provider(EmailSharedPrefsManager_Factory.create(sharedPreferenceStoreProvider));
        this.lockManagerImplProvider = DoubleCheck.provider(LockManagerImpl_Factory.create(databaseProvider));
        // Unscoped: each ResidentialSdkDataStore built through the provider gets a new
        // LockAndPermissionStore, all backed by the same Database and LockManagerImpl.
        this.lockAndPermissionStoreProvider = LockAndPermissionStore_Factory.create(databaseProvider, lockManagerImplProvider);
        this.accountManagerProvider = DoubleCheck.provider(AccountManager_Factory.create(contextProvider, databaseProvider));
        // Unscoped, so each get builds a new data store; its Moshi, database, email manager and
        // account manager are the shared ones, while its AccountStore is new.
        this.residentialSdkDataStoreProvider = ResidentialSdkDataStore_Factory.create(provideMoshiProvider, accountStoreProvider, uniKeyDatabaseProvider, emailSharedPrefsManagerProvider, lockAndPermissionStoreProvider, accountManagerProvider);
        // Combines application info, app versions and the data store. It is recomputed per get and
        // passed to every authenticated API client.
        this.provideDeviceIdentifiersProvider = CommonSDKModule_ProvideDeviceIdentifiersFactory.create(applicationInfoProvider, providesAppVersionsProvider, (Provider) residentialSdkDataStoreProvider);
        this.provideUserClientProvider = SingleCheck.provider(ResidentialApiClientModule_ProvideUserClientFactory.create(applicationInfoProvider, provideBaseRetrofitProvider, provideNonceClientProvider, provideDeviceIdentifiersProvider));
        // Built from a ResidentialSdkDataStore; because this provider caches, the clients and
        // every AuthenticationService use the first store instance.
        this.provideSessionAuthenticationDataStoreProvider = SingleCheck.provider(ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataStoreFactory.create((Provider) residentialSdkDataStoreProvider));
        // Produced from the clearable store provider above, so it must be assigned after it.
        this.provideSessionAuthenticationDataProvider = SingleCheck.provider(ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataFactory.create(provideSessionAuthenticationDataStoreProvider));
        // Unscoped: each API client below gets its own AuthenticationService, wired to the same
        // user client, session store and UniKeyDatabase.
        this.authenticationServiceProvider = AuthenticationService_Factory.create(provideUserClientProvider, CommonSDKModule_ProvidesDeviceNameFactory.create(), provideSessionAuthenticationDataStoreProvider, uniKeyDatabaseProvider);
        // The hardware, locks and permission clients are built from the same five inputs and
        // cached with SingleCheck.
        this.provideHardwareClientProvider = SingleCheck.provider(ResidentialApiClientModule_ProvideHardwareClientFactory.create(provideBaseRetrofitProvider, provideNonceClientProvider, provideSessionAuthenticationDataProvider, authenticationServiceProvider, provideDeviceIdentifiersProvider));
        this.provideLocksClientProvider = SingleCheck.provider(ResidentialApiClientModule_ProvideLocksClientFactory.create(provideBaseRetrofitProvider, provideNonceClientProvider, provideSessionAuthenticationDataProvider, authenticationServiceProvider, provideDeviceIdentifiersProvider));
        this.provideLocalBroadcastManagerProvider = CommonBluetoothModule_ProvideLocalBroadcastManagerFactory.create(contextProvider);
        // Only the locks client, broadcast manager, account manager and lock manager reach network
        // workers; it becomes one of the two WorkManager worker factories.
        this.networkWorkerFactoryProvider = NetworkWorkerFactory_Factory.create(provideLocksClientProvider, provideLocalBroadcastManagerProvider, accountManagerProvider, (Provider) lockManagerImplProvider);
        this.configurationProvider = InstanceFactory.create(configurationParam);
        this.deviceModelProvider = CommonSDKModule_DeviceModelFactory.create(configurationProvider);
        // Unscoped chain: each get of the compatibility client below builds a new interceptor,
        // OkHttp client and Retrofit.
        this.provideBaseOkHttpClientProvider = CommonCompatibilityModule_ProvideBaseOkHttpClientFactory.create(CommonNetworkModule_ProvideHttpLoggingInterceptorFactory.create());
        this.provideCompatibilityRetrofitProvider = CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory.create(provideBaseOkHttpClientProvider, provideMoshiProvider);
        this.provideMobileDeviceCompatibilityClient$sdk_productionReleaseProvider = CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory.create(provideCompatibilityRetrofitProvider);
        this.deviceInfoStoreProvider = DeviceInfoStore_Factory.create(sharedPreferencesProvider, provideMoshiProvider);
        this.deviceInfoServiceProvider = DeviceInfoService_Factory.create(provideMobileDeviceCompatibilityClient$sdk_productionReleaseProvider, (Provider) deviceInfoStoreProvider);
        // Placeholder for a dependency cycle; its delegate is set once the callback set exists.
        this.uniKeyProtocolCallbackManagerProvider = new DelegateFactory<>();
        this.lockInformationRemoteDataUpdaterProvider = DoubleCheck.provider(LockInformationRemoteDataUpdater_Factory.create(contextProvider));
        // MemoryDataStore is unscoped, but the repository is scoped, so the repository keeps one
        // in-memory store for the life of the component.
        this.lockInformationDataRepositoryProvider = DoubleCheck.provider(LockInformationDataRepository_Factory.create(lockInformationRemoteDataUpdaterProvider, MemoryDataStore_Factory.create()));
        this.timeSyncServiceProvider = DoubleCheck.provider(TimeSyncService_Factory.create(lockInformationDataRepositoryProvider));
        this.lockHistoryRemoteDataUpdaterProvider = DoubleCheck.provider(LockHistoryRemoteDataUpdater_Factory.create(contextProvider));
        // Sequence numbers are kept through the shared Database, not through preferences.
        this.sequenceNumberLocalDataStoreProvider = DoubleCheck.provider(SequenceNumberLocalDataStore_Factory.create(databaseProvider));
        this.lockHistoryRepositoryProvider = DoubleCheck.provider(LockHistoryRepository_Factory.create((Provider) lockHistoryRemoteDataUpdaterProvider, sequenceNumberLocalDataStoreProvider));
        this.lockHistoryServiceProvider = DoubleCheck.provider(LockHistoryService_Factory.create(lockHistoryRepositoryProvider, (Provider) lockManagerImplProvider));
        this.uniKeyCertificateStoreProvider = DoubleCheck.provider(UniKeyCertificateStore_Factory.create(sharedPreferenceStoreProvider, contextProvider));
        // Receives the callback-manager placeholder before its delegate is set. Building
        // DataDelegateImpl early would fail, but its first get happens only after initialize has
        // finished.
        this.dataDelegateImplProvider = DoubleCheck.provider(DataDelegateImpl_Factory.create(contextProvider, uniKeyProtocolCallbackManagerProvider, (Provider) accountStoreBackedAccountProvider, provideLocalBroadcastManagerProvider, timeSyncServiceProvider, lockHistoryServiceProvider, uniKeyCertificateStoreProvider, databaseProvider, (Provider) lockManagerImplProvider));
        this.cryptoDelegateProvider = DoubleCheck.provider(CryptoDelegate_Factory.create());
        this.pendingCommandDequeBuilderProvider = DoubleCheck.provider(PendingCommandDequeBuilder_Factory.create());
        // Unscoped: each get returns a new Secret.Builder over the shared DataDelegateImpl and
        // CryptoDelegate and a new data store.
        this.builderProvider = Secret_Builder_Factory.create((Provider) dataDelegateImplProvider, cryptoDelegateProvider, (Provider) residentialSdkDataStoreProvider);
        // Part of a loop: the machine needs the callback manager, whose callbacks include the
        // Bluetooth client, which needs the configuration built from this machine. Its only
        // consumer here is that scoped configuration, so one machine is built per component.
        this.uniKeyDefaultProtocolMachineProvider = UniKeyDefaultProtocolMachine_Factory.create((Provider) dataDelegateImplProvider, cryptoDelegateProvider, uniKeyProtocolCallbackManagerProvider, (Provider) pendingCommandDequeBuilderProvider, builderProvider, (Provider) residentialSdkDataStoreProvider);
        this.uuidProvider = InstanceFactory.create(uuidParam);
        // Built once from the advertise and scan settings builders, the protocol machine, the
        // configuration and the builder's UUID list.
        this.provideUKBServiceConfigurationSingleProvider = DoubleCheck.provider(CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory.create(CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory.create(), CommonBluetoothModule_ProvideScanSettingsBuilderFactory.create(), (Provider) uniKeyDefaultProtocolMachineProvider, configurationProvider, uuidProvider));
        // Scoped, so the same client serves compatibility checks, services() and the protocol
        // callback set.
        this.bluetoothServiceClientProvider = DoubleCheck.provider(BluetoothServiceClient_Factory.create(contextProvider, provideUKBServiceConfigurationSingleProvider));
        // Unscoped counterpart of getDeviceCompatibilityService, used only by
        // SchedulerWorkerFactory.
        this.deviceCompatibilityServiceProvider = DeviceCompatibilityService_Factory.create(deviceInfoServiceProvider, (Provider) deviceInfoStoreProvider, bluetoothServiceClientProvider);
        this.schedulerWorkerFactoryProvider = SchedulerWorkerFactory_Factory.create(deviceModelProvider, (Provider) deviceCompatibilityServiceProvider);
        // builder(2, 0) means two single-element providers and no collection providers. Both
        // factories are unscoped, so each get of the set builds both anew.
        this.setOfWorkerFactoryProvider = SetFactory.<WorkerFactory>builder(2, 0).addProvider(networkWorkerFactoryProvider).addProvider(schedulerWorkerFactoryProvider).build();
        this.compositeWorkerFactoryProvider = CompositeWorkerFactory_Factory.create(setOfWorkerFactoryProvider);
        // Scoped, so the composite worker factory is requested once, when the single WorkManager
        // is first created.
        this.provideWorkManagerProvider = DoubleCheck.provider(WorkManagerModule_ProvideWorkManagerFactory.create(contextProvider, (Provider) compositeWorkerFactoryProvider));
        this.uploadLockEventsSchedulerProvider = UploadLockEventsScheduler_Factory.create(provideWorkManagerProvider, WorkManagerModule_ProvideConstraintsFactory.create());
        // The raw cast lets the scheduler serve as the UploadLockEvents binding; SingleCheck makes
        // handler instances share one scheduler.
        this.bindsUploadLockEventsProvider = SingleCheck.provider((Provider) uploadLockEventsSchedulerProvider);
        this.postLegacyEventCallbackHandlerProvider = PostLegacyEventCallbackHandler_Factory.create(bindsUploadLockEventsProvider, accountManagerProvider);
        this.providesVibrationServiceProvider = ProtocolCallbackHandlerModule_ProvidesVibrationServiceFactory.create(contextProvider);
        this.lockActionSuccessCallbackHandlerProvider = LockActionSuccessCallbackHandler_Factory.create(providesVibrationServiceProvider, (Provider) lockManagerImplProvider, provideLocalBroadcastManagerProvider);
        // builder(3, 0) for three callbacks. The post-legacy and lock-action handlers are
        // unscoped, but the set is read only by the scoped callback manager, so each is built
        // once, when the manager is first created.
        this.setOfBaseCallbackOfProvider = SetFactory.<BaseCallback<?>>builder(3, 0).addProvider(postLegacyEventCallbackHandlerProvider).addProvider(lockActionSuccessCallbackHandlerProvider).addProvider(bluetoothServiceClientProvider).build();
        // Must run after setOfBaseCallbackOfProvider exists and only once, since DelegateFactory
        // rejects a second delegate; any get on the placeholder before this point throws
        // IllegalStateException.
        DelegateFactory.setDelegate(uniKeyProtocolCallbackManagerProvider, DoubleCheck.provider(UniKeyProtocolCallbackManager_Factory.create(CommonSDKModule_ProvideHandlerFactory.create(), setOfBaseCallbackOfProvider)));
        // Assigned after the loop is closed. Its inputs were set earlier, and it is read only when
        // getKeyService runs.
        this.providePermissionClientProvider = SingleCheck.provider(ResidentialApiClientModule_ProvidePermissionClientFactory.create(provideBaseRetrofitProvider, provideNonceClientProvider, provideSessionAuthenticationDataProvider, authenticationServiceProvider, provideDeviceIdentifiersProvider));
        // Scoped; shares the pending-command builder, Bluetooth client, data delegate and callback
        // manager with services() and the hardware service.
        this.residentialUniKeyMobileDeviceProvider = DoubleCheck.provider(ResidentialUniKeyMobileDevice_Factory.create((Provider) pendingCommandDequeBuilderProvider, (Provider) bluetoothServiceClientProvider, dataDelegateImplProvider, uniKeyProtocolCallbackManagerProvider));
        this.provideRpuCommandJsonAdapterProvider = SingleCheck.provider(ResidentialSdkComponent_Module_ProvideRpuCommandJsonAdapterFactory.create(provideMoshiProvider));
        // Unscoped, so the remote device and the remote lock service below each get their own
        // use-case instance.
        this.rpuCommandRequestUseCaseImplProvider = RpuCommandRequestUseCaseImpl_Factory.create(contextProvider, provideRpuCommandJsonAdapterProvider);
        this.broadcastReceiverObservableFactoryProvider = BroadcastReceiverObservableFactory_Factory.create(provideLocalBroadcastManagerProvider);
        this.remoteResidentialUniKeyMobileDeviceProvider = RemoteResidentialUniKeyMobileDevice_Factory.create((Provider) rpuCommandRequestUseCaseImplProvider, broadcastReceiverObservableFactoryProvider);
        // The cast binds the implementation to UniKeyMobileDevice, and DoubleCheck keeps one
        // remote device per component.
        this.bindsRemoteUniKeyMobileDevice$sdk_productionReleaseProvider = DoubleCheck.provider((Provider) remoteResidentialUniKeyMobileDeviceProvider);
        this.remoteLockServiceInteractorProvider = RemoteLockServiceInteractor_Factory.create((Provider) rpuCommandRequestUseCaseImplProvider);
        // Scoped binding of RemoteLockService to the interactor, built over its own RPU use case.
        this.bindsRemoteLockService$sdk_productionReleaseProvider = DoubleCheck.provider((Provider) remoteLockServiceInteractorProvider);
    }

    @Override
    public UniKey.Services services() {
        // Each call returns a new Services object. Entries from scoped providers are identical
        // across calls, while the authentication, hardware, key and compatibility services and the
        // lock-and-permission store are built fresh each time.
        return new UniKey.Services(getAuthenticationService(), getHardwareService(), getKeyService(), dataDelegateImplProvider.get(), bluetoothServiceClientProvider.get(), pendingCommandDequeBuilderProvider.get(), uniKeyProtocolCallbackManagerProvider.get(), residentialUniKeyMobileDeviceProvider.get(), bindsRemoteUniKeyMobileDevice$sdk_productionReleaseProvider.get(), lockManagerImplProvider.get(), getLockAndPermissionStore(), accountManagerProvider.get(), uniKeyDatabaseProvider.get(), databaseProvider.get(), getCompatibilityService(), bindsRemoteLockService$sdk_productionReleaseProvider.get());
    }

    /**
     * Collects the six inputs. Each setter rejects null at once through checkNotNull with a
     * NullPointerException, and a repeated call replaces the earlier value.
     */
    private static final class Builder implements ResidentialSdkComponent.Builder {
        private Context context;

        private Configuration configuration;

        private List<UUID> uuids;

        private String baseUrl;

        private ApplicationInfo applicationInfo;

        private Function0<String> saltGenerator;

        @Override
        public Builder configuration(Configuration configuration) {
            this.configuration = Preconditions.checkNotNull(configuration);
            return this;
        }

        @Override
        public Builder uuid(List<UUID> uuid) {
            // The list reference is kept as given and later reaches the Bluetooth service
            // configuration through uuidProvider.
            this.uuids = Preconditions.checkNotNull(uuid);
            return this;
        }

        @Override
        public Builder context(Context context) {
            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = Preconditions.checkNotNull(baseUrl);
            return this;
        }

        @Override
        public Builder applicationInfo(ApplicationInfo applicationInfo) {
            this.applicationInfo = Preconditions.checkNotNull(applicationInfo);
            return this;
        }

        @Override
        public Builder saltGenerator(Function0<String> saltGenerator) {
            // The explicit type argument keeps the checked value typed as Function0<String> for
            // the field assignment.
            this.saltGenerator = Preconditions.<Function0<String>>checkNotNull(saltGenerator);
            return this;
        }

        @Override
        public ResidentialSdkComponent build() {
            // Checks run in this order, and the first unset input throws IllegalStateException
            // naming its class. For example, a builder given everything except baseUrl fails here
            // with String in the message.
            Preconditions.checkBuilderRequirement(context, Context.class);
            Preconditions.checkBuilderRequirement(configuration, Configuration.class);
            Preconditions.checkBuilderRequirement(uuids, List.class);
            Preconditions.checkBuilderRequirement(baseUrl, String.class);
            Preconditions.checkBuilderRequirement(applicationInfo, ApplicationInfo.class);
            Preconditions.checkBuilderRequirement(saltGenerator, Function0.class);
            // Fields stay set after build, so calling build again yields a second component with
            // its own singletons from the same inputs.
            return new DaggerResidentialSdkComponent(context, configuration, uuids, baseUrl, applicationInfo, saltGenerator);
        }
    }
}
