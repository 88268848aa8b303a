/*
 * Turns four caller-supplied values (context, configuration, application info and a salt
 * generator) into the object graph behind the SDK's public services, using Dagger providers that
 * build nothing until first asked. The constructor runs initialize once, and initialize assigns
 * every provider field in dependency order, because each factory captures the provider objects it
 * is given at that moment. services and updateServerPublicCertificateUseCase are the only ways
 * out: they pull cached instances from scoped providers and build some collaborators fresh through
 * the private get methods. The two HTTP stacks, the two SQLite-backed stores, the Bluetooth
 * protocol stack and the WorkManager compatibility scheduler all draw on the same cached Moshi,
 * base Retrofit and context.
 */
package com.nortafen.sdk.commercial;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;

import com.squareup.moshi.Moshi;
import com.squareup.sqldelight.SqlDelightStatement;
import com.nortafen.sdk.AppVersionInfo;
import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.commercial.bluetooth.DataDelegateUniKeyMobileDevice;
import com.nortafen.sdk.commercial.bluetooth.DataDelegateUniKeyMobileDevice_Factory;
import com.nortafen.sdk.commercial.bluetooth.NetworkUpgradeInfoSource;
import com.nortafen.sdk.commercial.bluetooth.NetworkUpgradeInfoSource_Factory;
import com.nortafen.sdk.commercial.dagger.modules.AuthNetworkModule_ProvideAuthRetrofitFactory;
import com.nortafen.sdk.commercial.dagger.modules.AuthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory;
import com.nortafen.sdk.commercial.dagger.modules.AuthNetworkModule_ProvideUniKeyInterceptorFactory;
import com.nortafen.sdk.commercial.dagger.modules.BaseNetworkModule_ProvideVersionedBaseUrlFactory;
import com.nortafen.sdk.commercial.dagger.modules.BluetoothModule_ProvideDataDelegateFactory;
import com.nortafen.sdk.commercial.dagger.modules.BluetoothModule_ProvideGattServiceUUIDFactory;
import com.nortafen.sdk.commercial.dagger.modules.BluetoothModule_ProvideInteractionStateStoreFactory;
import com.nortafen.sdk.commercial.dagger.modules.DataModule_ProvideSQLiteOpenHelperConfigurationFactory;
import com.nortafen.sdk.commercial.dagger.modules.DataModule_ProvideSupportSqliteDatabaseFactory;
import com.nortafen.sdk.commercial.dagger.modules.DataModule_ProvidesSupportSQLiteOpenHelperFactoryFactory;
import com.nortafen.sdk.commercial.dagger.modules.UnauthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory;
import com.nortafen.sdk.commercial.dagger.modules.UnauthNetworkModule_ProvideUnauthRetrofitFactory;
import com.nortafen.sdk.commercial.dagger.modules.UnauthNetworkModule_ProvideUniKeyInterceptorFactory;
import com.nortafen.sdk.commercial.dagger.modules.UseCaseModule_DeleteReadersSqlStatement$sdk_productionReleaseFactory;
import com.nortafen.sdk.commercial.dagger.swapablemodules.ApiClientModule;
import com.nortafen.sdk.commercial.dagger.swapablemodules.ApiClientModule_ProvideDeviceCredentialClientFactory;
import com.nortafen.sdk.commercial.dagger.swapablemodules.ApiClientModule_ProvideDeviceNotificationsClientFactory;
import com.nortafen.sdk.commercial.dagger.swapablemodules.ApiClientModule_ProvideDeviceRegistrationClientFactory;
import com.nortafen.sdk.commercial.dagger.swapablemodules.ApiClientModule_ProvideOrganizationClientFactory;
import com.nortafen.sdk.commercial.data.devicecredential.DatabaseDeviceCredentialDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.DatabaseDeviceCredentialDataStore_Factory;
import com.nortafen.sdk.commercial.data.devicecredential.NetworkDatabaseDeviceCredentialSyncedDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.NetworkDatabaseDeviceCredentialSyncedDataStore_Factory;
import com.nortafen.sdk.commercial.data.devicecredential.NetworkDeviceCredentialDataSource;
import com.nortafen.sdk.commercial.data.devicecredential.NetworkDeviceCredentialDataSource_Factory;
import com.nortafen.sdk.commercial.data.devicecredential.capability.CapabilityDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.capability.DatabaseCapabilityDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.capability.DatabaseCapabilityDataStore_Factory;
import com.nortafen.sdk.commercial.data.organization.DatabaseOrganizationDataStore;
import com.nortafen.sdk.commercial.data.organization.DatabaseOrganizationDataStore_Factory;
import com.nortafen.sdk.commercial.data.organization.NetworkOtaUpdateParameterizedDataSource;
import com.nortafen.sdk.commercial.data.organization.NetworkOtaUpdateParameterizedDataSource_Factory;
import com.nortafen.sdk.commercial.data.organization.SoftwareUpdateSyncedDataSource;
import com.nortafen.sdk.commercial.data.organization.SoftwareUpdateSyncedDataSource_Factory;
import com.nortafen.sdk.commercial.data.reader.DatabaseReaderWriteOnlyDataStore;
import com.nortafen.sdk.commercial.data.reader.DatabaseReaderWriteOnlyDataStore_Factory;
import com.nortafen.sdk.commercial.data.reader.NetworkDatabaseReaderSyncedDataSource;
import com.nortafen.sdk.commercial.data.reader.NetworkDatabaseReaderSyncedDataSource_Factory;
import com.nortafen.sdk.commercial.data.reader.NetworkReaderDataStore;
import com.nortafen.sdk.commercial.data.reader.NetworkReaderDataStore_Factory;
import com.nortafen.sdk.commercial.data.reader.ReaderDataStore;
import com.nortafen.sdk.commercial.model.Bluetooth;
import com.nortafen.sdk.commercial.model.Bluetooth_Factory;
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import com.nortafen.sdk.commercial.network.AccountStoreBackedAccountProvider;
import com.nortafen.sdk.commercial.network.AccountStoreBackedAccountProvider_Factory;
import com.nortafen.sdk.commercial.network.SmartReaderAuthHeaderProvider;
import com.nortafen.sdk.commercial.network.SmartReaderAuthHeaderProvider_Factory;
import com.nortafen.sdk.commercial.network.admin.AdminClient;
import com.nortafen.sdk.commercial.network.admin.values.GetSoftwareUpdateResponse;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient;
import com.nortafen.sdk.commercial.network.wallet.DeviceNotificationsClient;
import com.nortafen.sdk.commercial.network.wallet.DeviceRegistrationClient;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.persistence.AccountStore;
import com.nortafen.sdk.commercial.persistence.AccountStore_Factory;
import com.nortafen.sdk.commercial.persistence.SmartReaderSqliteOpenHelperCallback_Factory;
import com.nortafen.sdk.commercial.usecase.impl.DeleteReadersImpl;
import com.nortafen.sdk.commercial.usecase.impl.DeleteReadersImpl_Factory;
import com.nortafen.sdk.commercial.usecase.impl.ReconcileCredentialsImpl;
import com.nortafen.sdk.commercial.usecase.impl.ReconcileCredentialsImpl_Factory;
import com.nortafen.sdk.commercial.usecase.impl.UpdateReaderNameImpl;
import com.nortafen.sdk.commercial.usecase.impl.UpdateReaderNameImpl_Factory;
import com.nortafen.sdk.commercial.usecase.impl.UpdateServerPublicCertificateInteractor;
import com.nortafen.sdk.commercial.usecase.impl.UpdateServerPublicCertificateInteractor_Factory;
import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;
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
import com.nortafen.sdk.common.dagger.CommonBluetoothModule_ProvideScanSettingsBuilderFactory;
import com.nortafen.sdk.common.dagger.CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideBaseOkHttpClientFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideBaseOkHttpClientFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideBaseRetrofitFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideHttpLoggingInterceptorFactory;
import com.nortafen.sdk.common.dagger.CommonNetworkModule_ProvideMoshiFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_DeviceModelFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvideDeviceIdentifiersFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvideHandlerFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_ProvidesAppVersionsFactory;
import com.nortafen.sdk.common.dagger.CommonSDKModule_SharedPreferencesFactory;
import com.nortafen.sdk.common.dagger.WorkManagerModule_ProvideConstraintsFactory;
import com.nortafen.sdk.common.dagger.WorkManagerModule_ProvideWorkManagerFactory;
import com.nortafen.sdk.common.dagger.swapablemodules.CommonApiClientModule_ProvideNonceClientFactory;
import com.nortafen.sdk.common.dagger.swapablemodules.CommonApiClientModule_ProvideServerInfoClientFactory;
import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.common.persistence.Database_Factory;
import com.nortafen.sdk.common.persistence.PasswordProvider;
import com.nortafen.sdk.common.persistence.PasswordProvider_Factory;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.common.persistence.UniKeyDatabase_Factory;
import com.nortafen.sdk.common.sync.CacheFirstSyncedDataSourceObservableFactory_Factory;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.ParameterizedDataSource;
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory;
import com.nortafen.sdk.common.sync.WriteOnlyDataStore;
import com.nortafen.sdk.common.usecase.UpdateServerPublicCertificate;
import com.nortafen.sdk.common.work.CompositeWorkerFactory;
import com.nortafen.sdk.common.work.CompositeWorkerFactory_Factory;
import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider;
import com.nortafen.sdk.residential.network.authorization.NonceClient;
import com.nortafen.sdk.residential.network.authorization.ServerInfoClient;
import com.nortafen.sdk.residential.network.authorization.UnauthenticatedHeaderProvider;
import com.nortafen.sdk.residential.network.authorization.UnauthenticatedHeaderProvider_Factory;
import com.nortafen.sdk.residential.persistence.DefaultSdkDataStore;
import com.nortafen.sdk.residential.persistence.DefaultSdkDataStore_Factory;
import com.nortafen.sdk.residential.persistence.LockManagerImpl;
import com.nortafen.sdk.residential.persistence.LockManagerImpl_Factory;
import com.nortafen.sdk.residential.persistence.SharedPreferenceStore;
import com.nortafen.sdk.residential.persistence.SharedPreferenceStore_Factory;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore_Factory;
import com.nortafen.sdk.service.CompatibilityService;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceClient;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceClient_Factory;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceConfiguration;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.crypto.SecretBuilderFactory;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager_Factory;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegateFactory;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.UniKeyDefaultProtocolMachine;
import com.nortafen.sdk.support.protocol.model.UniKeyDefaultProtocolMachineFactory;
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
 * The unchecked and rawtypes suppressions cover the raw (Provider) casts in initialize. Those
 * casts hand a concrete class's provider to a factory parameter typed for an interface or
 * supertype, and hand a cached or delegating provider on under another type.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
