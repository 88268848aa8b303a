/*
 * Turns a callback-style result into a coroutine Deferred. init starts an async coroutine that
 * suspends at once and stores its continuation in cont. resolve() or reject() then resumes it,
 * which completes promise with the value or the exception.
 */
package com.ralrevio.virtualkeypad

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DeferredObject<T>(coroutineContext: CoroutineContext = Dispatchers.Default) {
    val promise: Deferred<T>
    /**
     * Only one resume is allowed; a second resolve or reject on the same continuation throws
     * IllegalStateException.
     */
    lateinit var cont: Continuation<T>

    fun resolve(value: T) {
        cont.resume(value)
    }

    fun reject(e: Throwable) {
        cont.resumeWithException(e)
    }

    init {
        this.promise = GlobalScope.async(coroutineContext) {
            suspendCoroutine<T> {
                cont = it
            }
        }
    }
}
