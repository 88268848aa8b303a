package com.nortafen.sdk.common.sync;

import io.reactivex.Observable;

/**
 * Makes one stream of a source's value and a store's cached value, each tagged with where it came
 * from.
 */
public interface SyncedDataSourceObservableFactory {

    <T> Observable<DataEvent<T>> make(DataSource<T> dataSource, DataStore<T> dataStore);

    enum From {
        STORE,
        SOURCE,
        UI
    }
}
