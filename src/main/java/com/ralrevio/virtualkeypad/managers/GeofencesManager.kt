/*
 * Keeps two in-memory geofence lists, one for the panel and one for this mobile device, each
 * filled by a Promissory block that fetches through GeofenceAPI and stores the parsed result in
 * its field. Create, update and delete send the change to the API, then clear both promises and
 * enqueue InitiateGeofenceService work. Per-fence flags live in the DataManager "deviceFences"
 * store: markFence sets them, removeGoogleFence resets them, and restart wipes the store before
 * enqueuing. Removing a fence drops it from both lists and from the Play Services geofencing
 * client. The object also supplies the location permissions to request and a background-location
 * rationale dialog.
 */
package com.ralrevio.virtualkeypad.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.models.Model
import kotlinx.coroutines.Deferred
import com.ralrevio.virtualkeypad.api.GeofenceAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Geofence
import com.ralrevio.virtualkeypad.services.GeofencingService
import com.ralrevio.virtualkeypad.services.InitiateGeofenceService
import com.google.android.gms.location.LocationServices
import org.apache.commons.lang3.text.StrSubstitutor
import org.json.JSONObject

object GeofencesManager {
    var panelFences = mutableListOf<Geofence>()
    /**
     * Fetches every geofence, parses it as a v2 array and replaces panelFences with the new list,
     * which is also the promised value.
     */
    var panelPromise = Promissory<List<Geofence>> {
        val newArray = GeofenceAPI
            .get()
            .parseArray<Geofence>()
            .toMutableList()
        panelFences = newArray
        newArray
    }

    var deviceFences = mutableListOf<Geofence>()
    /**
     * Looks up this device first, because the request is scoped by its id; deviceFences gets a
     * mutable copy while the promise returns the parsed list.
     */
    var devicePromise = Promissory<List<Geofence>> {
        val device = MobileDeviceManager.findThisDevice()
        val newArray = GeofenceAPI
            .getForDevice(device.id)
            .parseArray<Geofence>()
        deviceFences = newArray.toMutableList()
        newArray
    }

    suspend fun get(): List<Geofence> =
        panelPromise.get()

    init {
        // Any control system change clears only the panel promise; the device promise is left as
        // it is.
        ControlSystemsManager.onChange { _, _ ->
            panelPromise.clear()
        }
    }

    fun requiredPerms(): List<String> {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Background location is a separate permission only from Android 10 (Q) on, so earlier
        // versions request just the two foreground ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            perms.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        return perms
    }

    fun displayReason(activity: Activity): Map<String, suspend () -> Boolean> {
        // Below Q no rationale is needed, so the map is empty; otherwise its key is the background
        // permission and its value a suspend dialog returning the user's answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyMap()
        val reasons = mutableMapOf<String, suspend () -> Boolean>()
        val explanation = activity.getString(R.string.location_explanation)
        val substitutions = hashMapOf("app_name" to activity.getString(R.string.app_name))
        // StrSubstitutor replaces ${app_name} placeholders in the string resource with the app's
        // name.
        val message = StrSubstitutor(substitutions).replace(explanation)
        reasons[Manifest.permission.ACCESS_BACKGROUND_LOCATION] = {
            DialogHelper.confirm(activity, message, R.string.use_your_location)
        }
        return reasons
    }

    suspend fun update(g: Geofence, context: Context): Geofence {
        // The id is removed from the body because GeofenceAPI.put takes it separately; the body is
        // sent wrapped under a "geofence" key.
        g.jsonify().let { jsonifiedGeofence ->
            JSONObject().let { container ->
                jsonifiedGeofence.remove("id")
                // A fence stays active only while some device uses it: an empty mobileDeviceIds
                // list sends active=false.
                jsonifiedGeofence.put("active", !(g.mobileDeviceIds.size == 0))
                container.put("geofence", jsonifiedGeofence)
                GeofenceAPI.put(g.id, container)
            }
        }.await()
        // Promises are cleared only after the request is awaited.
        panelPromise.clear()
        devicePromise.clear()
        start(context)
        // Returns the geofence passed in, not the server's copy.
        return g
    }

