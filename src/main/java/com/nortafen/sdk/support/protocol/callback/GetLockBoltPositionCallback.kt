package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.model.HardwareInfo

interface GetLockBoltPositionCallback : BaseCallback<HardwareInfo>
