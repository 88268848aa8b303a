/*
 * Combines a remote reader source with a local database source to serve readers for an
 * organization. getReaders hands the factory a supplier for the network list and a DataStore
 * adapter bound to the organization id, and the factory decides the order of cache reads, fetches
 * and stores. getCachedReader looks only in the database, and store writes a single reader there.
 * The two sources are told apart by their injection names, "network" and "database".
 */
package com.nortafen.sdk.commercial.data.reader;

import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.values.ReaderValue;
import com.nortafen.sdk.common.sync.DataEvent;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

public class NetworkDatabaseReaderSyncedDataSource implements ReaderSyncedDataSource {

    private final ReaderDataStore networkReaderSource;
    private final ReaderDataStore databaseReaderSource;
    private final SyncedDataSourceObservableFactory cacheFirstSyncedDataSourceObservableFactory;

    @Inject
    NetworkDatabaseReaderSyncedDataSource(@Named("network") final ReaderDataStore networkReaderSource,
                                          @Named("database") final ReaderDataStore databaseReaderSource,
                                          final SyncedDataSourceObservableFactory cacheFirstSyncedDataSourceObservableFactory) {
        this.networkReaderSource = networkReaderSource;
        this.databaseReaderSource = databaseReaderSource;
        this.cacheFirstSyncedDataSourceObservableFactory = cacheFirstSyncedDataSourceObservableFactory;
    }

    /**
     * Defers the remote call so the factory can subscribe to it when it chooses.
     */
    private Maybe<List<ReaderValue>> getNetworkReaders(final Organization organization) {
        return networkReaderSource.get(organization.getId());
    }

    /**
     * Returns the first cached reader whose id matches, or an empty Maybe. For example, with
     * cached readers [A, B] and the id of B, the result is Maybe.just(B). With no match, or an
     * empty list, it completes empty.
     */
    private static Maybe<ReaderValue> findCachedReader(final UUID readerId,
                                                       final List<ReaderValue> cachedValues) throws Exception {
        return cachedValues.stream()
                .filter(v -> hasReaderId(readerId, v))
                .findFirst()
                .map(Maybe::just)
                .orElseGet(Maybe::empty);
    }

    private static boolean hasReaderId(final UUID readerId, final ReaderValue readerValue) {
        return readerId.equals(readerValue.getId());
    }

    @Override
    public Maybe<ReaderValue> getCachedReader(final String organizationId, final UUID readerId) {
        // If the database yields no list, flatMap never runs and the result is empty, the same as
        // a missing reader.
        return databaseReaderSource.get(organizationId)
                .flatMap(v -> findCachedReader(readerId, v));
    }

    @Override
    public Observable<DataEvent<List<ReaderValue>>> getReaders(final Organization organization) {
        // The anonymous DataStore fixes the organization id, so the factory's parameterless get
        // and store calls act only on this organization's readers.
        return cacheFirstSyncedDataSourceObservableFactory.make(
                () -> getNetworkReaders(organization),
                new DataStore<List<ReaderValue>>() {
                    @Override
                    public Maybe<List<ReaderValue>> get() {
                        return databaseReaderSource.get(organization.getId());
                    }

                    @Override
                    public Completable store(final List<ReaderValue> readerValues) {
                        return databaseReaderSource.store(readerValues);
                    }
                });
    }

    @Override
    public Completable store(final ReaderValue model) {
        // Wraps the single reader in a one-element list because the database source stores only
        // lists.
        return databaseReaderSource.store(Collections.singletonList(model));
    }
}
