package com.nortafen.sdk.residential.hardware.command

import com.nortafen.sdk.common.DeviceSetting
import java.util.UUID

/**
 * Responsible for sending `RPUCommandRequest`s to
 * `NetworkManager` through `NetworkManager#sendRequest`.
 *
 * @see [com.nortafen.sdk.residential.network.legacy.request.RPUCommandRequest]
 * @see [com.nortafen.sdk.residential.network.legacy.NetworkManager.sendRequest]
 */
interface RpuCommandRequestUseCase {

    /**
     * Sends a gateway command to `NetworkManager` to be processed and sent
     * to the RPU/gateway device associated with the given `lockId`
     *
     * @param lockId The id of the lock to send the command to
     * @param commandType The type of the command to send
     * @param settings The settings to be applied to the command. Default is `null`
     */
    fun sendGatewayCommand(lockId: UUID,
                           commandType: GatewayCommandType,
                           settings: List<DeviceSetting>? = null)
}