final class DaggerSdkComponent implements SdkComponent {
  // Kept as a plain field because getDeviceModel reads it directly on every call. The provider
  // graph uses configurationProvider, which wraps this same object.
  private final Configuration configuration;

  // Read by getSharedPreferences, which resolves preferences from this context on each call. The
  // provider graph uses contextProvider instead, which wraps the same object.
  private final Context context;

  // Wrapped in SingleCheck, so after the first get the same Moshi goes to the base Retrofit,
  // DeviceInfoStore, the compatibility Retrofit and UpdateReaderNameImpl. SingleCheck takes no
  // lock, so two threads racing on the first get may each build one.
  private Provider<Moshi> provideMoshiProvider;

  private Provider<ApplicationInfo> applicationInfoProvider;

  private Provider<Configuration> configurationProvider;

  private Provider<List<UUID>> provideGattServiceUUIDProvider;

  private Provider<Context> contextProvider;

  // Unscoped, and its only consumer is the WorkManager provider. That provider is
  // DoubleCheck-wrapped, so in practice it is built once per component.
  private Provider<CompositeWorkerFactory> compositeWorkerFactoryProvider;

  private Provider<AppVersionInfo> providesAppVersionsProvider;

  private Provider<SharedPreferences> sharedPreferencesProvider;

  // Holds the caller's salt function exactly as given. Its only consumer is PasswordProvider.
  private Provider<Function0<String>> saltGeneratorProvider;

  private Provider<AccountStore> accountStoreProvider;

  private Provider<AccountStoreBackedAccountProvider> accountStoreBackedAccountProvider;

  private Provider<PasswordProvider> passwordProvider;

  private Provider<Database> databaseProvider;

  private Provider<UniKeyDatabase> uniKeyDatabaseProvider;

  private Provider<DefaultSdkDataStore> defaultSdkDataStoreProvider;

  // Unscoped and derived from applicationInfoProvider, so the base Retrofit and the GATT service
  // UUID list each compute it from the same ApplicationInfo.
  private Provider<String> provideVersionedBaseUrlProvider;

  private Provider<SmartReaderAuthHeaderProvider> smartReaderAuthHeaderProvider;

