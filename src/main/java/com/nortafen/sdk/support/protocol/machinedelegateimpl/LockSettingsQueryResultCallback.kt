/*
 * A callback on BaseCallback whose result is a list of DeviceSetting values.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl

import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.support.protocol.callback.BaseCallback

interface LockSettingsQueryResultCallback : BaseCallback<List<DeviceSetting>>
