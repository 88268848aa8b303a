/*
 * Exposes two methods to WebView JavaScript: setData stores a string in DataManager under the
 * given bundle and key, and complete resolves deferred with true.
 */
package com.ralrevio.virtualkeypad.helpers

import android.webkit.JavascriptInterface

import com.ralrevio.virtualkeypad.managers.DataManager

import org.jdeferred.Deferred

class IonicJavaScriptInterface(internal var deferred: Deferred<Boolean, Int, Int>)
{
    @JavascriptInterface
    fun setData(jsResult: String, bundle: String, nativeKey: String)
    {
        DataManager.putString(bundle, nativeKey, jsResult)
    }

    @JavascriptInterface
    fun complete()
    {
        deferred.resolve(true)
    }
}