  private Provider<Retrofit> provideBaseRetrofitProvider;

  private Provider<DeviceIdentifiers> provideDeviceIdentifiersProvider;

  // First of two interceptors. This one gets its headers from the unauthenticated header provider;
  // the second gets them from SmartReaderAuthHeaderProvider. Both share the cached nonce client
  // and the device identifiers.
  private Provider<AuthorizationHeaderInjectorInterceptor> provideUniKeyInterceptorProvider;

  private Provider<OkHttpClient> provideBaseOkHttpClientProvider;

  // Base OkHttpClient plus the unauthenticated interceptor. Only provideUnauthRetrofitProvider
  // reads it.
  private Provider<OkHttpClient> provideAuthorizationEnabledOkHttpClientProvider;

  private Provider<DeviceRegistrationClient> provideDeviceRegistrationClientProvider;

  // Backs only the device registration client. Every other ApiClientModule client goes through
  // provideAuthRetrofitProvider.
  private Provider<Retrofit> provideUnauthRetrofitProvider;

  private Provider<AdminClient> provideOrganizationClientProvider;

  // Built from SmartReaderAuthHeaderProvider, which reads the account through
  // accountStoreBackedAccountProvider. Requests made through this stack therefore depend on the
  // stored account.
  private Provider<AuthorizationHeaderInjectorInterceptor> provideUniKeyInterceptorProvider2;

  private Provider<OkHttpClient> provideAuthorizationEnabledOkHttpClientProvider2;

  private Provider<DeviceCredentialClient> provideDeviceCredentialClientProvider;

  private Provider<Retrofit> provideAuthRetrofitProvider;

  private Provider<DeviceNotificationsClient> provideDeviceNotificationsClientProvider;

  private Provider<DatabaseDeviceCredentialDataStore> databaseDeviceCredentialDataStoreProvider;

  private Provider<NetworkDeviceCredentialDataSource> networkDeviceCredentialDataSourceProvider;

  private Provider<SupportSQLiteOpenHelper.Configuration> provideSQLiteOpenHelperConfigurationProvider;

  private Provider<SupportSQLiteOpenHelper.Factory> providesSupportSQLiteOpenHelperFactoryProvider;

  // A separate database from databaseProvider. It is opened through a SupportSQLiteOpenHelper
  // configured with SmartReaderSqliteOpenHelperCallback, and it backs the organization,
  // capability, credential and reader stores and the delete-readers statement.
  private Provider<SupportSQLiteDatabase> provideSupportSqliteDatabaseProvider;

  private Provider<DatabaseOrganizationDataStore> databaseOrganizationDataStoreProvider;

  private Provider<WriteOnlyDataStore<List<Organization>>> bindDatabaseOrganizationDataStoreProvider;

  private Provider<DatabaseCapabilityDataStore> databaseCapabilityDataStoreProvider;

  private Provider<CapabilityDataStore> bindCapabilityDataStoreProvider;

  private Provider<DataStore<List<DeviceCredential>>> bindDatabaseDeviceCredentialDataStoreProvider;

  private Provider<SyncedDataSourceObservableFactory> bindSyncDataSourceObservableFactoryProvider;

  private Provider<NetworkDatabaseDeviceCredentialSyncedDataStore> networkDatabaseDeviceCredentialSyncedDataStoreProvider;

  private Provider<SharedPreferenceStore> sharedPreferenceStoreProvider;

  private Provider<NetworkReaderDataStore> networkReaderDataStoreProvider;

  private Provider<ReaderDataStore> bindNetworkReaderDataStoreProvider;

  private Provider<DatabaseReaderWriteOnlyDataStore> databaseReaderWriteOnlyDataStoreProvider;

  private Provider<ReaderDataStore> bindDatabaseReaderDataStoreProvider;

  private Provider<NetworkDatabaseReaderSyncedDataSource> networkDatabaseReaderSyncedDataSourceProvider;

  private Provider<SqlDelightStatement> deleteReadersSqlStatement$sdk_productionReleaseProvider;

  private Provider<DeleteReadersImpl> deleteReadersImplProvider;

  private Provider<ReconcileCredentialsImpl> reconcileCredentialsImplProvider;

  private Provider<DeviceCredentialService> deviceCredentialServiceProvider;

  private Provider<Bluetooth> bluetoothProvider;

  private Provider<UniKeyProtocolCallbackManager> uniKeyProtocolCallbackManagerProvider;

  // A DelegateFactory placeholder that stays empty until setDelegate runs near the end of
  // initialize. Calling get on it before then throws IllegalStateException.
  private Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider;

  // Cached through DoubleCheck over the delegate placeholder. The protocol machine and the Secret
  // builder both receive this one data delegate.
  private Provider<DataDelegate> provideDataDelegateProvider;

  private Provider<CryptoDelegate> cryptoDelegateProvider;

  private Provider<PendingCommandDequeBuilder> pendingCommandDequeBuilderProvider;

  private Provider<Secret.Builder> builderProvider;

  private Provider<UniKeyDefaultProtocolMachine> uniKeyDefaultProtocolMachineProvider;

  private Provider<BluetoothServiceConfiguration> provideUKBServiceConfigurationSingleProvider;

  private Provider<BluetoothServiceClient> bluetoothServiceClientProvider;

  private Provider<UniKeyCertificateStore> uniKeyCertificateStoreProvider;

  private Provider<AuthHeaderProvider> provideUnathenticatedHeaderProvider;

  private Provider<NonceClient> provideNonceClientProvider;

  private Provider<ParameterizedDataSource<GetSoftwareUpdateResponse, String>> bindParameterizedDataSourceProvider;

  private Provider<NetworkOtaUpdateParameterizedDataSource> networkOtaUpdateParameterizedDataSourceProvider;

  private Provider<SoftwareUpdateSyncedDataSource> softwareUpdateSyncedDataSourceProvider;

  private Provider<NetworkUpgradeInfoSource> networkUpgradeInfoSourceProvider;

  private Provider<UnauthenticatedHeaderProvider> unauthenticatedHeaderProvider;

  private Provider<LockManagerImpl> lockManagerImplProvider;

  // Derived from the same DataDelegateUniKeyMobileDevice placeholder as
  // provideDataDelegateProvider. After setDelegate, both are fed by one cached instance.
  private Provider<UniKeyMobileDevice> provideInteractionStateStoreProvider;

  private Provider<AdvertisingService> advertisingServiceProvider;

  private Provider<UpdateReaderNameImpl> updateReaderNameImplProvider;

