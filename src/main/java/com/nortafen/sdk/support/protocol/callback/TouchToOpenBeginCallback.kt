package com.nortafen.sdk.support.protocol.callback

interface TouchToOpenBeginCallback : BaseCallback<Void?>
