/*
 * Holds the app and device values sent in request headers and builds the User-Agent string from
 * them.
 */
package com.nortafen.sdk.common

import javax.inject.Provider

internal data class DeviceIdentifiers @JvmOverloads constructor(
    val appVersion: String,

    val sdkVersion: String,

    val deviceVersion: String,

    val platformVersion: String,

    val deviceMake: String,

    val deviceModel: String,

    private val deviceIdProvider: Provider<String?>,

    private val appName: String,

    private val optionalInfo: List<String>? = null

) {
    val platformName: String = "Android"

    /**
     * Read from the provider on every access, so the value can change or be null between requests.
     */
    val deviceId: String?
        get() = deviceIdProvider.get()

    companion object {
        // "appName/appVersion", followed by each optional info entry separated by "/"
        @JvmStatic
        val DeviceIdentifiers.userAgent: String
            get() {
                var agent = "$appName/$appVersion"

                if (optionalInfo != null) {
                    // For example appName App, appVersion 1.2 and optionalInfo [a, b] give
                    // App/1.2/a/b, while an empty list leaves a trailing slash.
                    agent += "/${optionalInfo.joinToString("/")}"
                }

                return agent
            }
    }
}
