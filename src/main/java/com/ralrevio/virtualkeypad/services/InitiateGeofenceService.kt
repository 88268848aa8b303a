/*
 * Runs as a background job that loads the device's fences, drops stored fences no longer present,
 * and registers the rest with the Play Services geofencing client. onHandleWork calls readyFences
 * through Retry with a 5000 ms delay, builds one circular geofence per unmarked fence, and passes
 * them to addGeofences with a broadcast PendingIntent aimed at JobIntentServiceReceiver. The
 * fences field is shared state: readyFences fills it, and the success listener marks every entry
 * in it.
 */
package com.ralrevio.virtualkeypad.services

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.JobIntentService
import androidx.core.content.ContextCompat
import com.ralrevio.virtualkeypad.helpers.Retry
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.models.Geofence
import com.ralrevio.virtualkeypad.receivers.JobIntentServiceReceiver
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class InitiateGeofenceService : JobIntentService() {
    companion object {
        const val JOB_ID = 1337
    }

    /**
     * Starts empty; readyFences replaces it, and if it is still empty after loading, the job ends
     * without registering anything.
     */
    var fences: List<Geofence> = ArrayList()

    override fun onHandleWork(intent: Intent) {
        // runBlocking makes onHandleWork wait for the block, so the suspending readyFences can be
        // called from this non-suspending override.
        runBlocking (Dispatchers.Default){
            try {
                Retry {
                    readyFences()
                }
                    .setDelay { 5000 }
                    .run()
            } catch (e: Exception) {
                // Reached only if Retry throws; stored "deviceFences" data is cleared and nothing
                // is registered.
                DataManager.clear("deviceFences")
                return@runBlocking
            }
            if (fences.isEmpty()) return@runBlocking
            val geofenceList = ArrayList<com.google.android.gms.location.Geofence>()
            val geofencingClient = LocationServices.getGeofencingClient(this@InitiateGeofenceService)
            // Marked fences are skipped, so fences 1, 2 and 3 with 2 marked produce geofences for
            // 1 and 3 only.
            val fencesToAdd = fences.filterNot { GeofencesManager.fenceMarked(it) }
            for (fence in fencesToAdd) {
                // The fence id becomes the request id; the geofence never expires and fires on
                // exit or after 5000 ms of dwelling inside the radius.
                val builtGeofence = com.google.android.gms.location.Geofence.Builder()
                    .setRequestId(fence.id.toString())
                    .setCircularRegion(
                        fence.originLatitude,
                        fence.originLongitude,
                        fence.radius.toFloat()
                    )
                    .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(
                        com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT or com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL
                    )
                    .setLoiteringDelay(5000)
                    .build()
                geofenceList.add(builtGeofence)
            }
            // All fences were already marked, so no request is sent.
            if (geofenceList.isEmpty()) return@runBlocking
            val requestGeofence = GeofencingRequest.Builder().apply {
                addGeofences(geofenceList)
                setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT or GeofencingRequest.INITIAL_TRIGGER_DWELL)
            }.build()

            val receiverIntent = Intent(this@InitiateGeofenceService, JobIntentServiceReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs,
            // updating its extras.
            val geofencePendingIntent = PendingIntent.getBroadcast(
                this@InitiateGeofenceService,
                0,
                receiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Without fine location permission, the job ends quietly and no fence is marked.
            if (ContextCompat.checkSelfPermission(
                    this@InitiateGeofenceService,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                geofencingClient.addGeofences(requestGeofence, geofencePendingIntent)
                    ?.addOnSuccessListener {
                        // Marks every loaded fence, including those already marked and skipped
                        // above.
                        for (fence in this@InitiateGeofenceService.fences) {
                            GeofencesManager.markFence(fence)
                        }
                    }
                    ?.addOnFailureListener {
                        Logger.log(
                            Logger.Level.ERROR,
                            GeofencingService.TAG,
                            it.message,
                            it
                        )
                    }
            }
        }
    }

    // Loads the device fences and removes stored ones that are no longer present
    suspend fun readyFences(){
        fences = GeofencesManager.devicePromise.get()
        // Stored keys are read as fence ids; stored 4 and 7 with fetched 7 removes 4.
        val allKeys = DataManager.getAllKeys("deviceFences").map { (it as String).toInt() }
        val ids = fences.map { it.id }
        allKeys?.forEachIndexed { _, v ->
            if (!ids.contains(v)) {
                GeofencesManager.removeFence(v, this)
            }
        }
    }
}
