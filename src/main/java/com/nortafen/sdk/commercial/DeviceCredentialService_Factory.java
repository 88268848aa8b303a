/*
 * Builds DeviceCredentialService instances from nine Providers, one per constructor parameter, and
 * resolves all of them on every get call. The static create method only wraps the given providers
 * in a new factory and resolves nothing. newInstance calls the service constructor directly, so it
 * also works for callers that already hold the nine values and have no providers. All three
 * methods pass the arguments in the constructor's exact parameter order: registration client,
 * credential client, notifications client, account store, synced data store, database, token
 * store, Context, reconciliation use case.
 */
package com.nortafen.sdk.commercial;

import android.content.Context;

import com.nortafen.sdk.commercial.data.devicecredential.DeviceCredentialSyncedDataStore;
import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient;
import com.nortafen.sdk.commercial.network.wallet.DeviceNotificationsClient;
import com.nortafen.sdk.commercial.network.wallet.DeviceRegistrationClient;
import com.nortafen.sdk.commercial.persistence.AccountStore;
import com.nortafen.sdk.commercial.usecase.ReconcileCredentials;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.residential.persistence.SharedPreferenceStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceCredentialService_Factory implements Factory<DeviceCredentialService> {
  /**
   * Each provider is stored unresolved and queried only inside get, so a dependency is fetched
   * when a service is built, not when the factory is built.
   */
  private final Provider<DeviceRegistrationClient> deviceRegistrationClientProvider;

  private final Provider<DeviceCredentialClient> deviceCredentialClientProvider;

  private final Provider<DeviceNotificationsClient> deviceNotificationsClientProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<DeviceCredentialSyncedDataStore> deviceCredentialSyncedDataStoreProvider;

  private final Provider<UniKeyDatabase> uniKeyDatabaseProvider;

  /**
   * Supplies the SharedPreferenceStore the service uses to keep a pending FCM token under its
   * token key.
   */
  private final Provider<SharedPreferenceStore> tokenStoreProvider;

  private final Provider<Context> contextProvider;

  private final Provider<ReconcileCredentials> reconcileCredentialsProvider;

  public DeviceCredentialService_Factory(
      Provider<DeviceRegistrationClient> deviceRegistrationClientProvider,
      Provider<DeviceCredentialClient> deviceCredentialClientProvider,
      Provider<DeviceNotificationsClient> deviceNotificationsClientProvider,
      Provider<AccountStore> accountStoreProvider,
      Provider<DeviceCredentialSyncedDataStore> deviceCredentialSyncedDataStoreProvider,
      Provider<UniKeyDatabase> uniKeyDatabaseProvider,
      Provider<SharedPreferenceStore> tokenStoreProvider,
      Provider<Context> contextProvider,
      Provider<ReconcileCredentials> reconcileCredentialsProvider) {
    this.deviceRegistrationClientProvider = deviceRegistrationClientProvider;
    this.deviceCredentialClientProvider = deviceCredentialClientProvider;
    this.deviceNotificationsClientProvider = deviceNotificationsClientProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.deviceCredentialSyncedDataStoreProvider = deviceCredentialSyncedDataStoreProvider;
    this.uniKeyDatabaseProvider = uniKeyDatabaseProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.contextProvider = contextProvider;
    this.reconcileCredentialsProvider = reconcileCredentialsProvider;
  }

  /**
   * The factory caches nothing. Each call asks every provider for a value and constructs a new
   * service, so whether instances are shared depends on how the caller scopes this factory.
   */
  @Override
  public DeviceCredentialService get() {
    return newInstance(deviceRegistrationClientProvider.get(), deviceCredentialClientProvider.get(), deviceNotificationsClientProvider.get(), accountStoreProvider.get(), deviceCredentialSyncedDataStoreProvider.get(), uniKeyDatabaseProvider.get(), tokenStoreProvider.get(), contextProvider.get(), reconcileCredentialsProvider.get());
  }

  /**
   * Takes the providers in the same order as the constructor so that get can forward them
   * positionally.
   */
  public static DeviceCredentialService_Factory create(
      Provider<DeviceRegistrationClient> deviceRegistrationClientProvider,
      Provider<DeviceCredentialClient> deviceCredentialClientProvider,
      Provider<DeviceNotificationsClient> deviceNotificationsClientProvider,
      Provider<AccountStore> accountStoreProvider,
      Provider<DeviceCredentialSyncedDataStore> deviceCredentialSyncedDataStoreProvider,
      Provider<UniKeyDatabase> uniKeyDatabaseProvider,
      Provider<SharedPreferenceStore> tokenStoreProvider, Provider<Context> contextProvider,
      Provider<ReconcileCredentials> reconcileCredentialsProvider) {
    return new DeviceCredentialService_Factory(deviceRegistrationClientProvider, deviceCredentialClientProvider, deviceNotificationsClientProvider, accountStoreProvider, deviceCredentialSyncedDataStoreProvider, uniKeyDatabaseProvider, tokenStoreProvider, contextProvider, reconcileCredentialsProvider);
  }

  /**
   * The factory sits in the same package as DeviceCredentialService, which lets it call that
   * class's non-public constructor.
   */
  public static DeviceCredentialService newInstance(
      DeviceRegistrationClient deviceRegistrationClient,
      DeviceCredentialClient deviceCredentialClient,
      DeviceNotificationsClient deviceNotificationsClient, AccountStore accountStore,
      DeviceCredentialSyncedDataStore deviceCredentialSyncedDataStore,
      UniKeyDatabase uniKeyDatabase, SharedPreferenceStore tokenStore, Context context,
      ReconcileCredentials reconcileCredentials) {
    return new DeviceCredentialService(deviceRegistrationClient, deviceCredentialClient, deviceNotificationsClient, accountStore, deviceCredentialSyncedDataStore, uniKeyDatabase, tokenStore, context, reconcileCredentials);
  }
}
