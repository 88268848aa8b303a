/*
 * Fetches the readers of an organization from the admin service and converts each JSON item into a
 * domain reader value. get calls the client, expands the response items into a stream, maps each
 * one and collects them into a list.
 */
package com.nortafen.sdk.commercial.data.reader;

import com.nortafen.sdk.commercial.network.admin.AdminClient;
import com.nortafen.sdk.commercial.network.admin.values.GetReadersResponse;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.network.admin.values.ReaderJson;
import com.nortafen.sdk.commercial.values.AutoValueReader;
import com.nortafen.sdk.commercial.values.ReaderValue;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class NetworkReaderDataStore implements ReaderDataStore {
    private final AdminClient adminClient;

    @Inject
    NetworkReaderDataStore(final AdminClient adminClient) {
        this.adminClient = adminClient;
    }

    /**
     * JSON items carry only the organization id, so the Organization is built with a null name. A
     * malformed id makes UUID.fromString throw, which surfaces as an error on the returned Maybe.
     */
    private static ReaderValue toReaderValue(final ReaderJson readerJson) throws Exception {
        return AutoValueReader.create(
                UUID.fromString(readerJson.id),
                readerJson.name,
                Organization.create(readerJson.organizationId, null),
                readerJson.firmwareVersion,
                readerJson.availableUpgradeVersion,
                readerJson.isUpgradeAvailable
        );
    }

    private static Observable<ReaderJson> toReaderObservable(final GetReadersResponse getReadersResponse) throws Exception {
        return Observable.fromIterable(getReadersResponse.getItems());
    }

    @Override
    public Maybe<List<ReaderValue>> get(final String organizationId) {
        // An empty Maybe from the client yields an empty Observable, so toList emits an empty
        // list. The caller therefore receives Maybe.just of an empty list, not an empty Maybe.
        return adminClient.getReaders(organizationId)
                .flatMapObservable(NetworkReaderDataStore::toReaderObservable)
                .map(NetworkReaderDataStore::toReaderValue)
                .toList()
                .toMaybe();
    }

    @Override
    public Completable store(final List<ReaderValue> value) {
        return Completable.error(new UnsupportedOperationException("not implemented"));
    }
}
