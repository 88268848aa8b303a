/*
 * Maps a device result byte to callbacks and returns whether it counts as an error. Error codes
 * fire a UPC error callback that carries the current command type, and code 4 fires a timeout
 * callback instead.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc

import com.nortafen.sdk.residential.persistence.SdkDataStore
import com.nortafen.sdk.support.protocol.callback.CommandTimeoutCallback
import com.nortafen.sdk.support.protocol.callback.UPCErrorResultCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.UPCErrorResult
import com.nortafen.sdk.support.protocol.model.ConnectionInfo

/**
 *
 * Result code handler to translate common UniKeyDevice result codes to callbacks and state actions.
 *
 */
internal fun handleResultCode(
    connectionInfo: ConnectionInfo,
    sdkDataStore: SdkDataStore,
    callbackManager: UniKeyProtocolCallbackManager,
    resultCode: Byte
): Boolean {
    var errorOccurred = false
    when (resultCode) {
        (-1).toByte(),
        0.toByte(),
        3.toByte() ->
            errorOccurred = true
        (-16).toByte() -> {
            // Clears the stored shared secret for this lock; the empty handlers discard both the
            // outcome and any error.
            sdkDataStore.getClearSharedSecretBetweenLockAndMobileDeviceSingle(
                    connectionInfo.clientId).subscribe({ }, { })
            errorOccurred = true
        }
        in -15..-3 ->
            errorOccurred = true
        4.toByte() -> {
            callbackManager.fireCallback(CommandTimeoutCallback::class.java, Unit)
            // A timeout fires only its own callback and returns false, so no UPC error callback
            // follows.
            return false
        }
        else -> {
            // Any other code, such as 1, 2 or -2, fires nothing and is not an error.
            return  false
        }
    }

    if (errorOccurred) {
        // Example: result -5 falls in -15..-3, so the callback gets the command type and -5 as an
        // Int, and true is returned.
        fireUpcErrorCallback(callbackManager, connectionInfo.singleByteCommand.type, resultCode)
    }
    return errorOccurred
}

private fun fireUpcErrorCallback(
    callbackManager: UniKeyProtocolCallbackManager,
    command: Byte?,
    result: Byte
) {
    callbackManager.fireCallback(UPCErrorResultCallback::class.java, UPCErrorResult(command, result.toInt()))
}
