/*
 * Resumes the waiting coroutine by throwing the BaseException when an SDK error rejects the HD
 * check deferred.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.exception.BaseException

import kotlin.Result
import kotlin.coroutines.Continuation

import org.jdeferred.FailCallback

internal class VideoSettingHDFailCallback(
  private val cont: Continuation<Boolean?>
) : FailCallback<BaseException> {
  override fun onFail(e: BaseException) {
      cont.resumeWith(Result.failure(e))
  }

}
