/*
 * Like DataSource, but each get() takes a parameter and may complete empty.
 */
package com.nortafen.sdk.common.sync;

import io.reactivex.Maybe;

public interface ParameterizedDataSource<T, P> {
    Maybe<T> get(P parameter);
}
