package com.nortafen.sdk.support.protocol.callback

interface ProtocolMachineConnectCallback : BaseCallback<Void?>
