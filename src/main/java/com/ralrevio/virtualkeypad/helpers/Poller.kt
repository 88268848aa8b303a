/*
 * Abstract poller that is both a jdeferred DeferredObject and an Offer, holding a poll function, a
 * delay and a try count.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.api.APIError
import kotlinx.coroutines.Deferred
import org.jdeferred.impl.DeferredObject

abstract class Poller<T> (
    internal var poll: () -> Deferred<T>,
    internal var delay: Int,
    internal var tries: Int
):
    DeferredObject<T, APIError?, T>(),
    Offer<T, APIError?, T>
