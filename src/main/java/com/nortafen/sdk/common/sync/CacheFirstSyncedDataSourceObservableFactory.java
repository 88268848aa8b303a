/*
 * Builds a stream that first replays what each local store holds and then emits the value fetched
 * from the remote source. Each value is wrapped in a DataEvent, tagged STORE or SOURCE by the two
 * mapper classes. The remote fetch is subscribed only after every cached read has completed, and
 * it writes its value into every store before that value is emitted. The whole chain is subscribed
 * on the IO scheduler, and results are delivered on the Android main thread.
 */
package com.nortafen.sdk.common.sync;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class CacheFirstSyncedDataSourceObservableFactory implements SyncedDataSourceObservableFactory {

    @Inject
    public CacheFirstSyncedDataSourceObservableFactory() {

    }

    @Override
    public <T> Observable<DataEvent<T>> make(DataSource<T> dataSource, DataStore<T> dataStore) {
        // Wraps the single store in a one-element list, so on this path the reverse loop in
        // observeCacheFirst runs zero times and only the last-index store is read.
        return observeCacheFirst(dataSource, Collections.<DataStore<T>>singletonList(dataStore));
    }

    private <T> Observable<DataEvent<T>> observeCacheFirst(DataSource<T> dataSource, List<DataStore<T>> dataStoreList) {
        StoreEventMapper<T> fromStore = new StoreEventMapper<>();
        SourceEventMapper<T> fromSource = new SourceEventMapper<>();

        Observable<DataEvent<T>> remoteData = dataSource.get()
                .doOnSuccess(response -> storeToAll(dataStoreList, response))
                .map(fromSource)
                .toObservable();
        // Cached values are emitted from the last store to the first, before the source value
        Observable<DataEvent<T>> data = dataStoreList.get(dataStoreList.size() - 1).get()
                .toObservable()
                .map(fromStore);
        // Starts at the second-to-last index, so for stores [A, B, C] the cached part emits C,
        // then B, then A; a store whose Maybe completes empty adds no event.
        for (int i = dataStoreList.size() - 2; i >= 0; i--) {
            data = data.concatWith(dataStoreList.get(i).get()
                    .toObservable()
                    .map(fromStore));
        }
        return remoteData
                .startWith(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static <T> void storeToAll(List<DataStore<T>> dataStoreList, T responseBody) throws Exception {
        for (DataStore<T> dataStore : dataStoreList) {
            // Blocks until each write finishes, one store at a time in list order; an exception
            // thrown here becomes an error on the stream from doOnSuccess, and no SOURCE event
            // follows.
            dataStore.store(responseBody).blockingAwait();
        }
    }

    private static class StoreEventMapper<T> implements Function<T, DataEvent<T>> {
        @Override
        public DataEvent<T> apply(T data) throws Exception {
            return new DataEvent<>(data, From.STORE);
        }
    }

    private static class SourceEventMapper<T> implements Function<T, DataEvent<T>> {
        @Override
        public DataEvent<T> apply(T data) throws Exception {
            return new DataEvent<>(data, From.SOURCE);
        }
    }
}