  private Provider<ReaderService> readerServiceProvider;

  private Provider<DeviceModel> deviceModelProvider;

  private Provider<CompatibilityClient> provideMobileDeviceCompatibilityClient$sdk_productionReleaseProvider;

  // Unscoped, like provideCompatibilityRetrofitProvider. Each get builds a new logging
  // OkHttpClient, separate from provideBaseOkHttpClientProvider on the SDK API stack.
  private Provider<OkHttpClient> provideBaseOkHttpClientProvider2;

  private Provider<Retrofit> provideCompatibilityRetrofitProvider;

  private Provider<DeviceInfoStore> deviceInfoStoreProvider;

  private Provider<DeviceInfoService> deviceInfoServiceProvider;

  private Provider<DeviceCompatibilityService> deviceCompatibilityServiceProvider;

  private Provider<SchedulerWorkerFactory> schedulerWorkerFactoryProvider;

  // A set with exactly one element, the SchedulerWorkerFactory. CompositeWorkerFactory is built
  // over it.
  private Provider<Set<WorkerFactory>> setOfWorkerFactoryProvider;

  private Provider<WorkManager> provideWorkManagerProvider;

  private Provider<ServerInfoClient> provideServerInfoClientProvider;

  private Provider<UpdateServerPublicCertificateInteractor> updateServerPublicCertificateInteractorProvider;

  // Cached interface binding over the unscoped interactor provider.
  // updateServerPublicCertificateUseCase returns whatever this holds.
  private Provider<UpdateServerPublicCertificate> bindsUpdateServerPublicCertificate$sdk_productionReleaseProvider;

  private DaggerSdkComponent(ApiClientModule apiClientModuleParam, Context contextParam,
      Configuration configurationParam, ApplicationInfo applicationInfoParam,
      Function0<String> saltGeneratorParam) {
    // Both plain fields are set before initialize. No private get method can run until the
    // constructor finishes, so their order relative to initialize only matters for readability.
    this.configuration = configurationParam;
    this.context = contextParam;
    // Must run inside the constructor. services and the use-case accessor call get on fields that
    // stay null until initialize assigns them.
    initialize(apiClientModuleParam, contextParam, configurationParam, applicationInfoParam, saltGeneratorParam);

  }

  // Entry point for callers. All four values must be set on the returned builder before build, or
  // build throws.
  public static SdkComponent.Builder builder() {
    return new Builder();
  }

  // Builds a new AdvertisingService on every call, sharing the component's cached
  // BluetoothServiceClient. ReaderService instead receives one from advertisingServiceProvider
  // when it is first built.
  private AdvertisingService getAdvertisingService() {
    return new AdvertisingService(bluetoothServiceClientProvider.get());
  }

  // Builds a fresh Retrofit, and so a fresh OkHttpClient, on every call. This mirrors the provider
  // chain that ends at provideMobileDeviceCompatibilityClient, which serves the WorkManager path.
  private CompatibilityClient getCompatibilityClient() {
    return CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory.provideMobileDeviceCompatibilityClient$sdk_productionRelease(getNamedRetrofit());
  }

  // Each of the four getDeviceCompatibilityService calls returns a separate
  // DeviceCompatibilityService, each with its own DeviceInfoService, DeviceInfoStore and
  // compatibility client. Across them they share only the cached Moshi, WorkManager and Bluetooth
  // client. A new CompatibilityService is built each time services is called.
  private CompatibilityService getCompatibilityService() {
    return new CompatibilityService(getDeviceModel(), getDeviceCompatibilityService(), getDeviceCompatibilityService(), getDeviceCompatibilityService(), getCompatibilityUpdateScheduler(), getDeviceCompatibilityService(), getDeviceCompatibilityOverrideStore(), bluetoothServiceClientProvider.get());
  }

  private CompatibilityUpdateScheduler getCompatibilityUpdateScheduler() {
    // A new scheduler per call around the DoubleCheck-cached WorkManager, so every scheduler
    // drives the same WorkManager. That WorkManager was configured with the composite worker
    // factory.
    return new CompatibilityUpdateScheduler(provideWorkManagerProvider.get(), WorkManagerModule_ProvideConstraintsFactory.provideConstraints(), CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory.provideListenableWorkerClassName());
  }

  private DeviceCompatibilityOverrideStore getDeviceCompatibilityOverrideStore() {
    // A new override store per call, over preferences resolved from the stored context.
    return new DeviceCompatibilityOverrideStore(getSharedPreferences());
  }

  private DeviceCompatibilityService getDeviceCompatibilityService() {
    // Calls getDeviceInfoStore directly and again through getDeviceInfoService. One
    // DeviceCompatibilityService therefore holds two DeviceInfoStore instances over the same
    // preferences and Moshi.
    return new DeviceCompatibilityService(getDeviceInfoService(), getDeviceInfoStore(), bluetoothServiceClientProvider.get());
  }

  private DeviceInfoService getDeviceInfoService() {
    // Gets a new compatibility client, and with it a new Retrofit and OkHttpClient, on every call.
    return new DeviceInfoService(getCompatibilityClient(), getDeviceInfoStore());
  }

  private DeviceInfoStore getDeviceInfoStore() {
    // A new store per call. Only Moshi comes from a cached provider; the preferences come from
    // getSharedPreferences.
    return new DeviceInfoStore(getSharedPreferences(), provideMoshiProvider.get());
  }

  private DeviceModel getDeviceModel() {
    // Reads the stored configuration field directly rather than deviceModelProvider, but passes it
    // to the same module method, so both paths start from the same Configuration.
    return CommonSDKModule_DeviceModelFactory.deviceModel(configuration);
  }

  private OkHttpClient getNamedOkHttpClient() {
    // Creates a new logging interceptor and client on each call. This client is not shared with
    // the SDK API stack built in initialize.
    return CommonCompatibilityModule_ProvideBaseOkHttpClientFactory.provideBaseOkHttpClient(CommonNetworkModule_ProvideHttpLoggingInterceptorFactory.provideHttpLoggingInterceptor());
  }

  private Retrofit getNamedRetrofit() {
    // Feeds the cached Moshi and a brand-new client into the compatibility Retrofit, so no two
    // callers share a Retrofit here.
    return CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory.provideCompatibilityRetrofit(getNamedOkHttpClient(), provideMoshiProvider.get());
  }

  private SharedPreferences getSharedPreferences() {
    // Resolves preferences from the stored context on every call instead of caching them.
    return CommonSDKModule_SharedPreferencesFactory.sharedPreferences(context);
  }

