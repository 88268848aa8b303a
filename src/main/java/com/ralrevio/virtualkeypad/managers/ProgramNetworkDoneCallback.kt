/*
 * Resumes the waiting coroutine with the resolved value when the Wi-Fi setup deferred succeeds;
 * ProgramNetworkConfigCallback resolves it with null.
 */
package com.ralrevio.virtualkeypad.managers

import kotlin.Result
import kotlin.coroutines.Continuation

import org.jdeferred.DoneCallback

internal class ProgramNetworkDoneCallback(
  private val cont: Continuation<Int?>
) : DoneCallback<Int> {
  override fun onDone(it: Int?) {
      cont.resumeWith(Result.success(it))
  }

}
