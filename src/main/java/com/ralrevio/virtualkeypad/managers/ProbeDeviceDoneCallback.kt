/*
 * Bridges a jdeferred success to a coroutine. When the probe promise resolves, the waiting
 * continuation resumes with the probe result, which may be null.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.openapi.bean.EZProbeDeviceInfoResult

import kotlin.Result
import kotlin.coroutines.Continuation

import org.jdeferred.DoneCallback

internal class ProbeDeviceDoneCallback(
  private val cont: Continuation<EZProbeDeviceInfoResult?>
) : DoneCallback<EZProbeDeviceInfoResult> {
  override fun onDone(it: EZProbeDeviceInfoResult?) {
      cont.resumeWith(Result.success(it))
  }

}
