package com.nortafen.sdk.support.protocol.callback

interface CommandTimeoutCallback : BaseCallback<Unit>