  // Each assignment passes earlier fields into a factory that stores the provider reference.
  // Moving a line above the field it reads would hand that factory null. The single cycle in the
  // graph is broken with dataDelegateUniKeyMobileDeviceProvider.
  @SuppressWarnings("unchecked")
  private void initialize(final ApiClientModule apiClientModuleParam,
      final Context contextParam, final Configuration configurationParam,
      final ApplicationInfo applicationInfoParam, final Function0<String> saltGeneratorParam) {
    // Assigned first because the base Retrofit, DeviceInfoStore, the compatibility Retrofit and
    // UpdateReaderNameImpl all capture this provider.
    this.provideMoshiProvider = SingleCheck.provider(CommonNetworkModule_ProvideMoshiFactory.create());
    // InstanceFactory returns the caller's ApplicationInfo on every get. The base URL and the
    // unauthenticated headers both derive from it.
    this.applicationInfoProvider = InstanceFactory.create(applicationInfoParam);
    this.provideVersionedBaseUrlProvider = BaseNetworkModule_ProvideVersionedBaseUrlFactory.create(applicationInfoProvider);
    // Cached. Both authorization-enabled Retrofits are derived from this one, and so are the nonce
    // and server info clients.
    this.provideBaseRetrofitProvider = SingleCheck.provider(CommonNetworkModule_ProvideBaseRetrofitFactory.create(provideMoshiProvider, provideVersionedBaseUrlProvider));
    // The logging interceptor is passed as an unscoped factory, but the client is
    // SingleCheck-cached. Both HTTP stacks therefore build on the same base OkHttpClient once it
    // exists.
    this.provideBaseOkHttpClientProvider = SingleCheck.provider(CommonNetworkModule_ProvideBaseOkHttpClientFactory.create(CommonNetworkModule_ProvideHttpLoggingInterceptorFactory.create()));
    this.unauthenticatedHeaderProvider = UnauthenticatedHeaderProvider_Factory.create(applicationInfoProvider);
    // Caches the unauthenticated header provider under its AuthHeaderProvider type. The raw cast
    // lets the concrete provider fill that binding.
    this.provideUnathenticatedHeaderProvider = SingleCheck.provider((Provider) unauthenticatedHeaderProvider);
    // Built on the base Retrofit, not on either authorization-enabled one. Both interceptors below
    // depend on the nonce client, so the nonce client cannot depend on them.
    this.provideNonceClientProvider = SingleCheck.provider(CommonApiClientModule_ProvideNonceClientFactory.create(provideBaseRetrofitProvider));
    this.contextProvider = InstanceFactory.create(contextParam);
    // Unscoped. App versions are read from the context each time device identifiers are built.
    this.providesAppVersionsProvider = CommonSDKModule_ProvidesAppVersionsFactory.create(contextProvider);
    this.sharedPreferencesProvider = CommonSDKModule_SharedPreferencesFactory.create(contextProvider);
    // AccountStore is unscoped. DefaultSdkDataStore, DeviceCredentialService and the account
    // provider each get their own AccountStore over the same context and preferences.
    this.accountStoreProvider = AccountStore_Factory.create(contextProvider, sharedPreferencesProvider);
    this.accountStoreBackedAccountProvider = AccountStoreBackedAccountProvider_Factory.create(accountStoreProvider);
    this.saltGeneratorProvider = InstanceFactory.create(saltGeneratorParam);
    // Cached, so Database receives the same PasswordProvider after the first get. The account
    // provider is passed through a raw cast to match the factory's parameter type.
    this.passwordProvider = SingleCheck.provider(PasswordProvider_Factory.create(contextProvider, (Provider) accountStoreBackedAccountProvider, saltGeneratorProvider));
    // DoubleCheck locks on first access, so exactly one Database is built per component.
    // UniKeyDatabase, LockManagerImpl and the data delegate all share it.
    this.databaseProvider = DoubleCheck.provider(Database_Factory.create(contextProvider, passwordProvider));
    this.uniKeyDatabaseProvider = DoubleCheck.provider(UniKeyDatabase_Factory.create(databaseProvider, contextProvider));
    // A single DefaultSdkDataStore built over the unscoped AccountStore and the cached
    // UniKeyDatabase. It is passed by raw cast wherever a supertype is expected.
    this.defaultSdkDataStoreProvider = DoubleCheck.provider(DefaultSdkDataStore_Factory.create(accountStoreProvider, uniKeyDatabaseProvider));
    // Unscoped, but read only by the two SingleCheck interceptors. In practice the identifiers are
    // built when each interceptor is first built.
    this.provideDeviceIdentifiersProvider = CommonSDKModule_ProvideDeviceIdentifiersFactory.create(applicationInfoProvider, providesAppVersionsProvider, (Provider) defaultSdkDataStoreProvider);
    // Start of the unauthenticated chain: this interceptor goes into an OkHttpClient, then a
    // Retrofit, then the registration client. Each step is cached.
    this.provideUniKeyInterceptorProvider = SingleCheck.provider(UnauthNetworkModule_ProvideUniKeyInterceptorFactory.create(provideUnathenticatedHeaderProvider, provideNonceClientProvider, provideDeviceIdentifiersProvider));
    this.provideAuthorizationEnabledOkHttpClientProvider = SingleCheck.provider(UnauthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory.create(provideBaseOkHttpClientProvider, provideUniKeyInterceptorProvider));
    this.provideUnauthRetrofitProvider = SingleCheck.provider(UnauthNetworkModule_ProvideUnauthRetrofitFactory.create(provideBaseRetrofitProvider, provideAuthorizationEnabledOkHttpClientProvider));
    // The apiClientModuleParam instance is captured by each ApiClientModule factory. All four API
    // clients in this component therefore come from the same module object.
    this.provideDeviceRegistrationClientProvider = SingleCheck.provider(ApiClientModule_ProvideDeviceRegistrationClientFactory.create(apiClientModuleParam, provideUnauthRetrofitProvider));
    // Unscoped. The auth interceptor below is SingleCheck-cached, so only its first build reads
    // this.
    this.smartReaderAuthHeaderProvider = SmartReaderAuthHeaderProvider_Factory.create((Provider) accountStoreBackedAccountProvider, contextProvider);
    // The authenticated interceptor. It differs from the first only in its header provider,
    // sharing the nonce client and device identifiers.
    this.provideUniKeyInterceptorProvider2 = SingleCheck.provider(AuthNetworkModule_ProvideUniKeyInterceptorFactory.create(smartReaderAuthHeaderProvider, provideNonceClientProvider, provideDeviceIdentifiersProvider));
    this.provideAuthorizationEnabledOkHttpClientProvider2 = SingleCheck.provider(AuthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory.create(provideBaseOkHttpClientProvider, provideUniKeyInterceptorProvider2));
    // Backs the credential, notifications and organization clients.
    this.provideAuthRetrofitProvider = SingleCheck.provider(AuthNetworkModule_ProvideAuthRetrofitFactory.create(provideBaseRetrofitProvider, provideAuthorizationEnabledOkHttpClientProvider2));
    this.provideDeviceCredentialClientProvider = SingleCheck.provider(ApiClientModule_ProvideDeviceCredentialClientFactory.create(apiClientModuleParam, provideAuthRetrofitProvider));
    this.provideDeviceNotificationsClientProvider = SingleCheck.provider(ApiClientModule_ProvideDeviceNotificationsClientFactory.create(apiClientModuleParam, provideAuthRetrofitProvider));
    // DoubleCheck-cached network source for credentials. It reads through the auth-stack
    // credential client and writes through the shared UniKeyDatabase and DefaultSdkDataStore.
    this.networkDeviceCredentialDataSourceProvider = DoubleCheck.provider(NetworkDeviceCredentialDataSource_Factory.create(provideDeviceCredentialClientProvider, uniKeyDatabaseProvider, (Provider) defaultSdkDataStoreProvider));
    // The callback factory is unscoped but consumed by this cached configuration, so the callback
    // is effectively built once.
    this.provideSQLiteOpenHelperConfigurationProvider = SingleCheck.provider(DataModule_ProvideSQLiteOpenHelperConfigurationFactory.create(contextProvider, SmartReaderSqliteOpenHelperCallback_Factory.create()));
    this.providesSupportSQLiteOpenHelperFactoryProvider = SingleCheck.provider(DataModule_ProvidesSupportSQLiteOpenHelperFactoryFactory.create());
    // Cached, so every store below works on one SupportSQLiteDatabase opened from this
    // configuration and open-helper factory.
    this.provideSupportSqliteDatabaseProvider = SingleCheck.provider(DataModule_ProvideSupportSqliteDatabaseFactory.create(provideSQLiteOpenHelperConfigurationProvider, providesSupportSQLiteOpenHelperFactoryProvider));
    this.databaseOrganizationDataStoreProvider = DatabaseOrganizationDataStore_Factory.create(provideSupportSqliteDatabaseProvider);
    // The concrete factory is unscoped, but this SingleCheck wrapper caches the instance that the
    // WriteOnlyDataStore binding hands out. The same pattern repeats for the capability,
    // credential and reader bindings below.
    this.bindDatabaseOrganizationDataStoreProvider = SingleCheck.provider((Provider) databaseOrganizationDataStoreProvider);
    this.databaseCapabilityDataStoreProvider = DatabaseCapabilityDataStore_Factory.create(provideSupportSqliteDatabaseProvider);
    this.bindCapabilityDataStoreProvider = SingleCheck.provider((Provider) databaseCapabilityDataStoreProvider);
    // Takes the cached organization and capability bindings, so credential writes go through the
    // same store instances as any other user of those bindings.
    this.databaseDeviceCredentialDataStoreProvider = DatabaseDeviceCredentialDataStore_Factory.create(provideSupportSqliteDatabaseProvider, bindDatabaseOrganizationDataStoreProvider, bindCapabilityDataStoreProvider);
    this.bindDatabaseDeviceCredentialDataStoreProvider = SingleCheck.provider((Provider) databaseDeviceCredentialDataStoreProvider);
    // A cache-first observable factory, cached once. The credential and reader synced sources both
    // receive it.
    this.bindSyncDataSourceObservableFactoryProvider = SingleCheck.provider((Provider) CacheFirstSyncedDataSourceObservableFactory_Factory.create());
    // Unscoped. DeviceCredentialService and ReconcileCredentialsImpl each get their own synced
    // store, but both wrap the same cached network source, database store and observable factory.
    this.networkDatabaseDeviceCredentialSyncedDataStoreProvider = NetworkDatabaseDeviceCredentialSyncedDataStore_Factory.create((Provider) networkDeviceCredentialDataSourceProvider, bindDatabaseDeviceCredentialDataStoreProvider, bindSyncDataSourceObservableFactoryProvider);
    this.sharedPreferenceStoreProvider = SharedPreferenceStore_Factory.create(sharedPreferencesProvider);
    // The organization client is on the auth stack. Readers, OTA updates, the data delegate,
    // ReaderService and UpdateReaderNameImpl all use this one client.
    this.provideOrganizationClientProvider = SingleCheck.provider(ApiClientModule_ProvideOrganizationClientFactory.create(apiClientModuleParam, provideAuthRetrofitProvider));
    this.networkReaderDataStoreProvider = NetworkReaderDataStore_Factory.create(provideOrganizationClientProvider);
    this.bindNetworkReaderDataStoreProvider = SingleCheck.provider((Provider) networkReaderDataStoreProvider);
    this.databaseReaderWriteOnlyDataStoreProvider = DatabaseReaderWriteOnlyDataStore_Factory.create(provideSupportSqliteDatabaseProvider);
    this.bindDatabaseReaderDataStoreProvider = SingleCheck.provider((Provider) databaseReaderWriteOnlyDataStoreProvider);
    // Unscoped, like the credential synced store. ReconcileCredentialsImpl, ReaderService and
    // UpdateReaderNameImpl each receive a separate instance over the same cached network and
    // database reader bindings.
    this.networkDatabaseReaderSyncedDataSourceProvider = NetworkDatabaseReaderSyncedDataSource_Factory.create(bindNetworkReaderDataStoreProvider, bindDatabaseReaderDataStoreProvider, bindSyncDataSourceObservableFactoryProvider);
    this.deleteReadersSqlStatement$sdk_productionReleaseProvider = UseCaseModule_DeleteReadersSqlStatement$sdk_productionReleaseFactory.create(provideSupportSqliteDatabaseProvider);
    // Each DeleteReadersImpl receives a statement built against the shared SupportSQLiteDatabase.
    // Neither the statement nor DeleteReadersImpl is cached.
    this.deleteReadersImplProvider = DeleteReadersImpl_Factory.create(deleteReadersSqlStatement$sdk_productionReleaseProvider);
    this.reconcileCredentialsImplProvider = ReconcileCredentialsImpl_Factory.create((Provider) networkDatabaseDeviceCredentialSyncedDataStoreProvider, (Provider) networkDatabaseReaderSyncedDataSourceProvider, (Provider) deleteReadersImplProvider);
    // DoubleCheck ensures services returns the same DeviceCredentialService on every call. It
    // captures both the unauthenticated registration client and the authenticated credential and
    // notification clients.
    this.deviceCredentialServiceProvider = DoubleCheck.provider(DeviceCredentialService_Factory.create(provideDeviceRegistrationClientProvider, provideDeviceCredentialClientProvider, provideDeviceNotificationsClientProvider, accountStoreProvider, (Provider) networkDatabaseDeviceCredentialSyncedDataStoreProvider, uniKeyDatabaseProvider, sharedPreferenceStoreProvider, contextProvider, (Provider) reconcileCredentialsImplProvider));
    // Cached. ReaderService is its only consumer.
    this.bluetoothProvider = SingleCheck.provider(Bluetooth_Factory.create(contextProvider));
    // Built with a handler from the SDK module and an empty callback set, then cached. The
    // protocol machine and ReaderService share the same manager.
    this.uniKeyProtocolCallbackManagerProvider = DoubleCheck.provider(UniKeyProtocolCallbackManager_Factory.create(CommonSDKModule_ProvideHandlerFactory.create(), SetFactory.empty()));
    // Filled in below via setDelegate, since the data delegate depends on the Bluetooth client built from it
    this.dataDelegateUniKeyMobileDeviceProvider = new DelegateFactory<>();
    // Wraps the still-empty delegate placeholder. Because providers are lazy, this is safe as long
    // as nothing calls get before setDelegate runs.
    this.provideDataDelegateProvider = DoubleCheck.provider(BluetoothModule_ProvideDataDelegateFactory.create(dataDelegateUniKeyMobileDeviceProvider));
    this.cryptoDelegateProvider = DoubleCheck.provider(CryptoDelegateFactory.create());
    this.pendingCommandDequeBuilderProvider = DoubleCheck.provider(PendingCommandDequeBuilder_Factory.create());
    // Unscoped. Each protocol machine built gets a new Secret.Builder over the cached data and
    // crypto delegates.
    this.builderProvider = SecretBuilderFactory.create(provideDataDelegateProvider, cryptoDelegateProvider, (Provider) defaultSdkDataStoreProvider);
    // Unscoped, but only the DoubleCheck Bluetooth service configuration consumes it. Its first
    // get reaches into the delegate placeholder, which is the cycle closed below.
    this.uniKeyDefaultProtocolMachineProvider = UniKeyDefaultProtocolMachineFactory.create(provideDataDelegateProvider, cryptoDelegateProvider, uniKeyProtocolCallbackManagerProvider, (Provider) pendingCommandDequeBuilderProvider, builderProvider, (Provider) defaultSdkDataStoreProvider);
    this.configurationProvider = InstanceFactory.create(configurationParam);
    // The GATT service UUID list is computed from the versioned base URL provider.
    this.provideGattServiceUUIDProvider = BluetoothModule_ProvideGattServiceUUIDFactory.create(provideVersionedBaseUrlProvider);
    // Cached service configuration. It gathers advertise and scan settings, the protocol machine,
    // the configuration and the GATT UUIDs.
    this.provideUKBServiceConfigurationSingleProvider = DoubleCheck.provider(CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory.create(CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory.create(), CommonBluetoothModule_ProvideScanSettingsBuilderFactory.create(), (Provider) uniKeyDefaultProtocolMachineProvider, configurationProvider, provideGattServiceUUIDProvider));
    // Must be assigned before setDelegate, because the data delegate factory captures this
    // provider field. A null captured here would fail only later, at first use.
    this.bluetoothServiceClientProvider = DoubleCheck.provider(BluetoothServiceClient_Factory.create(contextProvider, provideUKBServiceConfigurationSingleProvider));
    // DoubleCheck-cached certificate store over preferences. The data delegate and the
    // certificate-update interactor share it.
    this.uniKeyCertificateStoreProvider = DoubleCheck.provider(UniKeyCertificateStore_Factory.create(sharedPreferenceStoreProvider, contextProvider));
    this.networkOtaUpdateParameterizedDataSourceProvider = NetworkOtaUpdateParameterizedDataSource_Factory.create(provideOrganizationClientProvider);
    this.bindParameterizedDataSourceProvider = SingleCheck.provider((Provider) networkOtaUpdateParameterizedDataSourceProvider);
    this.softwareUpdateSyncedDataSourceProvider = SoftwareUpdateSyncedDataSource_Factory.create(bindParameterizedDataSourceProvider);
    // Chain for OTA data: organization client, then parameterized source, then synced source, then
    // upgrade info. Only the parameterized binding is cached.
    this.networkUpgradeInfoSourceProvider = NetworkUpgradeInfoSource_Factory.create(softwareUpdateSyncedDataSourceProvider);
    // Cached and built on the locked Database, so the lock manager and the data delegate see the
    // same Database.
    this.lockManagerImplProvider = DoubleCheck.provider(LockManagerImpl_Factory.create(databaseProvider));
    // Closes the cycle. The data delegate needs the Bluetooth client, which needs the service
    // configuration, then the protocol machine, then provideDataDelegateProvider, which needs this
    // placeholder. The DoubleCheck inside makes one DataDelegateUniKeyMobileDevice serve both the
    // data delegate and the interaction state store.
    DelegateFactory.setDelegate(dataDelegateUniKeyMobileDeviceProvider, DoubleCheck.provider(DataDelegateUniKeyMobileDevice_Factory.create(contextProvider, (Provider) accountStoreBackedAccountProvider, (Provider) bluetoothServiceClientProvider, uniKeyCertificateStoreProvider, (Provider) networkUpgradeInfoSourceProvider, (Provider) pendingCommandDequeBuilderProvider, provideOrganizationClientProvider, (Provider) lockManagerImplProvider, databaseProvider)));
    // Assigned after setDelegate, though laziness would also allow earlier placement. The state
    // store is cached over the now-filled placeholder.
    this.provideInteractionStateStoreProvider = DoubleCheck.provider(BluetoothModule_ProvideInteractionStateStoreFactory.create(dataDelegateUniKeyMobileDeviceProvider));
    this.advertisingServiceProvider = AdvertisingService_Factory.create((Provider) bluetoothServiceClientProvider);
    this.updateReaderNameImplProvider = UpdateReaderNameImpl_Factory.create(provideMoshiProvider, provideOrganizationClientProvider, (Provider) networkDatabaseReaderSyncedDataSourceProvider);
    // DoubleCheck-cached. On first build it pulls its own AdvertisingService from the unscoped
    // factory and its own reader synced source.
    this.readerServiceProvider = DoubleCheck.provider(ReaderService_Factory.create(bluetoothProvider, uniKeyProtocolCallbackManagerProvider, provideInteractionStateStoreProvider, provideOrganizationClientProvider, (Provider) defaultSdkDataStoreProvider, (Provider) networkDatabaseReaderSyncedDataSourceProvider, uniKeyDatabaseProvider, advertisingServiceProvider, (Provider) updateReaderNameImplProvider));
    // Start of the provider-based compatibility chain that mirrors the private get methods. It is
    // reached only through SchedulerWorkerFactory inside WorkManager.
    this.deviceModelProvider = CommonSDKModule_DeviceModelFactory.create(configurationProvider);
    this.provideBaseOkHttpClientProvider2 = CommonCompatibilityModule_ProvideBaseOkHttpClientFactory.create(CommonNetworkModule_ProvideHttpLoggingInterceptorFactory.create());
    this.provideCompatibilityRetrofitProvider = CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory.create(provideBaseOkHttpClientProvider2, provideMoshiProvider);
    this.provideMobileDeviceCompatibilityClient$sdk_productionReleaseProvider = CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory.create(provideCompatibilityRetrofitProvider);
    this.deviceInfoStoreProvider = DeviceInfoStore_Factory.create(sharedPreferencesProvider, provideMoshiProvider);
    this.deviceInfoServiceProvider = DeviceInfoService_Factory.create(provideMobileDeviceCompatibilityClient$sdk_productionReleaseProvider, (Provider) deviceInfoStoreProvider);
    // The worker path builds its DeviceCompatibilityService from these providers. It shares no
    // instance with the ones services builds, except the cached Moshi and Bluetooth client.
    this.deviceCompatibilityServiceProvider = DeviceCompatibilityService_Factory.create(deviceInfoServiceProvider, (Provider) deviceInfoStoreProvider, (Provider) bluetoothServiceClientProvider);
    this.schedulerWorkerFactoryProvider = SchedulerWorkerFactory_Factory.create(deviceModelProvider, (Provider) deviceCompatibilityServiceProvider);
    // One individual provider and zero collection providers, so the set holds only the
    // SchedulerWorkerFactory.
    this.setOfWorkerFactoryProvider = SetFactory.<WorkerFactory>builder(1, 0).addProvider(schedulerWorkerFactoryProvider).build();
    this.compositeWorkerFactoryProvider = CompositeWorkerFactory_Factory.create(setOfWorkerFactoryProvider);
    // DoubleCheck gives one WorkManager per component, configured with the composite worker
    // factory. The compatibility scheduler reuses it on every call.
    this.provideWorkManagerProvider = DoubleCheck.provider(WorkManagerModule_ProvideWorkManagerFactory.create(contextProvider, (Provider) compositeWorkerFactoryProvider));
    // Server info client on the base Retrofit, cached. Only the certificate interactor uses it.
    this.provideServerInfoClientProvider = SingleCheck.provider(CommonApiClientModule_ProvideServerInfoClientFactory.create(provideBaseRetrofitProvider));
    this.updateServerPublicCertificateInteractorProvider = UpdateServerPublicCertificateInteractor_Factory.create(provideServerInfoClientProvider, uniKeyCertificateStoreProvider);
    // SingleCheck caches the interactor after its first build. It is the sole source for
    // updateServerPublicCertificateUseCase.
    this.bindsUpdateServerPublicCertificate$sdk_productionReleaseProvider = SingleCheck.provider((Provider) updateServerPublicCertificateInteractorProvider);
  }

