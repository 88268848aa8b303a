/*
 * Passes lock information certificates from the protocol callbacks into
 * LockInformationDataRepository, and exposes the repository's stored server-time info.
 * Certificates are captured only after initializeTimeSync registers this object with a callback
 * manager.
 */
package com.nortafen.sdk.residential.legacy

import com.nortafen.sdk.support.protocol.callback.LockInformationCertReceivedCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockInformationCertResult
import io.reactivex.Maybe
import java.util.Objects
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TimeSyncService @Inject constructor(
  private val dataRepository: LockInformationDataRepository
) : LockInformationCertReceivedCallback {

  fun getServerTimingInfoCertMaybe(): Maybe<List<String>> {
    return dataRepository.getServerTimeInfoMaybe()
  }

  fun initializeTimeSync(callbackManager: UniKeyProtocolCallbackManager) {
    callbackManager.addCallback(this)
  }

  override fun onResult(result: LockInformationCertResult) {
    // requireNonNull throws NullPointerException on a null result before putLIC is reached.
    dataRepository.putLIC(Objects.requireNonNull(result))
  }


}
