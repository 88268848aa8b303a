package com.nortafen.sdk.support.protocol.callback.model

data class LockUpgradeFailedResult(val errorCode: Int)
