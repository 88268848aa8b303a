/*
 * Binds the storage-side sync interfaces to their database or network implementations with @Binds.
 * Each binding is @Reusable, so Dagger may hand back a cached instance rather than build a new one
 * per request. The two ReaderDataStore bindings share one type and differ only by @Named, so
 * consumers must ask with the same name.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules;

import com.nortafen.sdk.commercial.data.devicecredential.DatabaseDeviceCredentialDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.capability.CapabilityDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.capability.DatabaseCapabilityDataStore;
import com.nortafen.sdk.commercial.data.organization.DatabaseOrganizationDataStore;
import com.nortafen.sdk.commercial.data.organization.NetworkOtaUpdateParameterizedDataSource;
import com.nortafen.sdk.commercial.data.reader.DatabaseReaderWriteOnlyDataStore;
import com.nortafen.sdk.commercial.data.reader.NetworkReaderDataStore;
import com.nortafen.sdk.commercial.data.reader.ReaderDataStore;
import com.nortafen.sdk.commercial.network.admin.values.GetSoftwareUpdateResponse;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.common.sync.CacheFirstSyncedDataSourceObservableFactory;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.ParameterizedDataSource;
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory;
import com.nortafen.sdk.common.sync.WriteOnlyDataStore;

import dagger.Binds;
import dagger.Module;
import dagger.Reusable;

import java.util.List;

import javax.inject.Named;

/**
 * Which stores and sources back the synced data.
 */
@Module
public abstract class SyncedDataModule {

    /**
     * DatabaseOrganizationDataStore serves requests for a write-only store of Organization lists;
     * DatabaseDeviceCredentialDataStore receives it this way.
     */
    @Binds @Reusable
    abstract WriteOnlyDataStore<List<Organization>> bindDatabaseOrganizationDataStore(DatabaseOrganizationDataStore store);

    /**
     * One database object both reads capability lists by credential id and writes them;
     * DatabaseDeviceCredentialDataStore also depends on it.
     */
    @Binds @Reusable
    abstract CapabilityDataStore bindCapabilityDataStore(DatabaseCapabilityDataStore store);

    /**
     * The database side that NetworkDatabaseDeviceCredentialSyncedDataStore pairs with the network
     * credential source.
     */
    @Binds @Reusable
    abstract DataStore<List<DeviceCredential>> bindDatabaseDeviceCredentialDataStore(DatabaseDeviceCredentialDataStore store);

    /**
     * Both synced sources here, for credentials and for readers, use this cache-first factory to
     * combine a network source with a database store.
     */
    @Binds @Reusable
    abstract SyncedDataSourceObservableFactory bindSyncDataSourceObservableFactory(CacheFirstSyncedDataSourceObservableFactory factory);

    @Binds @Reusable @Named("network")
    abstract ReaderDataStore bindNetworkReaderDataStore(NetworkReaderDataStore store);

    /**
     * The database reader store is requested as ReaderDataStore under the "database" name, even
     * though the class is named write-only.
     */
    @Binds @Reusable @Named("database")
    abstract ReaderDataStore bindDatabaseReaderDataStore(DatabaseReaderWriteOnlyDataStore store);

    /**
     * Software-update responses keyed by a String come only from the network source;
     * SoftwareUpdateSyncedDataSource receives this binding.
     */
    @Binds @Reusable
    abstract ParameterizedDataSource<GetSoftwareUpdateResponse, String> bindParameterizedDataSource(NetworkOtaUpdateParameterizedDataSource source);
}
