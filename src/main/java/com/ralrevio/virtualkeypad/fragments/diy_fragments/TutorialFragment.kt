/*
 * Serves as the base class for the tutorial step screens. run() gives callers a promise, and each
 * subclass's handlers resolve it through the shared deferred field when the user finishes the
 * step, so run() must come first. Helpers build the gateway network name from the last four
 * characters of a panel serial number and open a video player activity. Another helper polls the
 * current control system's programming status with a fixed pause between attempts.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.content.Intent

import androidx.fragment.app.Fragment

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.VideoViewActivity
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProgrammingManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Customer
import com.ralrevio.virtualkeypad.models.ProgrammingStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay

import org.apache.commons.lang3.text.StrSubstitutor
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

abstract class TutorialFragment: Fragment(), ErrorHandler {

    override var errorLevel: ErrorLevel = ErrorLevel()

    override var localScope: CoroutineScope? = MainScope()

    /**
     * The value is in milliseconds, as passed to delay: 5 seconds between status polls.
     */
    protected val delayTime: Int = 5000

    /**
     * This is the default retry count for checkNetworkStatus. With 5, the status is queried up to
     * six times with five pauses between queries.
     */
    protected val maxRepetitions: Int = 5

    /**
     * The escaped dollar keeps ${serial_number} literal for StrSubstitutor to fill in.
     */
    protected val NETWORK_NAME: String = "Security Gateway \${serial_number}"

    internal lateinit var deferred: Deferred<Void, Boolean, Void>

    /**
     * Returns false by default; subclasses may override it.
     */
    open fun showBack(): Boolean {
        return false
    }

    enum class STEP {
        SHIPPING,
        DEVICE_PLUGIN,
        PROGRAMMING,
        KEYPAD_PLUGIN,
        SENSOR_SETUP,
        USERCODE_CHANGE,
        WIFI_CONNECT,
        WIFI_SELECT,
        WIFI_PROGRAMMING,
        WAP_PLUGIN
    }

    fun run(): Promise<Void, Boolean, Void> {
        // Each call replaces the deferred, so resolving later settles only the promise from the
        // newest call.
        deferred = DeferredObject<Void, Boolean, Void>()
        return deferred.promise()
    }

    protected fun getNetworkName(panel: ControlSystemPanel): String {
        val map: MutableMap<String, String> = mutableMapOf()

        val length: Int = panel.serialNumber.length
        // Takes the last four characters, so "ABC12345" gives "2345" and the name "Security
        // Gateway 2345". A serial shorter than four characters makes substring throw.
        val start: String = panel.serialNumber.substring(length - 4, length)

        map["serial_number"] = start

        val substitutor = StrSubstitutor(map)
        return substitutor.replace(NETWORK_NAME)
    }

    protected fun getNetworkName(): String {
        val system: ControlSystem? = ControlSystemsManager.getCurrentSystem()
        // Uses the currently selected system; the assertion throws if none is selected.
        return getNetworkName(system!!.panel)
    }

    protected fun showVideo(url: String) {
        val intent = Intent(context, VideoViewActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    // Polls the programming status until it leaves NEW or the retries run out
    protected suspend fun checkNetworkStatus(tries: Int = maxRepetitions): Boolean {
        var counter: Int = tries

        while (true) {
            // The customer is reloaded on every pass. A null customer ends polling at once with
            // false, with no retry.
            val customer: Customer? = UserManager.loadCustomer(UserManager.getUser().accessibleId)
            if (customer == null) {
                return false
            } else {
                val status: ProgrammingStatus = ProgrammingManager
                    .getStatus(customer.dealerId, ControlSystemsManager.getCurrentSystem()!!.id)

                if (status.status != ProgrammingStatus.Status.NEW) {
                    return true
                }

                // This check comes after the status query, so tries = 0 still queries once. With
                // 5, the counter goes 5→0, giving six queries and five pauses of about 25 seconds
                // in total.
                if (counter <= 0) {
                    return false
                }

                delay(delayTime.toLong())
                counter--
            }
        }
    }
}
