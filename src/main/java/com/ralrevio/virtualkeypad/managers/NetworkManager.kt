package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

object NetworkManager {
    private var timeout = 5000
    var connections = ConcurrentLinkedQueue<APIResponse>()

    fun start(response: APIResponse) {
        // Added before notifying, so listeners can already find the response in connections.
        connections.add(response)
        onUpdate(response)
    }
    fun complete(response: APIResponse) {
        onUpdate(response)
        // Keeps finished responses visible for about timeout ms, then prunes and notifies again.
        MainScope().async {
            delay(timeout.toLong())
            removeOld()
            onUpdate(response)
        }
    }

    // Copied on write: a listener added or removed while a request is told of (responses are told
    // on Volley's threads) neither fails that request nor keeps another listener from being told.
    internal var listeners: MutableList<(APIResponse) -> Unit> = CopyOnWriteArrayList()


    fun listen(listener: ((APIResponse) -> Unit)?) {
        if(listener != null)
            listeners.add(listener)
    }

    fun unlisten(listener: ((APIResponse) -> Unit)?) {
        if(listener != null)
            listeners.remove(listener)
    }

    internal fun onUpdate(response: APIResponse) {
        listeners.forEach { it(response) }
    }

    internal fun removeOld() {
        // Cutoff is now minus 5000 ms; responses without an endTime are never removed.
        val date = Date(Date().time.minus(timeout))
        connections.removeAll { it.endTime?.before(date) ?: false }
    }
}