  @Override
  public UniKey.Services services() {
    // The credential service, reader service and UniKeyDatabase are the same objects on every
    // call. The advertising and compatibility services are rebuilt on each call.
    return new UniKey.Services(deviceCredentialServiceProvider.get(), readerServiceProvider.get(), getAdvertisingService(), uniKeyDatabaseProvider.get(), getCompatibilityService());
  }

  @Override
  public UpdateServerPublicCertificate updateServerPublicCertificateUseCase() {
    // Returns the cached interactor, building it on first call from the server info client and
    // certificate store.
    return bindsUpdateServerPublicCertificate$sdk_productionReleaseProvider.get();
  }

  // Collects the four required values. Setters reject null immediately; build rejects any value
  // never set.
  private static final class Builder implements SdkComponent.Builder {
    /**
     * Stays null until configuration is called. build checks it before constructing.
     */
    private Configuration configuration;

    private ApplicationInfo applicationInfo;

    private Context context;

    /**
     * The caller's function, passed unchanged through InstanceFactory to PasswordProvider.
     */
    private Function0<String> saltGenerator;

    @Override
    public Builder applicationInfo(ApplicationInfo applicationInfo) {
      // checkNotNull throws NullPointerException here, at the setter, rather than deep inside a
      // later provider get.
      this.applicationInfo = Preconditions.checkNotNull(applicationInfo);
      return this;
    }

