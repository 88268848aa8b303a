package com.nortafen.sdk.common.sync;

import io.reactivex.Maybe;

/**
 * Sends a value to where it is kept and gives what that answered, if anything.
 */
public interface DataUpdater<T, R> {
    Maybe<R> update(T t);
}
