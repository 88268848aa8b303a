/*
 * Implements the credential stream by holding three injected objects: a network source, a database
 * store and a synced-observable factory. On each getCredentials call it hands the first two to the
 * factory's make. It keeps no state beyond these references, so the order of events comes from the
 * factory.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.common.sync.DataEvent;
import com.nortafen.sdk.common.sync.DataSource;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

/**
 * Credentials from the database, then from the network; what the network gives is stored.
 */
public class NetworkDatabaseDeviceCredentialSyncedDataStore implements DeviceCredentialSyncedDataStore {

    /**
     * Bound in CommunicationModule to NetworkDeviceCredentialDataSource.
     */
    private final DataSource<List<DeviceCredential>> networkDataSource;
    private final DataStore<List<DeviceCredential>> databaseDataStore;
    /**
     * Bound in SyncedDataModule to CacheFirstSyncedDataSourceObservableFactory.
     */
    private final SyncedDataSourceObservableFactory syncedDataSourceObservableFactory;

    @Inject
    NetworkDatabaseDeviceCredentialSyncedDataStore(DataSource<List<DeviceCredential>> networkDataSource,
                                                   DataStore<List<DeviceCredential>> databaseDataStore,
                                                   SyncedDataSourceObservableFactory syncedDataSourceObservableFactory) {
        this.networkDataSource = networkDataSource;
        this.databaseDataStore = databaseDataStore;
        this.syncedDataSourceObservableFactory = syncedDataSourceObservableFactory;
    }

    @Override
    public Observable<DataEvent<List<DeviceCredential>>> getCredentials() {
        // The network source goes first and the database store second, matching make's parameter
        // order; make is called again on every call.
        return syncedDataSourceObservableFactory.make(networkDataSource, databaseDataStore);
    }
}
