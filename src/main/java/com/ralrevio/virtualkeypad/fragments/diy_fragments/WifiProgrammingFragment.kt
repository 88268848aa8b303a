package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.content.Context
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.PanelBasisManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.WifiProgrammingManager
import com.ralrevio.virtualkeypad.then
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * This fragment layout should have the following IDs:
 *
 * selected_network: A text view used to show the selected network name
 * password: A text field that holds the password
 * continue_button: The button that starts the network connection
 * confirm_password: A text field that double checks the password unless it's
 * empty
 * fill: The container that will "spin"
 *
 */
class WifiProgrammingFragment : TutorialFragment(), ErrorHandler {

    internal lateinit var passwordView: EditText
    internal lateinit var confirmView: EditText
    internal lateinit var fillView: View

    // Were we programmed?
    internal var programmed = false

    // Are we currently running?
    internal var running = false

    override var errorLevel = ErrorLevel()

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {

        // inflate our view
        val view = inflater.inflate(R.layout.program_wifi_layout, group, false)

        // Find our views
        passwordView = ViewHelper.find(view, R.id.password) as EditText
        confirmView = ViewHelper.find(view, R.id.confirm_password) as EditText
        fillView = ViewHelper.find(view, R.id.fill)

        // We definitely have a selected network
        val name = WifiProgrammingManager.selectedNetwork!!.name

        // Set it to the network name
        (ViewHelper.find(view, R.id.selected_network) as TextView).text = name

        // Find the continue button
        ViewHelper.find<View>(view, R.id.continue_button).setOnClickListener {

            // Run the programming steps on the UI
            uiTryTo {

                // If running but not programmed, we're already in line, just
                // wait our turn.
                if (running && !programmed) {
                    return@uiTryTo // nothing to do
                }

                // Were we programmed?  We should have advanced, but _just in case_...
                if (programmed) {

                    // We shouldn't get here.
                    watchWifi(0)

                    // allow for the possiblity we were programmed but then the
                    // connection dropped or something.
                    return@uiTryTo
                }

                // We're starting the process
                running = true

                // Get my password
                val password = passwordView.text.toString()

                // Otherwise, see if it's valid!
                if (checkPassword()) {

                    // Get to spinning!
                    SpinnerManager.spin(fillView)

                    // Stop the hold task
                    WifiProgrammingManager.hold.stopRunning()

                    // Wait for it to finish.
                    WifiProgrammingManager.hold.promise.done {

                        // Program the panel
                        ProgramTask().execute(name, password)
                    }

                    // do nothing else!
                } else {

                    // no longer running
                    running = false
                }
            }
        }

        // return it
        return view
    }

    /**
     * Check the password and confirmation
     * @return true if okay
     */
    suspend fun checkPassword(): Boolean {

        // Our validator
        val v = Validator()

        // if the password is blank, we might warn them
        if (passwordView.text.isEmpty()) {

            // We'll ask them about that
            return DialogHelper.confirm(context, R.string.empty_password_confirm)
        }

        // Check the password, then check the confirmation matches
        v.validate(passwordView).validate(confirmView, Validator.matches(passwordView))

        // Return validity
        return v.valid()
    }

    /**
     * Create an encryption key
     * @return a key we can use.
     */
    private val key: Key
        get() {

            // The panel basis is all we need
            val pbasis = PanelBasisManager.basis

            // Make a new array
            val encodedKey = ByteArray(pbasis.length / 2)

            // Populate it
            for (i in encodedKey.indices) {

                // Grab the hex byte
                val hexByte = pbasis.substring(i * 2, i * 2 + 2)

                // Parse and store it
                encodedKey[i] = Integer.parseInt(hexByte, 16).toByte()
            }

            // Return the AES encryption key
            return SecretKeySpec(encodedKey, KEY_ENCRYPT_TYPE)
        }

    internal val KEY_ENCRYPT_TYPE = "AES"
    internal val CIPHER_TYPE = "AES/ECB/NoPadding"
    internal val REMOTE_MAX_LENGTH = 32

    /**
     * Encode a value
     * @param key the prototype key
     * @param data the string to encode
     * @return Base 64, AES encrypted string.
     */
    fun encode(key: Key, data: String): String {

        // Try to do the encryption
        try {

            // Get a cipher
            val cipher = Cipher.getInstance(CIPHER_TYPE)

            // Initialize it
            cipher.init(Cipher.ENCRYPT_MODE, key)

            // Encrypt it
            val encrypted = cipher.doFinal(data.toByteArray())

            // Base64 encode it
            return Base64.encodeToString(encrypted, Base64.NO_WRAP)

        } catch (e: NoSuchAlgorithmException) {
            ErrorHelper.report("AES encryption error", e)
        } catch (e: NoSuchPaddingException) {
            ErrorHelper.report("AES encryption error", e)
        } catch (e: InvalidKeyException) {
            ErrorHelper.report("AES encryption error", e)
        } catch (e: IllegalBlockSizeException) {
            ErrorHelper.report("AES encryption error", e)
        } catch (e: BadPaddingException) {
            ErrorHelper.report("AES encryption error", e)
        }

        // If an error happens, we won't encode it
        // effectively this will prevent programming mostly
        // this line shouldn't be reached!
        return ""
    }

    /**
     * Pad a string with nulls
     * @param val the string to pad
     * @return the padded string
     */
    fun padString(`val`: String): String {

        var padded = `val`

        // Pad it
        while (padded.toByteArray().size < REMOTE_MAX_LENGTH || padded.toByteArray().size % 16 != 0) {

            // Add a null
            padded += '\u0000'
        }

        // return it
        return padded
    }

