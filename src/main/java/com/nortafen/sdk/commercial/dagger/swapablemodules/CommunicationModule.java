/*
 * Maps three interface requests onto concrete classes with @Binds, so Dagger generates no factory
 * for the module and never creates it. Because the class is abstract it holds no state.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules;

import com.nortafen.sdk.commercial.data.devicecredential.DeviceCredentialSyncedDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.NetworkDatabaseDeviceCredentialSyncedDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.NetworkDeviceCredentialDataSource;
import com.nortafen.sdk.commercial.data.reader.NetworkDatabaseReaderSyncedDataSource;
import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.common.sync.DataSource;

import dagger.Binds;
import dagger.Module;

import java.util.List;

/**
 * Where synced credentials and readers come from: the servers, cached in the database.
 */
@Module
public abstract class CommunicationModule {

    /**
     * Every request for a DataSource of credential lists gets NetworkDeviceCredentialDataSource,
     * which includes the network source injected into
     * NetworkDatabaseDeviceCredentialSyncedDataStore. A second binding for this generic type would
     * be a Dagger error.
     */
    @Binds
    abstract DataSource<List<DeviceCredential>> bindNetworkDeviceCredentialDataSource(NetworkDeviceCredentialDataSource source);

    @Binds
    abstract DeviceCredentialSyncedDataStore bindDeviceCredentialSyncedDataStore(NetworkDatabaseDeviceCredentialSyncedDataStore store);

    /**
     * Readers requested through ReaderSyncedDataSource come from the class that combines the
     * network and database ReaderDataStores.
     */
    @Binds
    abstract ReaderSyncedDataSource bindReaderSyncedDataSource(NetworkDatabaseReaderSyncedDataSource source);
}
