package com.ralrevio.virtualkeypad.managers

suspend fun VideoManager.refreshChannelPromise(panelId: Int?) {
    // A null panelId is used as the lookup key unchanged.
    channelPromises.get(panelId)
}
