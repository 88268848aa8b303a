/*
 * Adapts a Kotlin lambda to a jdeferred progress callback, forwarding each progress value
 * unchanged.
 */
package com.ralrevio.virtualkeypad.helpers

import org.jdeferred.ProgressCallback

internal class ProgressListener<P>(private val function:(P)  -> Unit) : ProgressCallback<P> {
    override fun onProgress(progress: P) {
        function(progress)
    }
}
