package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeImageVerifiedResult

interface LockUpgradeImageVerifiedCallback : BaseCallback<LockUpgradeImageVerifiedResult>
