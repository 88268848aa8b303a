/*
 * Turns a device status certificate into hardware info after lock, unlock or touch-to-open
 * commands and fires success callbacks. It also posts a legacy event callback, depending on the
 * reported model year and the lock's features. Whatever the command, the certificate is then
 * passed to the successor, so this handler never ends the chain.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.residential.key.Hardware
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockActionSuccessCallback
import com.nortafen.sdk.support.protocol.callback.PostLegacyEventCallback
import com.nortafen.sdk.support.protocol.callback.TouchToOpenSuccessCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

import java.util.UUID

internal class LockActionResultHandler(
    private val callbackManager: UniKeyProtocolCallbackManager,
    private val connectionInfo: ConnectionInfo,
    private val dataDelegate: DataDelegate
) : ChainedResultHandler() {

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        Unilog.d(
            UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,
            "handling result"
        )
        val commandType = connectionInfo.singleByteCommand.type
        //TODO: this could be made flexible concerning lock and unlock
        // lock, unlock and touch-to-open (16) commands
        if (commandType == 19.toByte() ||
            commandType == 20.toByte() ||
            commandType == 16.toByte()
        ) {
            val clientId = connectionInfo.clientId
            val clientVersion = connectionInfo.clientVersion
            // The lock state is derived from the bolt position in the certificate; the other
            // status fields are copied as they are.
            val state = Hardware.stateFromBoltPosition(resultCertificate.lockStatus)
            val hardwareInfo = HardwareInfo.create(
                clientId,
                clientVersion,
                state,
                resultCertificate.dataAsInt,
                resultCertificate.primaryByte,
                resultCertificate.batteryChargeStatus,
                resultCertificate.mainPowerStatus,
                resultCertificate.doorPosition
            )

            // Touch-to-open fires its own callback first, then the shared success callback below,
            // like lock and unlock.
            if (commandType == 16.toByte()) {
                //todo: look at decoupling this logic.
                callbackManager.fireCallback(TouchToOpenSuccessCallback::class.java, hardwareInfo)
            }

            //todo: we should see if this is needed to be called on the main thread
            callbackManager.fireCallback(LockActionSuccessCallback::class.java, hardwareInfo)

            //If the modelYear is a curious null, we should not fire off PostLegacyEventCallback
            val modelYear = resultCertificate.modelYear
            // With a null model year neither branch runs, so no legacy event is posted.
            if (modelYear != null) {
                // Example: model year 2 always posts the legacy event; model year 4 posts it only
                // when no feature of type 16384 is available.
                if (modelYear >= 3) {
                    val uuid = connectionInfo.clientId
                    //check for lockFeatureInterfaces
                    if (!hasAvailableFeature(uuid)) {
                        callbackManager.fireCallback(PostLegacyEventCallback::class.java, hardwareInfo)
                    }
                } else {
                    callbackManager.fireCallback(PostLegacyEventCallback::class.java, hardwareInfo)
                }
            }
        }

        getSuccessor().handleResult(resultCertificate)
    }

    //todo: look at decoupling this logic.
    private fun hasAvailableFeature(uuid: UUID): Boolean {
        val features = dataDelegate.getLockFeatures(uuid)
        // True only if at least one feature has type 16384 and reports itself available; an empty
        // feature list gives false, which leads to the legacy event being posted.
        return features
            .any { lfi ->
                lfi.getType() == 16384 && lfi.isAvailable()
            }
    }
}
