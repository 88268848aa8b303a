package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.common.DeviceSetting

interface LockSettingsUpdateCallback : BaseCallback<List<DeviceSetting>>
