/*
 * Polls one Z-Wave device, or a collection of them, inside a coroutine until nothing reports
 * changing(), and reports the outcome through a jdeferred promise. Every poll result is sent as a
 * progress notification, including the last one. The final stable result resolves the promise.
 * Running out of tries, or any exception thrown by a poll, rejects it.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.TimeoutError
import com.ralrevio.virtualkeypad.models.ZWaveDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object ZWavePoller {

    fun <T : ZWaveDevice> poll(
        coroutineScope: CoroutineScope,
        poll : suspend (device: T) -> T,
        wait: Int,
        tries: Int,
        device: T
    ): Promise<T, Exception, T> {
        // The promise is returned at once while the coroutine settles it later, so callers attach
        // handlers instead of awaiting.
        val d = DeferredObject<T, Exception, T>()

        coroutineScope.async {
            try {
            // A tries value below one fails before any poll is made.
            if (tries < 1) throw TimeoutError(R.string.not_responding)

            var updated = poll(device)
            var count = 1

            while (true) {
                d.notify(updated)

                if (!updated.changing()) break
                delay(wait.toLong())

                // With tries = 3 there are at most three polls, each followed by a wait while
                // still changing; if the third result is still changing, it times out after that
                // wait instead of polling again.
                if (count != tries) {
                    count++
                    updated = poll(device)
                } else throw TimeoutError(R.string.not_responding)
            }

            d.resolve(updated)
            } catch (e: Exception) {
                d.reject(e)
            }
        }

        return d.promise()
    }

    fun <T : ZWaveDevice> pollCollection(
        coroutineScope: CoroutineScope,
        poll : suspend () -> Collection<T>,
        wait: Int,
        tries: Int
    ): Promise<Collection<T>, Exception, Collection<T>> {
        val d = DeferredObject<Collection<T>, Exception, Collection<T>>()

        coroutineScope.async {
            try {
            if (tries < 1) throw TimeoutError(R.string.not_responding)

            var updated = poll()
            var count = 1

            while (true) {
                d.notify(updated)

                // The loop keeps going while any device is still changing; an empty collection
                // stops at once.
                if (!updated.any { it.changing() }) break
                delay(wait.toLong())

                if (count != tries) {
                    count++
                    updated = poll()
                } else throw TimeoutError(R.string.not_responding)
            }

            d.resolve(updated)
            } catch (e: Exception) {
                d.reject(e)
            }
        }

        return d.promise()
    }

}
