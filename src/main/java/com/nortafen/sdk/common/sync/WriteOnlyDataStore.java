/*
 * The Completable returned by store() reports when the write finishes or fails.
 */
package com.nortafen.sdk.common.sync;

import io.reactivex.Completable;

public interface WriteOnlyDataStore<T> {
    Completable store(T data);
}
