package com.nortafen.sdk.support.protocol.callback

import java.util.UUID

interface ProtocolMachineDisconnectCallback : BaseCallback<UUID?>
