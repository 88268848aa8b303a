/*
 * Creates DatabaseDeviceCredentialDataStore objects for Dagger from three providers: the SQLite
 * database, a write-only store for organization lists, and the capability store. Each get() asks
 * every provider once, in constructor order, and passes the results to newInstance, so each call
 * builds a new store. Whether the dependencies are shared depends on their bindings; in
 * SyncedDataModule the organization and capability stores are @Reusable.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import androidx.sqlite.db.SupportSQLiteDatabase;
import com.nortafen.sdk.commercial.data.devicecredential.capability.CapabilityDataStore;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.common.sync.WriteOnlyDataStore;
import java.util.List;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseDeviceCredentialDataStore_Factory implements Factory<DatabaseDeviceCredentialDataStore> {
  /**
   * Provider of the database that the created store works on.
   */
  private final Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider;

  /**
   * Bound in SyncedDataModule to DatabaseOrganizationDataStore.
   */
  private final Provider<WriteOnlyDataStore<List<Organization>>> databaseOrganizationDataStoreProvider;

  /**
   * Bound in SyncedDataModule to DatabaseCapabilityDataStore.
   */
  private final Provider<CapabilityDataStore> databaseCapabilityDataStoreProvider;

  public DatabaseDeviceCredentialDataStore_Factory(
      Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider,
      Provider<WriteOnlyDataStore<List<Organization>>> databaseOrganizationDataStoreProvider,
      Provider<CapabilityDataStore> databaseCapabilityDataStoreProvider) {
    this.sqLiteDatabaseProvider = sqLiteDatabaseProvider;
    this.databaseOrganizationDataStoreProvider = databaseOrganizationDataStoreProvider;
    this.databaseCapabilityDataStoreProvider = databaseCapabilityDataStoreProvider;
  }

  @Override
  public DatabaseDeviceCredentialDataStore get() {
    // Providers are called here, at each get(), not at construction, so a missing or failing
    // dependency shows up only when a store is requested.
    return newInstance(sqLiteDatabaseProvider.get(), databaseOrganizationDataStoreProvider.get(), databaseCapabilityDataStoreProvider.get());
  }

  public static DatabaseDeviceCredentialDataStore_Factory create(
      Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider,
      Provider<WriteOnlyDataStore<List<Organization>>> databaseOrganizationDataStoreProvider,
      Provider<CapabilityDataStore> databaseCapabilityDataStoreProvider) {
    return new DatabaseDeviceCredentialDataStore_Factory(sqLiteDatabaseProvider, databaseOrganizationDataStoreProvider, databaseCapabilityDataStoreProvider);
  }

  /**
   * A plain constructor call that takes already-built dependencies, so no providers are needed.
   */
  public static DatabaseDeviceCredentialDataStore newInstance(SupportSQLiteDatabase sqLiteDatabase, WriteOnlyDataStore<List<Organization>> databaseOrganizationDataStore, CapabilityDataStore databaseCapabilityDataStore) {
    return new DatabaseDeviceCredentialDataStore(sqLiteDatabase, databaseOrganizationDataStore, databaseCapabilityDataStore);
  }
}
