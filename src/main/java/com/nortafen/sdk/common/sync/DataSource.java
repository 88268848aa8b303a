package com.nortafen.sdk.common.sync;

import io.reactivex.Maybe;

/**
 * A source of a value, fetched on each get().
 */
public interface DataSource<T> {
    Maybe<T> get();
}
