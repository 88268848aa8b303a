/*
 * Runs the Wi-Fi step of doorbell setup. It shows the SSID passed in the arguments, takes a
 * password and asks the Bluetooth LE service to join that network. onCreate fetches the service
 * and SSID before onCreateView needs them; onCreateView registers a broadcast receiver and wires
 * up the continue button. The button checks the password with checkPassword, then spins the fill
 * view and calls connectToNetwork, and isConnecting blocks repeat taps. The receiver ends the
 * step: success resolves deferred with the fragment arguments, failure shows an alert, and a
 * disconnect rejects deferred after an alert.
 */
package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import org.jetbrains.anko.find
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.services.BluetoothLeService

import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import org.jetbrains.anko.sdk25.coroutines.onClick

class WifiProgramStep : BluetoothFragment()
{
    lateinit var mBluetoothLeService: BluetoothLeService
    lateinit var ssid: String
    lateinit var selectedView: TextView
    lateinit var passwordView: EditText
    lateinit var fillView: View
    /**
     * Set true while a connect request is outstanding, so the continue button ignores taps until
     * CONNECTED_TO_NETWORK arrives or the fragment is destroyed.
     */
    var isConnecting: Boolean = false

    /**
     * Only the two actions added in makeGattUpdateIntentFilter are delivered here; any other
     * action would match no branch of the when.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            when(intent.action){
                "ACTION_GATT_DISCONNECTED" -> {
                    // The rejection waits until the alert's promise settles, because always runs
                    // on both resolve and reject.
                    DialogHelper.alert(context, R.string.disconnected_from_doorbell).always({state, _, _ -> deferred.reject(true) })
                }
                "CONNECTED_TO_NETWORK" -> {
                    // Cleared before the status check, so a failed attempt lets the user retry
                    // with another password.
                    isConnecting = false
                    SpinnerManager.unspin(fillView)
                    // extras is asserted non-null, and the status is read as a Short and compared
                    // with the service's success constant.
                    val result = intent.extras!!.getShort("CONNECTION_STATUS")
                    if (result == BluetoothLeService.NETWORK_CONNECTION_SUCCESS)
                    {
                        deferred.resolve(arguments)
                    }
                    else
                    {
                        // On failure deferred stays pending, so the step stays open for another
                        // try.
                        DialogHelper.alert(context, R.string.failed_to_connect_internet)
                    }
                }
            }
        }
    }

    override fun showBack(): Boolean = true;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.program_bluetooth_wifi_layout, container, false)
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        else
            context?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())

        selectedView = view!!.find(R.id.selected_network)
        passwordView = view.find(R.id.password)
        fillView = view.find(R.id.fill)

        // ssid must already be set by onCreate, which runs before onCreateView.
        selectedView.text = ssid

        view.findViewById<CheckBox>(R.id.show_switch)
                .setOnCheckedChangeListener { _, b ->
                    if (b)
                        // The checkbox switches between visible and masked text, and both variants
                        // keep TYPE_CLASS_TEXT.
                        passwordView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else
                        passwordView.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }

        view.findViewById<View?>(R.id.continue_button)?.onClick {
            // The connect request is sent only when the check resolves true and no attempt is
            // already running.
            checkPassword().done {c ->
                if (c && !isConnecting)
                {
                    SpinnerManager.spin(fillView)
                    isConnecting = true
                    val password = passwordView.text.toString()
                    mBluetoothLeService.connectToNetwork(ssid, password)
                }
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        mBluetoothLeService = BluetoothLeService.bluetoothLeService
        // Falls back to an empty string when the arguments or the key are missing.
        ssid = arguments?.getString(BluetoothFragment.NETWORK_SSID_KEY, "")?: ""
    }

    override fun onDestroy()
    {
        super.onDestroy()
        context?.unregisterReceiver(mGattUpdateReceiver)
        isConnecting = false
    }


    /**
     * An empty password resolves with the user's answer to a confirm dialog. Any other password
     * must pass the Validator's default check and a 32-character maximum.
     */
    suspend fun checkPassword(): Promise<Boolean, String, String>
    {
        val deferred = DeferredObject<Boolean, String, String>()
        val checks = Validator()

        if (passwordView.text.isEmpty())
             deferred.resolve(DialogHelper.confirm(context, R.string.empty_password_confirm))
        else
        {
            // Both checks are chained on the same field, so valid() reflects the two together.
            checks.validate(passwordView).validate(passwordView, Validator.maxLength(32))
            deferred.resolve(checks.valid())
        }
        return deferred.promise()
    }

    private fun makeGattUpdateIntentFilter() : IntentFilter
    {
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("CONNECTED_TO_NETWORK")
        return intentFilter
    }
}
