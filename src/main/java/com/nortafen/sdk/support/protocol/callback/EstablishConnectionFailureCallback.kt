package com.nortafen.sdk.support.protocol.callback

interface EstablishConnectionFailureCallback : BaseCallback<Void?>
