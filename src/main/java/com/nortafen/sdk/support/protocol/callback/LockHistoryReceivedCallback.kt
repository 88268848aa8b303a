package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult

interface LockHistoryReceivedCallback : BaseCallback<LockHistoryCertResult>