    /**
     * Watch the wifi network and switch to a menu if we get disconnected
     */
    protected suspend fun watchWifi(attempt: Int) {

        // Get the wifi manager
        val wifi = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Get the current connection
        val connected = wifi.connectionInfo

        // Get the selected name
        val selected = getNetworkName()

        // If we have left the panel's network...
        if (connected != null && connected.ssid != null && !connected.ssid.contains(selected)) {
            try {

                // check it
                checkNetworkStatus()

                // if we made it here, we're good
                deferred.resolve(null)

            } catch (e: APIError) {

                // let the user know the connection failed
                wifiFailed()

                try {

                    // back to the top
                    watchWifi(0)

                } catch (retryError: APIError) {
                    reject(true)
                }
            }

            // all set
            return
        }

        if (attempt < maxRepetitions) {

            // sitting pretty
            delay(10000)

            // try again
            watchWifi(attempt + 1)

            // okay
            return
        }

        // giving up after the maximum number of attempts
        wifiFailed().done {

            localScope?.launch(Dispatchers.Main) {
                try {

                    // back to the top
                    watchWifi(0)

                } catch (e: APIError) {
                    reject(true)
                }
            }
        }.fail {
            reject(true)
        }
    }

    /**
     * Something broke!
     */
    protected fun reject(isCatastrophic: Boolean) {

        // Are we still connected?
        if (WifiProgrammingManager.panelSocket != null && WifiProgrammingManager.panelSocket!!.isConnected) {

            // Close the socket
            try {
                WifiProgrammingManager.panelSocket!!.close()
            } catch (e: IOException) {
                // no op
            }

        }

        // Clean up queue
        WifiProgrammingManager.localNetworks.clear()
        WifiProgrammingManager.selectedNetwork = null
        WifiProgrammingManager.panelSocket = null
        WifiProgrammingManager.holdTask = null

        // fail the promise
        deferred.reject(isCatastrophic)
    }

    /**
     * AsyncTask that executes the sending of the network information
     */
    internal inner class ProgramTask : AsyncTask<String, Void, Boolean>() {

        /**
         * Sends the network name and password to the panel and reports any
         * errors that might have occurred
         *
         * @param params the [0] name and [1] password of the network
         * @return true if success
         */
        override fun doInBackground(vararg params: String): Boolean {

            // Get parameters
            val name = params[0]
            val password = params[1]

            // By default, we aren't configured
            var configured = false

            // Pad the name and pass
            val paddedName = padString(name)
            val paddedPassword = padString(password)

            // Get the key
            val protoKey = key

            // Encode the name
            val encodedName = encode(protoKey, paddedName)

            // Encode the password
            val encodedPass = encode(protoKey, paddedPassword)

            // We send everything with a \r (carriage return)
            val data = "@     =SA$encodedName$encodedPass\r"

            // Transmit it
            try {

                val panelSocket = WifiProgrammingManager.panelSocket!!

                // Get the reader
                val reader = BufferedReader(
                    InputStreamReader(
                        panelSocket.inputStream
                    )
                )

                // Get the writer
                val writer = BufferedWriter(
                    OutputStreamWriter(
                        panelSocket.outputStream
                    )
                )

                // Write it
                writer.write(data)

                // Send it
                writer.flush()

                // Read the response, but wait at least half a second
                try {

                    // I can wait
                    Thread.sleep(500)

                    // See if I get a response
                    var response: String? = reader.readLine()

                    // If we have a response
                    if (response != null) {

                        // Trim it
                        response = response.trim { it <= ' ' }
                    }

                    // Did I get a correct response?
                    if ("@      *SA" == response) {

                        // All configured!
                        configured = true
                    }
                } catch (e: InterruptedException) {
                    ErrorHelper.report(e)
                }

            } catch (e: IOException) {

                // this shouldn't happen
                // we'll let configured report false
                ErrorHelper.report(e)
            }

            // return it!
            return configured
        }

        /**
         * Show a dialog based on the overall configuration
         *
         * @param configured true if we were successful
         */
        override fun onPostExecute(configured: Boolean?) {

            // Did we get configured?
            if (configured!!) {

                // We've now programmed the device
                programmed = true

                // watch the wifi
                localScope?.launch(Dispatchers.Main) {
                    watchWifi(0)
                }

            } else {

                // stop spinning
                SpinnerManager.unspin(fillView)

                // no go
                // Let the user know we had a problem
                DialogHelper.alert(context, R.string.failed_to_program).always { _, _, _ ->

                    // reject
                    reject(true)
                }
            }
        }
    }

    /**
     * Force wifi failure message.
     *
     * @return a promise resolved with false if the user declined, rejected otherwise
     */
    protected suspend fun wifiFailed(): Promise<Boolean, Boolean, Boolean> {

        val wretched = DeferredObject<Boolean, Boolean, Boolean>()

        // Get the prompt message
        val message = getString(R.string.gateway_light_flashing_prompt)

        // Ask the user
        val wet = DialogHelper.confirm(context, message, null, R.string.yes, R.string.no)

        // if it's go time, start over
        if (wet == true) {


            // Tell the user the connection failed
            localScope?.async(Dispatchers.Main) {

                // Did they accept?
                DialogHelper.confirm(activity, R.string.wifi_connect_fail)

            }?.then {

                // Either way, fail
                wretched.reject(true)

            } ?: run {

                // This shouldn't happen
                wretched.reject(true)
            }

        } else {

            // No further
            // it's okay
            wretched.resolve(false)
        }

        // Return the promise
        return wretched.promise()
    }

    /**
     * We want the back option
     *
     * @return true
     */
    override fun showBack(): Boolean {
        return true
    }
}
