/*
 * Interface for a stream of credential-list events; CommunicationModule binds it to
 * NetworkDatabaseDeviceCredentialSyncedDataStore, so callers depend only on this type.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.common.sync.DataEvent;

import io.reactivex.Observable;

import java.util.List;

public interface DeviceCredentialSyncedDataStore {

    /**
     * The stored credentials first, then the server's.
     */
    Observable<DataEvent<List<DeviceCredential>>> getCredentials();
}
