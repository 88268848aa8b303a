package com.ralrevio.virtualkeypad

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.CoroutineContext
import kotlin.coroutines.experimental.suspendCoroutine

class DeferredObject<T>(coroutineContext: CoroutineContext = CommonPool) {
    val promise: Deferred<T>
    lateinit var cont: Continuation<T>

    /**
     * Call resolve or reject only once, and only after the async block has started. cont is
     * lateinit, and a continuation cannot be resumed twice.
     */
    fun resolve(value: T) {
        cont.resume(value)
    }

    fun reject(e: Throwable) {
        cont.resumeWithException(e)
    }

    init {
        // promise stays suspended until resolve or reject resumes the captured continuation. It
        // then completes with that value or throws that exception.
        this.promise = async(coroutineContext) {
            suspendCoroutine<T> {
                cont = it
            }
        }
    }
}
