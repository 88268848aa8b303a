/*
 * Connects the app to a mobile-credential SDK and decides when it runs. initialize builds the SDK
 * configuration from a notification and app meta-data, registers the device if needed, and then
 * calls startTTO only when a logged-in user holds a mobile credential. startTTO registers the SDK
 * advertising service once as a Bluetooth-state receiver, then turns on advertising and
 * touch-to-open. The permission helpers list what the feature needs and give a rationale dialog
 * for background location. getCredentials sends device credential lists through one channel that
 * callers share.
 */
package com.ralrevio.virtualkeypad.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

import androidx.core.app.NotificationCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Customer
import com.ralrevio.virtualkeypad.services.FCMService
import com.nortafen.sdk.ApplicationInfo
import com.nortafen.sdk.Configuration
import com.nortafen.sdk.commercial.UniKey
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import org.apache.commons.lang3.text.StrSubstitutor

@SuppressLint("CheckResult")
object UnikeyManager {
    /**
     * Wraps the customer in a list, so a null customer gives false and does not throw.
     */
    fun available(customer: Customer?): Boolean {
        return available(listOf(customer))
    }

    fun available(customers: List<Customer?>): Boolean {
        // Settings count only when enabled is exactly true, so null settings or a null flag mean
        // unavailable, and an empty list gives false.
        return customers.any { cust -> cust?.unikeySettings?.enabled == true }
    }

    suspend fun hasCreds(): Boolean {
        // Looks at the credentials of every logged-in user and returns true on the first one of
        // type mobile.
        val creds = CredentialsManager.getPersonsCredentials(LoginManager.users)
        return creds.any { it.type == Credential.Type.mobile }
    }

    suspend fun initialize(context: Context) {
        // Built first because Configuration takes the notification; it uses the
        // FCMService.UNIKEY_ID channel at minimum priority.
        val notification = NotificationCompat.Builder(context, FCMService.UNIKEY_ID)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.unikey_active)).build()
        FCMService.establishUnikeyChannel(context)

        // All three values are read with VirtualKeypadApplication.getMetaData under the unikey.*
        // keys.
        val info = ApplicationInfo(VirtualKeypadApplication.getMetaData("unikey.id"), VirtualKeypadApplication.getMetaData("unikey.uuid"), VirtualKeypadApplication.getMetaData("unikey.route"))
        val configuration = Configuration(context, info, notification)
        // The exception is logged and rethrown, so initialize stops here and skips registration
        // and touch-to-open.
        try { UniKey.initialize(configuration) } catch (e: Exception) {
            Logger.log(Logger.Level.ERROR, UnikeyManager::class.java.simpleName, e.message, e)
            throw e
        }
        // Suspends until the registration callback resumes it; a registration error is rethrown
        // from this call, so startTTO is never reached, and a device already registered resumes at
        // once.
        suspendCoroutine<Unit> { cont ->
            if (!com.nortafen.sdk.commercial.UniKey.deviceCredentialService().isDeviceRegistered) {
                com.nortafen.sdk.commercial.UniKey.deviceCredentialService().registerDevice().subscribe(
                    {
                        cont.resume(Unit)//Registration is completed
                    },
                    { error ->
                        cont.resumeWithException(error)//Registration failed
                    }
                )
            }
            else cont.resume(Unit)
        }

        // Touch-to-open starts only if at least one mobile credential exists.
        if (hasCreds()) startTTO(context)
    }

    /**
     * Holds the advertising service object last registered as a receiver; startTTO compares it by
     * identity.
     */
    private var registeredReceiver: BroadcastReceiver? = null

    fun startTTO(context: Context) {
        val adv = com.nortafen.sdk.commercial.UniKey.advertisingService()
        // The receiver registered in this process is remembered, so each SDK advertising service (new on
        // every initialize) is registered once. Unregistering first avoids a double
        // registration, and its exception is ignored because unregistering a receiver that isn't
        // registered throws.
        if (registeredReceiver !== adv) {
            try { context.unregisterReceiver(adv as BroadcastReceiver) } catch (e: Exception) { }
            context.registerReceiver(adv as BroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            registeredReceiver = adv
            // Writes a flag to DataManager under this class's simple name.
            DataManager.putBool(UnikeyManager::class.java.simpleName, "hasRegistered", true)
        }
        // Advertising and touch-to-open start on every call, even when the receiver was already
        // registered.
        adv.start()
        com.nortafen.sdk.commercial.UniKey.readerService().enableTouchToOpen()
        com.nortafen.sdk.commercial.UniKey.readerService().touchToOpen()
            .subscribe(
                {
                    Logger.log(Logger.Level.DEBUG, UnikeyManager::class.java.simpleName, it.toString()) //Touch to open has been triggered
                },
                {
                    Logger.log(Logger.Level.ERROR, UnikeyManager::class.java.simpleName, it.message, it) //Touch to open reported an error
                }
            )
    }

    fun requiredPerms(): List<String> {
        // Both location permissions are always listed. ACCESS_BACKGROUND_LOCATION is added only on
        // API 29 (Q) or later, so API 28 gets three entries and API 29 gets four.
        val out = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            out.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        out.add(Manifest.permission.BLUETOOTH)

        return out
    }

    /**
     * Maps a permission to a rationale that may suspend. Only background location on Q or later
     * has one; older versions get an empty map.
     */
    fun displayReason(activity: Activity): Map<String, suspend () -> Boolean> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val explanation = activity.getString(R.string.location_explanation_mobile_credentials)
            // StrSubstitutor puts the app name in place of each ${app_name} placeholder in the
            // explanation text.
            val message = StrSubstitutor(
                hashMapOf("app_name" to activity.getString(R.string.app_name))
            ).replace(explanation)
            // The lambda does not run here; the caller runs it and gets back
            // DialogHelper.confirm's Boolean.
            val confirm: suspend () -> Boolean = {
                DialogHelper.confirm(
                    activity,
                    message,
                    R.string.use_your_location)
            }
            mapOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION to confirm)
        }
        else mapOf()
    }

    /**
     * Kept between calls and replaced once it is closed for send.
     */
    var credChannel: Channel<List<DeviceCredential>>? = null

    fun getCredentials(scope: CoroutineScope?): Channel<List<DeviceCredential>> {
        // Reuses the stored channel when one exists and is open, so every caller shares a single channel.
        // Capacity 1 means a second send waits until the first list is received.
        val channel = credChannel?.takeIf { !it.isClosedForSend } ?: Channel(1)
        // With a null scope nothing is fetched, but the channel is still stored and returned.
        scope?.launch(Dispatchers.IO) {
            com.nortafen.sdk.commercial.UniKey.deviceCredentialService().getCredentials().subscribe(
                {
                    scope?.launch {
                        // Launched because the subscribe callback can't suspend; with capacity 1
                        // this send waits while an earlier list is still unreceived.
                        channel.send(it.data as List<DeviceCredential>)
                    }
                },
                {
                    // Closing with the error passes it to receivers and makes isClosedForSend
                    // true, so the next getCredentials call creates a new channel.
                    channel.close(it)
                }
            )
        }

        credChannel = channel
        return channel
    }
}
