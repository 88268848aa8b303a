package com.nortafen.sdk.support.protocol.callback

interface KeyPresentSuccessCallback : BaseCallback<Void?>
