/*
 * Turns lock and unlock requests for a given lock ID into gateway commands by passing each one to
 * the injected command use case. Nothing is returned and no state is kept.
 */
package com.nortafen.sdk.residential.hardware.impl

import com.nortafen.sdk.residential.hardware.RemoteLockService
import com.nortafen.sdk.residential.hardware.command.GatewayCommandType
import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCase

import java.util.UUID

import javax.inject.Inject

internal class RemoteLockServiceInteractor @Inject constructor(
    private val commandRequestUseCase: RpuCommandRequestUseCase
) : RemoteLockService {
    override fun lockDevice(lockId: UUID) {
        commandRequestUseCase.sendGatewayCommand(lockId, GatewayCommandType.LOCK)
    }

    override fun unlockDevice(lockId: UUID) {
        commandRequestUseCase.sendGatewayCommand(lockId, GatewayCommandType.UNLOCK)
    }

}
