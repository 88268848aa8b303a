/*
 * Keeps a shared panel socket, the selected and discovered networks, and a background task that
 * keeps the panel connection alive by writing a hold command and reading one reply line per cycle.
 * The task reads panelSocket when it starts, so the socket must be set before it runs. Callers
 * follow it through the promise: a notify for each reply containing the success marker, a reject
 * for any other reply, and a resolve when the loop ends without a reject.
 */
package com.ralrevio.virtualkeypad.managers

import android.os.AsyncTask
import android.util.Log
import com.ralrevio.virtualkeypad.fragments.diy_fragments.WifiSelectFragment
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object WifiProgrammingManager {

    var panelSocket: Socket? = null
    var selectedNetwork: WifiSelectFragment.LocalNetwork? = null
    var localNetworks: MutableList<WifiSelectFragment.LocalNetwork> = mutableListOf()
    var holdTask : HoldTask? = null

    // Returns the current hold task, creating one if none exists yet
    val hold: HoldTask
    get() {
        if(holdTask == null) {
            holdTask = HoldTask()
        }
        return holdTask!!
    }

    class HoldTask : AsyncTask<Void, Void, Void>() {
        private var doRun = true
        private val deferred = DeferredObject<Any, Any, Any>()
        internal val HOLD_STRING = "@     !H\r"
        internal val SUCCESSFUL = "@      -SA"

        val promise: Promise<Any, Any, Any>
            get() = deferred.promise()

        /**
         * Only clears the flag. The loop sees it at its next check, after the current read and
         * sleep, so stopping can take up to one reply wait plus ten seconds.
         */
        @Synchronized
        fun stopRunning() {
            doRun = false
        }

        // Sends the hold command every 10 seconds until stopped or the panel answers unexpectedly
        override fun doInBackground(vararg params: Void): Void? {
            try {
                Log.i("WifiHolding", "starting hold")
                val socket = panelSocket!!
                val inputStream = socket.getInputStream()
                val reader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(reader)
                val outputStream = socket.getOutputStream()
                val writer = OutputStreamWriter(outputStream)
                val bufferedWriter = BufferedWriter(writer)
                while (doRun) {
                    bufferedWriter.write(HOLD_STRING)
                    bufferedWriter.flush()
                    // Blocks until the panel sends a full line, so each cycle waits on a reply
                    // before sleeping. A closed connection (null) ends the hold like an IOException.
                    val result = bufferedReader.readLine() ?: break
                    Log.i("WifiHolding", "holding")
                    // The marker may appear anywhere in the reply line, so extra text around it
                    // still counts as success.
                    if (result.contains(SUCCESSFUL)) {
                        deferred.notify(null)
                    } else {
                        // The rejection is sent at once, but the loop still sleeps ten seconds
                        // before it exits.
                        stopRunning()
                        deferred.reject(result)
                    }
                    Thread.sleep(10000)
                }
            } catch (e: IOException) {
                Log.e("WifiHolding", e.localizedMessage, e)
            } catch (e: InterruptedException) {
                Log.e("WifiHolding", e.localizedMessage, e)
            }

            // A rejected deferred is no longer pending, so this resolves only when the loop ended
            // by stop, a closed stream or an exception.
            if (deferred.isPending) {
                deferred.resolve(null)
            }
            return null
        }
    }
}
