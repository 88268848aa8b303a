/*
 * Pairs with ProbeDeviceDoneCallback. When the probe promise rejects, the waiting continuation
 * resumes by throwing the BaseException at its suspension point.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.exception.BaseException

import kotlin.Result
import com.videogo.openapi.bean.EZProbeDeviceInfoResult
import kotlin.coroutines.Continuation

import org.jdeferred.FailCallback

internal class ProbeDeviceFailCallback(
  private val cont: Continuation<EZProbeDeviceInfoResult?>
) : FailCallback<BaseException> {
  override fun onFail(e: BaseException) {
      cont.resumeWith(Result.failure(e))
  }

}
