/*
 * Forwards log entries to Crashlytics as single formatted lines, and adds the bundle contents when
 * a bundle is given.
 */
package com.ralrevio.virtualkeypad.logging

import android.os.Bundle
import com.crashlytics.android.Crashlytics

class FabricLogger: Logger.Sub {
    override fun log(level: Logger.Level, tag: String, message: String?, throwable: Throwable?, bundle: Bundle?) {
        // With no bundle the suffix is empty. Otherwise each key is written as "key : value".
        val extra = if(null != bundle){
            ": " + bundle.keySet()?.joinToString(transform = { it + " : " + bundle[it] })
        } else ""
        Crashlytics.log("${level.name}: $tag: $message $extra")
    }
}
