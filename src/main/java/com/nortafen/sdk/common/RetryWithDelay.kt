package com.nortafen.sdk.common

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * For retryWhen: retries up to maxRetries times, delayMillis apart, then gives up with the last
 * error.
 */
internal class RetryWithDelay(
    private val maxRetries: Int,
    private val delayMillis: Long
) : Function<Observable<out Throwable>, Observable<*>> {
    private var retryCount = 0

    override fun apply(errors: Observable<out Throwable>): Observable<*> =
        errors.flatMap { error ->
            if (++retryCount <= maxRetries) {
                Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            } else {
                Observable.error<Long>(error)
            }
        }
}
