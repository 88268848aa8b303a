/*
 * Registers this phone for push notifications with the mobile-device record, Ring video and
 * Hikvision doorbells, and flags those registrations for deletion on a full logout. register
 * fetches the Firebase token and app id once, then passes them to registerPush, registerRing and
 * registerHikvision in that order; an uncaught throw from one step skips the later ones and is
 * only logged. registerRing can also be called alone, and it rethrows failures to its caller. The
 * logout listener is attached in init, so it exists once PushManager is first accessed.
 */
package com.ralrevio.virtualkeypad.managers

import android.content.pm.PackageManager

import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionPushRegistration
import com.ralrevio.virtualkeypad.models.MobileDevice
import com.ralrevio.virtualkeypad.models.MobileDevicePushRegistration
import com.ralrevio.virtualkeypad.services.FCMService
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object PushManager {
    private var TAG = "PushManager"

    init {
        // Only a full logout unregisters; the work runs on an IO coroutine in GlobalScope and
        // requires state.token to be non-null.
        LoginManager.onLogout { state ->
            if (state.isFullLogout) {
                GlobalScope.launch(Dispatchers.IO) {
                    unregisterPush(state.token!!)
                }
            }
        }
    }

    suspend fun register(device: MobileDevice) {
        Logger.log(Logger.Level.DEBUG, TAG, "Starting Push Registration")
        try {
            val token = getPushToken()
            val appId = getAppId()
            registerPush(device, token)
            registerRing(appId, token, device)
            registerHikvision(device, appId, token)
        } catch (ex: Throwable) {
             // Failures are swallowed here, so callers of register cannot tell that registration
             // failed, unlike registerRing below.
             Logger.log(Logger.Level.ERROR, TAG, ex.message)
        }
    }

    suspend fun registerRing() {
        Logger.log(Logger.Level.DEBUG, TAG, "Starting Ring Registration")
        try {
            val token = getPushToken()
            val appId = getAppId()
            val device = MobileDeviceManager.findThisDevice()
            registerRing(appId, token, device)
        } catch (ex: Throwable) {
            Logger.log(Logger.Level.ERROR, TAG, ex.message)
            throw ex
        }
    }

    /**
     * Reads the "pushName" application metadata and falls back to a fixed package string only when
     * the lookup throws NameNotFoundException.
     */
    private fun getAppId(): String {
        return try { VirtualKeypadApplication.getMetaData("pushName") }
        catch (ex: PackageManager.NameNotFoundException) {
            Logger.log(Logger.Level.ERROR, TAG, "Retrieving push name failed", ex)
            "com.ralrevio.android.joule"
        }
    }

    /**
     * Turns the Firebase task callback into a suspension: a successful task with a null result
     * yields an empty token, and a failed task without an exception resumes with a plain
     * Exception.
     */
    private suspend fun getPushToken() = suspendCoroutine<String> { cont ->
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                cont.resume(task.result?.token ?: "")
            } else {
                cont.resumeWithException(task.exception ?: Exception())
            }
        }
    }

    private suspend fun registerRing(appId: String, pushToken: String, us: MobileDevice) {
        val systems = ControlSystemsManager.get()
            .filter { it.servicesManager?.ringDoorbellEnabled == true  }
        // Returns without a network call when no control system has Ring enabled or Ring is not
        // integrated.
        if (systems.size <= 0) return
        val provider = SharedVideoManager.Provider.RING
        if (!SharedVideoManager.isIntegrated(provider)) return
        try { SharedVideoManager.registerThirdPartyVideoPush(provider, appId, pushToken, us) }
        catch (ex: Exception) { Logger.log(Logger.Level.ERROR, TAG, ex.message, ex) }
    }

    private suspend fun registerHikvision(us: MobileDevice, appId: String, pushToken: String) {
        val systems = ControlSystemsManager.get()
        val sites = SiteManager.get()
        // Billing systems of sites with doorbells are registered alongside the control systems
        val billingSystems = sites.filter { HikvisionDoorbellManager.available(it.billingSystem) }
            .map { it.billingSystem }
        // Widening to ControlSystem? lets the site billing systems be appended, so system?.id
        // below may pass a null id.
        val availableSystems = systems.filter { HikvisionDoorbellManager.available(it) }.toMutableList<ControlSystem?>()
        availableSystems.addAll(billingSystems)
        if (availableSystems.size <= 0) return
        // Notification channels are set up once, before any doorbell is registered.
        FCMService.establishDMPDoorbellChannels(VirtualKeypadApplication.getInstance())
        availableSystems.forEach { system ->
            val doorbells = HikvisionDoorbellManager.getDevices(system?.id)
            doorbells.forEach { doorbell ->
                val registrations = HikvisionDoorbellManager.getPushRegistration(doorbell.id, system?.id)
                // The device's existing registration for a doorbell gets the current token and app
                // id; otherwise a new one covering every category is created. With two doorbells
                // where only one already lists this device, there is one update call and one
                // register call.
                val registration =registrations.firstOrNull({ it.mobileDeviceId == us.id })
                if (registration == null) {
                    val registration = HikvisionPushRegistration()
                    registration.appId = appId
                    registration.pushCategory = HikvisionPushRegistration.PushCategory.ALL
                    registration.mobileDeviceId = us.id
                    registration.token = pushToken
                    registration.provider = "HIKVISION-DOORBELL"
                    registration.platform = "ANDROID"
                    HikvisionDoorbellManager.registerForPush(doorbell.id, system?.id, registration)
                }
                else {
                    registration.token = pushToken
                    registration.appId = appId
                    registration.mobileDeviceId = us.id
                    HikvisionDoorbellManager.updatePushRegistration(doorbell.id, system?.id, registration)
                }
            }
        }
    }

    private suspend fun registerPush(device: MobileDevice, pushToken: String) {
       val appId = getAppId()
        // When device.features is null, every safe call here does nothing and the device is sent
        // unchanged.
        if (device.features?.pushRegistration == null) {
            device.features?.pushRegistration = MobileDevicePushRegistration()
        }
        device.features?.pushRegistration?.appId = appId
        device.features?.pushRegistration?.token= pushToken

        try {
            MobileDeviceManager.update(device)
        }catch (ex: Exception) { Logger.log(Logger.Level.ERROR, TAG, ex.message, ex) }
    }

    private suspend fun unregisterPush(authToken: String) {
        try {
            val all =  MobileDeviceManager.findUs()
            all.forEach {
                // Each device from findUs is flagged for push deletion and saved with the auth
                // token passed in from logout; a failing update stops the remaining devices.
                it.features?.pushRegistration?.doDelete = true
                MobileDeviceManager.update(it, authToken)
            }
        } catch (ex: Exception) {
            Logger.log(Logger.Level.ERROR, "Push Notifications", ex.message, ex)
        }
    }
}
