/*
 * The reader operations offered to callers: a single reader looked up in the cache, a stream of
 * reader-list events for an organization, and storing one reader.
 */
package com.nortafen.sdk.commercial.data.reader;

import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.values.ReaderValue;
import com.nortafen.sdk.common.sync.DataEvent;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;
import java.util.UUID;

public interface ReaderSyncedDataSource {

    /**
     * Looks up one reader by organization id and reader UUID; a Maybe can complete without a
     * value.
     */
    Maybe<ReaderValue> getCachedReader(String organizationId, UUID readerId);

    Observable<DataEvent<List<ReaderValue>>> getReaders(Organization organization);

    Completable store(ReaderValue model);
}
