/*
 * Resumes a suspended coroutine with the SDK exception a deferred was rejected with, so the
 * suspension point throws it.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.exception.BaseException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import org.jdeferred.FailCallback

class SaveSdkFailCallback(private val cont: Continuation<Boolean>) : FailCallback<BaseException> {
    override fun onFail(e: BaseException) {
        cont.resumeWithException(e)
    }
}
