package com.nortafen.sdk.support.protocol.callback

/**
 * A protocol event listener. UniKeyProtocolCallbackManager calls every registered callback whose
 * class is the fired tag or a subtype of it.
 */
interface BaseCallback<T> {
    fun onResult(value: T)
}
