/*
 * Keeps one Play services client that connects when the object is first used, and hands out a
 * promise of a single location fix. init wires the connection callbacks to connectionPromise, and
 * requestLocation chains on it: once connected, it asks the fused provider for one update and
 * resolves its own deferred. While a request is registered, locationPromise is handed to later
 * callers so that they share it.
 */
package com.ralrevio.virtualkeypad.helpers

import android.location.Location
import android.os.Bundle
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object LocationHelper {
    internal lateinit var client: GoogleApiClient
    private var connectionPromise: Deferred<Boolean, Int, Int>
    internal var locationPromise:Deferred<Location, String, Int>? = null

    init {
        connectionPromise = DeferredObject()
        client = GoogleApiClient.Builder(VirtualKeypadApplication.instance)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        connectionPromise.resolve(true)
                    }

                    override fun onConnectionSuspended(i: Int) {
                        // A suspension before the first connect rejects waiting callers with the
                        // cause code. After a success, it swaps in a new pending promise, so new
                        // requests wait for the next onConnected.
                        if (connectionPromise.isPending) {
                            connectionPromise.reject(i)
                        } else {
                            connectionPromise = DeferredObject<Boolean, Int, Int>()
                        }
                    }
                })
                .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                    override fun onConnectionFailed(connectionResult: ConnectionResult) {
                        // Connection failures are ignored.
                    }
                })
                .build()

        connectionPromise = DeferredObject()
        client.connect()
    }

    fun requestLocation(): Promise<Location, String, Int> {
        val promise = locationPromise

        if (promise != null) return promise

        val deferred = DeferredObject<Location, String, Int>()

        // done also runs at once when the connection has already resolved.
        connectionPromise.done {
            try {
                val request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setNumUpdates(1)

                LocationServices.FusedLocationApi.requestLocationUpdates(client, request, object: LocationListener {
                    override fun onLocationChanged(location: Location) {
                        deferred.resolve(location)
                        // Clearing it lets the next call start a fresh request instead of reusing
                        // this resolved one.
                        locationPromise = null
                    }
                })
            } catch (ex: SecurityException) {
                deferred.reject("Location disabled")
                // Returning early leaves locationPromise unset, so the next call tries again.
                return@done
            }

            locationPromise = deferred
        } .fail {
            deferred.reject("Disconnected")
        }

        return deferred.promise()
    }
}
