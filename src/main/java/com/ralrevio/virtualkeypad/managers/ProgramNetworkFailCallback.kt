/*
 * Turns a rejected Wi-Fi setup deferred into a BaseException thrown at the coroutine's suspension
 * point. The exception carries a localized generic message and the error code.
 */
package com.ralrevio.virtualkeypad.managers

import android.app.Activity

import com.ralrevio.virtualkeypad.R
import com.videogo.exception.BaseException

import kotlin.Result
import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

import org.jdeferred.FailCallback

internal class ProgramNetworkFailCallback(
  private val cont: Continuation<Int?>,
  private val ssid: String,
  private val password: String,
  private val serialNum: String,
  private val verifyCode: String,
  private val scope: CoroutineScope?,
  private val activity: Activity
) : FailCallback<Int> {
  override fun onFail(error: Int?) {
      // A null code, which onErrorNew sends for a null error, becomes 0.
      cont.resumeWith(Result.failure(BaseException(activity.getString(R.string.an_error_occurred), error ?: 0)))
  }

}
