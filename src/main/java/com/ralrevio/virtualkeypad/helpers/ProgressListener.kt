package com.ralrevio.virtualkeypad.helpers

import org.jdeferred.ProgressCallback

/**
 * Adapts a Kotlin lambda to a jdeferred ProgressCallback, passing each value through.
 */
internal class ProgressListener(private val function:(Any)  -> Unit) : ProgressCallback<Any> {
    override fun onProgress(progress: Any) {
        function(progress)
    }
}
