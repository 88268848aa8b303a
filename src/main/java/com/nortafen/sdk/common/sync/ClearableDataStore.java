/*
 * Adds a synchronous clear() to a DataStore, whose store() is a Completable.
 */
package com.nortafen.sdk.common.sync;

public interface ClearableDataStore<T> extends DataStore<T> {
    void clear();
}
