/*
 * Builds jdeferred promises that are already resolved or rejected, that mirror another promise
 * while mapping its done, fail and progress values, or that wait for a group of promises to
 * settle. Each method creates a fresh DeferredObject, hooks callbacks on the source promises to
 * resolve, reject or notify it, and returns its promise. The all methods record each outcome in a
 * Result at the same index as its promise.
 */
package com.ralrevio.virtualkeypad.helpers

import java.util.concurrent.atomic.AtomicInteger
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object PromiseHelper {

    /**
     * The deferred is resolved before its promise is returned, so callers only ever get an already
     * settled promise.
     */
    fun <T, U, V> promiseFor(t: T): Promise<T, U, V> {
        val d: Deferred<T, U, V> = DeferredObject()
        d.resolve(t)
        return d.promise()
    }

    fun <T, U, V> fail(u: U): Promise<T, U, V> {
        val d: Deferred<T, U, V> = DeferredObject()
        d.reject(u)
        return d.promise()
    }

    fun <Success, Failure, Progress, Done, Reject, Notify> promise(
        promise: Promise<Done, Reject, Notify>,
        success: Function<out Success, in Done?>,
        failure: Function<out Failure, in Reject?>,
        progress: Function<out Progress, in Notify?>?
    ): Promise<Success, Failure, Progress> {
        val d = DeferredObject<Success, Failure, Progress>()
        promise.done { result ->
            d.resolve(success.run(result))
        }
        promise.fail { result ->
            d.reject(failure.run(result))
        }
        // Progress is forwarded only when a mapper is given; with null the returned promise never
        // notifies.
        progress?.let {
            promise.progress { result ->
                d.notify(it.run(result))
            }
        }
        return d.promise()
    }

    fun <Success, Failure, Progress, Done, Reject, Notify> promise(
        promise: Promise<Done, Reject, Notify>,
        success: (Done) -> Success,
        failure: (Reject) -> Failure,
        progress: ((Notify) -> Progress)?
    ): Promise<Success, Failure, Progress> {
        val d = DeferredObject<Success, Failure, Progress>()
        promise.done { result ->
            d.resolve(success(result))
        }
        promise.fail { result ->
            d.reject(failure(result))
        }
        progress?.let {
            promise.progress{ result ->
                d.notify(it(result))
            }
        }
        return d.promise()
    }

    fun interface Function<T, U> {
        fun run(u: U): T
    }

    // Resolves once every promise has settled; notifies with the partial results until then.
    fun all(promises: List<Promise<*, *, *>>): Promise<List<Result>, Any, List<Result>> {
        var deferred: Deferred<List<Result>, Any, List<Result>> = DeferredObject()
        // Empty input resolves at once with an empty list and never notifies.
        if (promises.isEmpty()) {
            deferred.resolve(ArrayList())
        }
        else {
            // One Result per input in the same order, so results[i] matches promises[i] whatever
            // order they settle in.
            val results = promises.map { Result() }
            val counter = AtomicInteger()
            for (i in promises.indices) {
                (promises[i] as Promise<in Any?, in Any?, in Any?>).apply {
                    always { state, success, failure ->
                        results[i].apply {
                            this.state = state
                            this.success = success
                            this.failure = failure
                        }

                        // The counter rises once per settled promise, so with three promises the
                        // first two settlements notify with the partly filled list and the third
                        // resolves. The same list object is passed every time.
                        if (counter.incrementAndGet() == promises.size) {
                            deferred.resolve(results);
                        }
                        else {
                            deferred.notify(results);
                        }
                    }
                }
            }
        }
        return deferred
    }

    /**
     * Copies the varargs into a list and delegates, so both overloads behave the same.
     */
    fun all(vararg promises: Promise<*, *, *>): Promise<List<Result>, Any, List<Result>> {
        val list = ArrayList<Promise<*, *, *>>(promises.size)
        list.addAll(promises)
        return all(list)
    }

    class Result {
        /**
         * Null means the matching promise has not settled yet.
         */
        var state: Promise.State? = null
        var success: Any? = null
        var failure: Any? = null
    }
}
