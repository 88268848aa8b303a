/*
 * Resumes a suspended coroutine when a deferred completes, passing on its Boolean result.
 */
package com.ralrevio.virtualkeypad.managers

import kotlin.coroutines.Continuation
import org.jdeferred.DoneCallback

class SaveSdkDoneCallback(private val cont: Continuation<Boolean>) : DoneCallback<Boolean> {
    override fun onDone(result: Boolean?) {
        // A null result resumes with false.
        cont.resumeWith(Result.success(result == true))
    }
}
