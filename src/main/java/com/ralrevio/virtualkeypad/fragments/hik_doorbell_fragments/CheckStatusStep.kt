/*
 * Shows the doorbell status screen and probes the device, optionally polling it, then records in
 * the fragment arguments whether it is connected and what its name is. onCreateView picks the
 * polling plan. checkStatus runs it in a coroutine. fetchStatus wraps the probe in Retry with a
 * check on each result. handleException maps probe error codes either to a connected flag or to a
 * retry/quit dialog. The arguments Bundle is the shared state: it supplies doPoll, model and
 * serialNo and receives connected and name.
 */
package com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Retry
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.videogo.exception.BaseException
import com.videogo.openapi.bean.EZProbeDeviceInfoResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.imageResource

class CheckStatusStep : ProgrammingFragment() {

    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.doorbell_status_view, container, false)

        // Missing arguments mean no polling and an empty model.
        val doPoll: Boolean = arguments?.getBoolean("doPoll") ?: false
        val model: String = arguments?.getString("model") ?: ""

        if (ViewHelper.usingDarkMode()) {
            val imageView = root.findViewById<ImageView>(R.id.doorbell_programming_graphic)
            imageView.imageResource = R.drawable.ic_doorbell_2021_white
        }

        val hasTroubleGettingOnline = HikDoorbell.hasTroubleGettingOnline(model)

        // Models flagged by HikDoorbell get a visible slow warning, 12 retries instead of the
        // default 9, and the streak check in fetchStatus.
        if (doPoll && hasTroubleGettingOnline) {
            root.findViewById<TextView>(R.id.slow_warning).visibility = View.VISIBLE
            checkStatus(doPoll, 12, true)
        } else {
            checkStatus(doPoll)
        }

        return root
    }

    fun checkStatus(doPoll: Boolean, retries: Int = 9, alternatePollingStrategy: Boolean = false) {
        // If localScope is null, nothing is launched and no status is recorded.
        localScope?.launch(Dispatchers.Main) {
            try {
                // Without polling, fetchStatus passes 0 retries to Retry.
                val result = if (doPoll)
                    fetchStatus(retries, 5_000, alternatePollingStrategy)
                else
                    fetchStatus()

                // A null result also counts as connected here, and then the stored name is null.
                if (result?.baseException?.errorCode == null) {
                    arguments?.putBoolean("connected", true)
                    val name = result?.ezProbeDeviceInfo?.displayName
                    arguments?.putString("name", name)
                    resolve()
                } else {
                    handleException(result.baseException)
                }
            } catch (e: BaseException) {
                Logger.log(Logger.Level.ERROR, TAG, e.localizedMessage, e)
                handleException(e)
            } catch (e: Throwable) {
                Logger.log(Logger.Level.ERROR, TAG, e.message, e)
                DialogHelper.alert(context, e.localizedMessage)
            }
        }
    }

    suspend fun handleException(e: BaseException) {
        when (e.errorCode) {
            // These codes store connected as false but still call resolve, so the flow moves on.
            102003, 120002, 120007 -> {
                arguments?.putBoolean("connected", false)
                resolve()
            }
            120023,
            120024 -> {
                arguments?.putBoolean("connected", false)
                resolve()
            }
            120020,
            120021,
            120022 -> {
                // These codes count as connected even though an error was returned.
                arguments?.putBoolean("connected", true)
                resolve()
            }
            else -> {
                // Fills the ${error_code} placeholder in the string resource with the numeric
                // code.
                val message: String = StrSubstitutor(mapOf("error_code" to e.errorCode.toString())).replace(
                    getString(R.string.an_error_occurred_code))

                val retry = DialogHelper.confirm(context, message, positive = R.string.retry, negative = R.string.quit)

                // Choosing retry calls reject instead of probing again here; quitting finishes the
                // whole activity.
                if (retry)
                    reject()
                else
                    activity?.finish()
            }
        }
    }

    suspend fun fetchStatus(retries: Int = 0, delay: Int = 5_000, alternatePollingStrategy: Boolean = false): EZProbeDeviceInfoResult? {
        // Captured by the check lambda, so it counts consecutive polls across every attempt of one
        // call and starts at zero on each call.
        var goodPolls = 0
        return Retry<EZProbeDeviceInfoResult?>({
            // Read on every attempt; a missing serial is probed as an empty string.
            val serial: String = arguments?.getString("serialNo") ?: ""
            val model: String? = arguments?.getString("model")

            HikvisionDoorbellManager.probeDeviceSuspended(serial, model ?: "", localScope)
        }) { res: EZProbeDeviceInfoResult? ->
            when (alternatePollingStrategy) {
                true -> {
                    // Example: statuses 1 and 1 raise goodPolls to 2, and the check returns false
                    // both times; the next result is then accepted if it has no error code. Any
                    // status other than 1 before that resets the count to 0.
                    when (goodPolls) {
                        in 0..1 -> {
                            when (res?.ezProbeDeviceInfo?.status ?: 0) {
                                1 -> goodPolls++
                                else -> goodPolls = 0
                            }

                            when (goodPolls) {
                                3 -> res?.baseException?.errorCode == null
                                else -> false
                            }
                        }
                        else -> res?.baseException?.errorCode == null
                    }

                }
                // Default check: any result without an error code is accepted, including a null
                // result.
                false -> res?.baseException?.errorCode == null
            }
        }.setRetries(retries).setDelay { delay }.run()
    }

}
