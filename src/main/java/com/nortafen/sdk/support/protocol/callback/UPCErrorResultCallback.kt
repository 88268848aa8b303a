package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.callback.model.UPCErrorResult

interface UPCErrorResultCallback : BaseCallback<UPCErrorResult>
