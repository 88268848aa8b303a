/*
 * Helpers for kotlinx coroutines that attach completion or close callbacks to deferred values and
 * channels, and that wait on groups of jobs or suspend lambdas. The lambda-based waits call each
 * lambda in turn inside one coroutineScope, so the lambdas run one after another rather than
 * concurrently.
 */
package com.ralrevio.virtualkeypad

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The callback gets this same Deferred once it completes normally, fails or is cancelled; the
 * receiver is returned so calls can be chained.
 */
infix fun <T> Deferred<T>.then(callback: (Deferred<T>) -> Unit): Deferred<T> {
    invokeOnCompletion { callback(this) }
    return this
}

/**
 * The second value is awaited only after the first; if the first throws, the second is never
 * awaited.
 */
suspend fun <A, B> awaitAll(first: Deferred<A>, second: Deferred<B>): Pair<A, B> {
    return Pair(first.await(), second.await())
}

/**
 * Null entries are skipped, and the jobs are joined in collection order.
 */
suspend fun Collection<Job?>.awaitAll() {
    forEach { if (it != null) it.join()  }
}

suspend fun Collection<suspend () -> Any>.await() {
    coroutineScope {
        map { it() }
    }
}

suspend fun <T: Job> Collection<T>.join() {
    forEach { it.join() }
}

/**
 * Results are appended in argument order, so lambdas returning [1, 2] and [3] give [1, 2, 3].
 */
suspend fun <T> awaitAllAndCombine(vararg jobs: suspend () -> List<T>): List<T> {
    val listOfT = mutableListOf<T>()
    coroutineScope {
        for (job in jobs) {
            val list = job()
            listOfT.addAll(list)
        }
    }
    return listOfT.toList()
}

suspend fun awaitAll(vararg jobs: suspend () -> Any?) {
    coroutineScope {
        jobs.map { it() }
    }
}

fun <T> BroadcastChannel<T>.onClose(
        context: CoroutineContext? = null,
        callback: () -> Unit
) {
    invokeOnClose { callback() }
}

fun <T> ReceiveChannel<T>.onClose(
    context: CoroutineContext? = null,
    callback: () -> Unit
) {
    (this as SendChannel<*>).invokeOnClose { callback() }
}

fun <T> Deferred<T>.fail(callback: (error: Throwable) -> Unit): Deferred<T> {
    return this
}
