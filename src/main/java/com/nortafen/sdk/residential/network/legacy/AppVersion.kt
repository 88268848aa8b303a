/*
 * Reads the app's version name and trims it to at most three dot-separated parts for the server,
 * rejecting values with fewer than two dots.
 */
package com.nortafen.sdk.residential.network.legacy

import android.content.Context

fun getTrimmedVersion(context : Context) : String {
    val applicationVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    return stripAppIdSuffix(applicationVersion)
}

fun stripAppIdSuffix(appId : String) : String {
    val dotCount = appId.toCharArray().filter { it == '.' }.size
    require(dotCount >= 2) {"appIds should be at least 3 point or the server will shit the bed"}
    if (dotCount == 2) return appId

    // Finds the index of the third '.' in the string and truncates everything from there on.
    return appId.slice(0 until appId.indexOfNthChar('.', 3))
}

private fun String.indexOfNthChar(c: Char, i : Int) : Int {
    return when {
        i > 1 -> indexOf(c, this.indexOfNthChar(c, i - 1) + 1)
        else -> indexOf(c)
    }
}
