package com.nortafen.sdk.support.protocol.callback.model

/**
 * A result code the reader returned for a command; commandType is null when the command is not
 * known.
 */
data class UPCErrorResult(val commandType: Byte?, val resultCode: Int)
