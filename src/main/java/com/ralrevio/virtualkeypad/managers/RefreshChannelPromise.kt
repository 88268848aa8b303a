package com.ralrevio.virtualkeypad.managers

suspend fun VideoManager.refreshChannelPromise(panelId: Int?) {
    // A null panelId throws; the promises are keyed by panel id.
    channelPromises.get(panelId!!)
}