    suspend fun show(id: Int, deviceId: Int): Geofence =
        GeofenceAPI
            .show(id, deviceId)
            .parseFirst<Geofence>()

    suspend fun uiCreate(g: Geofence, context: Context): Geofence {
        Logger.log(Logger.Level.ANALYTICS, "Geofences", "Created Geofence")
        return create(g, context)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal suspend fun create(g: Geofence, context: Context): Geofence {
        g.jsonify().let { jsonifiedGeofence ->
            JSONObject().let { container ->
                jsonifiedGeofence.remove("id")
                // New fences are always sent as active, whatever their device list.
                jsonifiedGeofence.put("active", true)
                container.put("geofence", jsonifiedGeofence)
                GeofenceAPI.create(container)
            }
        }.await()
        panelPromise.clear()
        devicePromise.clear()
        start(context)
        return g
    }

    suspend fun delete(g: Geofence, context: Context): Geofence {
        // Local removal runs only after the server delete has been awaited.
        GeofenceAPI.delete(g.panelId, g.id).await()
        removeFence(g.id, context)
        return g
    }

    suspend fun membership(g: Geofence): Map<Int, Boolean?> {
        val response = GeofenceAPI
            .memberships(g.panelId, g.id)
            .await()
        // A response without an array is turned into an APIError.
        if (response.array == null) throw APIError(response)
        val array = response.array!!
        val count = array.length()
        val map = HashMap<Int, Boolean?>(count)

        var i = 0
        while (i < count) {
            val membership =
                array
                    .getJSONObject(i)
                    .getJSONObject("geofence_membership")
            val deviceId = membership.getInt("mobile_device_id")
            // A null position maps to null; otherwise true only for "INSIDE", so "OUTSIDE" gives
            // false. A repeated device id keeps the last entry.
            if (membership.isNull("position")) {
                map[deviceId] = null
            } else {
                map[deviceId] = membership.getString("position") == "INSIDE"
            }
            ++i
        }

        return map
    }

    fun restart(context: Context) {
        // Wipes every fence flag before the service is enqueued again.
        DataManager.clear("deviceFences")
        start(context)
    }

    fun start(context: Context) {
        JobIntentService.enqueueWork(context, InitiateGeofenceService::class.java, 1337, Intent())
    }

    fun markFence(f: Geofence) {
        DataManager.putBool("deviceFences", f.id.toString(), true)
    }

    fun fenceMarked(f: Geofence) =
        DataManager.getBool("deviceFences", f.id.toString())

    @SuppressLint("MissingPermission")
    fun removeFence(id: Int, context: Context) {
        // Both lists are pruned right away, and the promises are cleared so the next read
        // refetches.
        panelFences.removeAll { it.id == id }
        deviceFences.removeAll { it.id == id }
        panelPromise.clear()
        devicePromise.clear()
        removeGoogleFence(id, context)
    }

    fun removeGoogleFence(id: Int, context: Context) {
        // The flag is reset before the client call, whether or not that removal later succeeds.
        DataManager.putBool("deviceFences", id.toString(), false)
        LocationServices
            .getGeofencingClient(context)
            .removeGeofences(listOf(id.toString()))
            ?.addOnSuccessListener {
                // Geofences removed
            }
            ?.addOnFailureListener {
                // Failures are only logged, under the geofencing service's tag.
                Logger.log(Logger.Level.ERROR, GeofencingService.TAG, it.message, it)
            }
    }
}

/**
 * Reads a v2 array of models from the response (every failure mapped through APIParser.errorFor).
 */
private suspend inline fun <reified T : Model> Deferred<APIResponse>.parseArray(): List<T> =
    APIParser.parse(this, APIParser.v2ArrayParser, T::class.java)

/**
 * first() throws if the parsed array is empty.
 */
private suspend inline fun <reified T : Model> Deferred<APIResponse>.parseFirst(): T = parseArray<T>().first()
