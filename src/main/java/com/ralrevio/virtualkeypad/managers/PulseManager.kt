/*
 * Reports whether the pulse service signals an outage, and shows or hides an outage banner through
 * ApplicationActivity. isOffline awaits the Promissory built over retrievePulse, which also fills
 * message from the response as a side effect. Read message only after that call has finished.
 * publishBanner and removeBanner use the same key string, so both must be changed together.
 */
package com.ralrevio.virtualkeypad.managers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.PulseAPI
import com.ralrevio.virtualkeypad.helpers.Promissory

object PulseManager {
    suspend fun isOffline() = promise.get()
    var message: String = ""
    val promise = Promissory(::retrievePulse)

    fun publishBanner() {
        val subscription = object : ApplicationActivity.BannerSubscription {
            override fun drawBanner(parent: ViewGroup?, activity: ApplicationActivity): View {
                return (LayoutInflater.from(activity).inflate(R.layout.outage_banner_layout, parent, false) as TextView).apply {
                    text = activity.getString(R.string.outage_message)
                }
            }
        }

        ApplicationActivity.publishBanner("com.ralrevio.virtualkeypad:OutageBanner", subscription)
    }

    fun removeBanner() = ApplicationActivity.removeBanner("com.ralrevio.virtualkeypad:OutageBanner")

    private suspend fun retrievePulse(): Boolean {
        return try {
            val response = PulseAPI.checkPulse().await()
            // A missing object, a missing "1.0" entry or a missing field gives an empty message
            // instead of null.
            val clientMessage = response.`object`?.optJSONObject("1.0")?.optString("client_message") ?: ""
            message = clientMessage.replace("[Product_Name]", VirtualKeypadApplication.getInstance().getString(R.string.app_name))
            return response.`object`?.optJSONObject("1.0")?.optBoolean("outage") ?: false
        } catch (e: Exception) {
            // Any failure, including a network error, counts as not offline.
            return false
        }
    }
}