    @Override
    public SdkComponent build() {
      // Each missing value throws IllegalStateException naming its class. The checks run in this
      // order, so if context and configuration are both missing, context is the one reported.
      Preconditions.checkBuilderRequirement(context, Context.class);
      Preconditions.checkBuilderRequirement(configuration, Configuration.class);
      Preconditions.checkBuilderRequirement(applicationInfo, ApplicationInfo.class);
      Preconditions.checkBuilderRequirement(saltGenerator, Function0.class);
      // A new ApiClientModule per build. Separate components never share the API client instances
      // produced from it.
      return new DaggerSdkComponent(new ApiClientModule(), context, configuration, applicationInfo, saltGenerator);
    }

    @Override
    public Builder configuration(Configuration configuration) {
      // Rejects null at once. Calling it again replaces the earlier value.
      this.configuration = Preconditions.checkNotNull(configuration);
      return this;
    }

    @Override
    public Builder context(Context context) {
      // The context is captured by contextProvider and the stored field. Both the provider graph
      // and getSharedPreferences use this same object.
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public Builder saltGenerator(Function0<String> saltGenerator) {
      // Rejects null at once. The function is not invoked here; PasswordProvider receives it as
      // given.
      this.saltGenerator = Preconditions.checkNotNull(saltGenerator);
      return this;
    }
  }
}
