package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.callback.model.LockVerifyPermissionResult

interface LockVerifyPermissionCallback : BaseCallback<LockVerifyPermissionResult>
