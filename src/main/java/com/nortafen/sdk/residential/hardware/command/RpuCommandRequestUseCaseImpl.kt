package com.nortafen.sdk.residential.hardware.command

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.residential.network.legacy.NetworkManager
import com.nortafen.sdk.residential.network.legacy.request.RPUCommandRequest
import com.nortafen.sdk.residential.network.rpu.RpuCommand
import java.util.UUID
import javax.inject.Inject

/**
 * Implementation of [RpuCommandRequestUseCase]
 *
 * @property context The application `Context` to pass to `NetworkManager`
 * @property rpuCommandJsonAdapter JSON adapter for `RpuCommand`, passed to
 * any `RPUCommandRequest`s that get sent to `NetworkManager`
 */
class RpuCommandRequestUseCaseImpl
@Inject
internal constructor(
    private val context: Context,
    private val rpuCommandJsonAdapter: JsonAdapter<RpuCommand>
) : RpuCommandRequestUseCase {

    /**
     * Sends a gateway command to `NetworkManager` to be processed and sent
     * to the RPU/gateway device associated with the given `lockId`
     *
     * @param lockId The id of the lock to send the command to
     * @param commandType The type of the command to send
     * @param settings The settings to be applied to the command. Default is `null`
     */
    override fun sendGatewayCommand(
        lockId: UUID,
        commandType: GatewayCommandType,
        settings: List<DeviceSetting>?
    ) {
        // The lock id is sent in its UUID string form and the command as its integer value, for
        // example UNLOCK as 2; a null settings list is passed through unchanged.
        val request = RPUCommandRequest(
            lockId.toString(),
            commandType.commandValue,
            settings,
            rpuCommandJsonAdapter
        )

        // The request is handed to NetworkManager with the injected context, and this method
        // returns no result or status to its caller.
        NetworkManager.sendRequest(context, request)
    }
}
