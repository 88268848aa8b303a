/*
 * Resumes the waiting coroutine with the HD check result, which is true, false, or null when the
 * level is unknown.
 */
package com.ralrevio.virtualkeypad.managers

import kotlin.Result
import kotlin.coroutines.Continuation

import org.jdeferred.DoneCallback

internal class VideoSettingHDDoneCallback(
  private val cont: Continuation<Boolean?>
) : DoneCallback<Boolean> {
  override fun onDone(it: Boolean?) {
      cont.resumeWith(Result.success(it))
  }

}
