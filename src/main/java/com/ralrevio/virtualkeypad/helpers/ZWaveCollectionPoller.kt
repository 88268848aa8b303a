/*
 * Broadcasts successive polls of a device collection from a coroutine started at construction.
 * Subscribers get the latest collection through the conflated channel that the class delegates to.
 * The channel closes normally once no device is changing, or with a TimeoutError if every try
 * still shows a change.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.TimeoutError
import com.ralrevio.virtualkeypad.models.ZWaveDevice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.delay

class ZWaveCollectionPoller<T: ZWaveDevice>(
        poll: suspend () -> Collection<T>,
        wait: Int,
        tries: Int)
    : BroadcastChannel<Collection<T>> by ConflatedBroadcastChannel<Collection<T>>() {
    init {
        // Polls until no device is changing any more; gives up after `tries` attempts.
        GlobalScope.async(Dispatchers.Default) {
            (1..tries).forEach {
                val collection = poll()
                send(collection)
                if (collection.none{it.changing()}) {
                    close()
                    return@async
                }
                // With tries 3 and wait 500, up to 1500 ms of waiting passes before the timeout.
                delay(wait.toLong())
            }
            // Thrown at once when tries is zero or less. invokeOnCompletion then closes the
            // channel with this error, or with null after a normal return.
            throw TimeoutError(R.string.not_responding)
        }.invokeOnCompletion { close(it) }
    }
}
