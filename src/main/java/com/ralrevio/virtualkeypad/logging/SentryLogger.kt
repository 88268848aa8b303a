/*
 * Records non-VERBOSE log calls as Sentry breadcrumbs on the current context. Breadcrumbs are only
 * stored here; no Sentry event is sent.
 */
package com.ralrevio.virtualkeypad.logging

import android.os.Bundle
import io.sentry.Sentry
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder

class SentryLogger : Logger.Sub {
    override fun log(level: Logger.Level, tag: String, message: String?, throwable: Throwable?, bundle: Bundle?) {
        if(level == Logger.Level.VERBOSE) return

        val msg = "$message " + (bundle?.let{bundle -> ": ${bundle.keySet()?.joinToString(transform = {key -> "$key : ${bundle.get(key)}"})}"} ?: "")
        // The message reads "LEVEL: tag: message", with bundle entries appended the same way as in
        // the other loggers.
        val breadcrumb = BreadcrumbBuilder().setMessage("${level.name}: $tag: $msg").build()
        Sentry.getContext().recordBreadcrumb(breadcrumb)
    }
}
