/*
 * Builds DataDelegateUniKeyMobileDevice instances from one javax.inject Provider per constructor
 * dependency. The providers are stored at construction. Each get() asks them for their current
 * values, wraps the LockManager provider in a Lazy, and passes everything through newInstance to
 * the package-private constructor. Nothing here caches the result, so each get() call constructs a
 * new delegate, and any sharing of one instance depends on how callers use this factory.
 */
package com.nortafen.sdk.commercial.bluetooth;

import android.content.Context;

import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import com.nortafen.sdk.commercial.network.admin.AdminClient;
import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.persistence.LockManager;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataDelegateUniKeyMobileDevice_Factory implements Factory<DataDelegateUniKeyMobileDevice> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountProvider> accountProvider;

  private final Provider<IBluetoothServiceClient> bluetoothServiceClientProvider;

  private final Provider<UniKeyCertificateStore> certificateStoreProvider;

  private final Provider<UniKeyMobileDevice.UpgradeInfoSource> upgradeInfoSourceProvider;

  private final Provider<PendingCommandsBuilder> pendingCommandsBuilderProvider;

  private final Provider<AdminClient> adminClientProvider;

  /**
   * Held as a plain Provider even though the delegate takes Lazy<LockManager>; get() does the
   * conversion.
   */
  private final Provider<LockManager> lockManagerProvider;

  private final Provider<Database> databaseProvider;

  /**
   * Only stores the nine providers; none of them is queried until get() is called.
   */
  public DataDelegateUniKeyMobileDevice_Factory(Provider<Context> contextProvider,
      Provider<AccountProvider> accountProvider,
      Provider<IBluetoothServiceClient> bluetoothServiceClientProvider,
      Provider<UniKeyCertificateStore> certificateStoreProvider,
      Provider<UniKeyMobileDevice.UpgradeInfoSource> upgradeInfoSourceProvider,
      Provider<PendingCommandsBuilder> pendingCommandsBuilderProvider,
      Provider<AdminClient> adminClientProvider, Provider<LockManager> lockManagerProvider,
      Provider<Database> databaseProvider) {
    this.contextProvider = contextProvider;
    this.accountProvider = accountProvider;
    this.bluetoothServiceClientProvider = bluetoothServiceClientProvider;
    this.certificateStoreProvider = certificateStoreProvider;
    this.upgradeInfoSourceProvider = upgradeInfoSourceProvider;
    this.pendingCommandsBuilderProvider = pendingCommandsBuilderProvider;
    this.adminClientProvider = adminClientProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Static entry that takes the providers in constructor order and returns a new factory without
   * querying any of them.
   */
  public static DataDelegateUniKeyMobileDevice_Factory create(Provider<Context> contextProvider,
      Provider<AccountProvider> accountProvider,
      Provider<IBluetoothServiceClient> bluetoothServiceClientProvider,
      Provider<UniKeyCertificateStore> certificateStoreProvider,
      Provider<UniKeyMobileDevice.UpgradeInfoSource> upgradeInfoSourceProvider,
      Provider<PendingCommandsBuilder> pendingCommandsBuilderProvider,
      Provider<AdminClient> adminClientProvider, Provider<LockManager> lockManagerProvider,
      Provider<Database> databaseProvider) {
    return new DataDelegateUniKeyMobileDevice_Factory(contextProvider, accountProvider, bluetoothServiceClientProvider, certificateStoreProvider, upgradeInfoSourceProvider, pendingCommandsBuilderProvider, adminClientProvider, lockManagerProvider, databaseProvider);
  }

  /**
   * Takes a Lazy rather than a resolved LockManager, so the delegate can be constructed before any
   * lock manager is created.
   */
  public static DataDelegateUniKeyMobileDevice newInstance(Context context,
      AccountProvider accountProvider, IBluetoothServiceClient bluetoothServiceClient,
      UniKeyCertificateStore certificateStore, UniKeyMobileDevice.UpgradeInfoSource upgradeInfoSource,
      PendingCommandsBuilder commandsBuilder, AdminClient adminClient,
      Lazy<LockManager> lockManager, Database database) {
    return new DataDelegateUniKeyMobileDevice(context, accountProvider, bluetoothServiceClient, certificateStore, upgradeInfoSource, commandsBuilder, adminClient, lockManager, database);
  }

  @Override
  public DataDelegateUniKeyMobileDevice get() {
    // DoubleCheck.lazy defers lockManagerProvider.get() until the delegate first calls Lazy.get(),
    // then returns that same instance on later calls. Every other provider is queried immediately,
    // in parameter order. A new Lazy is made on each get() call, so two delegates share a
    // LockManager only if the provider itself returns the same one.
    return newInstance(contextProvider.get(), accountProvider.get(), bluetoothServiceClientProvider.get(), certificateStoreProvider.get(), upgradeInfoSourceProvider.get(), pendingCommandsBuilderProvider.get(), adminClientProvider.get(), DoubleCheck.lazy(lockManagerProvider), databaseProvider.get());
  }
}
