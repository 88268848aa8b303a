package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.callback.model.LockEnrollResult

interface LockEnrollSuccessCallback : BaseCallback<LockEnrollResult>
