/*
 * Lets the user link an account with a third-party video provider and pick which of its devices
 * SharedVideoManager keeps for the control system passed in the launching intent. init reads the
 * intent extras. It then shows the device form if the provider is already integrated, or the login
 * form if not. A successful login, or an existing integration, leads to showDevices, which loads
 * the provider's devices into DeviceAdapter. The adapter's switches record choices in deviceChecks
 * by device identifier, and the connect button compares these with SharedVideoManager.devices to
 * add and delete devices before finishing with RESULT_OK.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import com.ralrevio.virtualkeypad.api.AuthenticationError
import com.ralrevio.virtualkeypad.helpers.APIHelper
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.video_models.ConnectionInfo
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice
import com.ralrevio.virtualkeypad.views.PasswordView

class IntegrateThirdPartyActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.activity_thirdparty_integration
    lateinit var provider: SharedVideoManager.Provider
    lateinit var listView: ListView
    /**
     * Stays empty until showDevices loads the list, so pressing connect before then adds nothing.
     */
    var integratedDevices: List<ThirdPartyVideoDevice> = mutableListOf()
    var connectionInfo: ConnectionInfo? = null
    /**
     * A missing key leaves that device as it is, because the connect filters only act on entries
     * that are explicitly true or false.
     */
    val deviceChecks = mutableMapOf<String, Boolean>()

    override fun init() {
        // The cast throws if the "control_system" extra is absent, so callers must always supply
        // it.
        val controlSystem = intent.extras?.getSerializable("control_system") as ControlSystem

        // Init header
        val headerView = findViewById<View>(R.id.background)
        // Without the extra, the background is fully transparent.
        headerView.setBackgroundColor(intent.extras?.getInt("background_color") ?: Color.TRANSPARENT)
        val logoView = findViewById<ImageView>(R.id.logo_view)
        logoView.setImageResource(intent.extras?.getInt("logo_image") ?: R.drawable.unable_to_load_image)

        // Init form
        provider = intent.extras?.get("provider") as SharedVideoManager.Provider
        val emailView = findViewById<TextView>(R.id.email)
        val passwordView = findViewById<View>(R.id.password) as PasswordView
        val loginFormView = findViewById<View>(R.id.login_form)
        val integrateFormView = findViewById<View>(R.id.devices_form)
        listView = findViewById(R.id.device_list)

        // Check integration
        uiTryTo({
            // Looked up only for providers that need an address; linkAccount later takes its host
            // and port, which are null otherwise.
            connectionInfo = if (provider.requiresAddress) SharedVideoManager.getConnectionInfo(controlSystem, provider) else null
            if (SharedVideoManager.isIntegrated(provider)) {
                integrateFormView.visibility = View.VISIBLE
                loginFormView.visibility = View.GONE
                showDevices()
            } else {
                loginFormView.visibility = View.VISIBLE
                integrateFormView.visibility = View.GONE
            }
        })

        // Connect button press
        findViewById<View>(R.id.connect_button).setOnClickListener {
            val dialog = SpinnerManager.spinDialog(this, R.string.connecting_ellipsis)
            uiTryTo({
                // Add newly accepted devices
                val addedDevices = integratedDevices.filter {deviceChecks[it.identifier] == true && SharedVideoManager.devices.none {pair -> pair.value.identifier == it.identifier}}
                if (addedDevices.isNotEmpty()) SharedVideoManager.addVideoDevices(controlSystem.id, addedDevices)
                // Remove existing devices
                val removedDevicesIds = SharedVideoManager.devices.filter {deviceChecks[it.value.identifier] == false && SharedVideoManager.devices.any {pair -> pair.value.identifier == it.value.identifier}}
                // With nothing to remove, the activity finishes straight away with the same OK
                // result.
                if (removedDevicesIds.isEmpty()) {
                    setResult(Activity.RESULT_OK)
                    finish()
                    return@uiTryTo
                }
                removedDevicesIds.forEach {
                    SharedVideoManager.deleteVideoDevice(it.key)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }, {
                dialog.cancel()
            })
        }

        // Cancel button press
        findViewById<View>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        // Enter on password
        passwordView.setOnEditorActionListener(OnEditorActionListener { _, id, _ ->
            if (id == R.id.login || id == EditorInfo.IME_ACTION_SEND) {
                return@OnEditorActionListener true
            }
            false
        })

        // Submit button press
        findViewById<View>(R.id.login_button).setOnClickListener(View.OnClickListener {
            val dialog = SpinnerManager.spinDialog(this, R.string.logging_in)
            uiTryTo({
                try {
                    SharedVideoManager.linkAccount(provider, emailView.text.toString(), passwordView.text.toString(), connectionInfo?.host, connectionInfo?.port)
                    // linkAccount can return without throwing and still leave the provider
                    // unintegrated; that case shows a generic error.
                    if (SharedVideoManager.isIntegrated(provider)) showDevices() else DialogHelper.alert(this, R.string.an_error_occurred)
                } catch (authenticationError: AuthenticationError) {
                    // AuthenticationError is caught before Exception so the server response can
                    // supply the message, falling back to the invalid email or password text.
                    DialogHelper.alert(this, APIHelper.errorFor(authenticationError.response, R.string.error_invalid_password_or_email))
                } catch (e: Exception) {
                    DialogHelper.alert(this, e.message)
                } finally {
                    // The spinner is cancelled after success and after either kind of failure.
                    dialog.cancel()
                }
            })
        })
    }

    fun showDevices() {
        val dialog = SpinnerManager.spinDialog(this)
        uiTryTo({
            // The result becomes the new source for both the adapter and the connect filters.
            integratedDevices = SharedVideoManager.getIntegratedDevices(provider, "devices").toMutableList()
            listView.adapter = DeviceAdapter(integratedDevices)
            // Switching forms here also covers the path from login, where the device form was
            // still hidden.
            findViewById<View>(R.id.devices_form).visibility = View.VISIBLE
            findViewById<View>(R.id.login_form).visibility = View.GONE
        }, {
            dialog.cancel()
        })
    }

    private inner class DeviceAdapter(val devices: List<ThirdPartyVideoDevice>) : BaseAdapter() {
        override fun getCount(): Int = devices.size
        override fun getItem(index: Int): ThirdPartyVideoDevice = devices[index]
        /**
         * Rows have no stable ids, so the position serves as the id.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused, so every field must be reset below for the current device.
            val view = convertView ?: LayoutInflater.from(this@IntegrateThirdPartyActivity).inflate(R.layout.partial_checkable, parent, false)
            val name = view.findViewById<View>(R.id.name) as TextView
            val onSwitch = view.findViewById<View>(R.id.on_switch) as Switch
            val device = devices[position]

            name.text = device.name
            // The listener goes on before the state is set, so setting isChecked can write an
            // entry for a shown row even if the user never touches it.
            onSwitch.setOnCheckedChangeListener { _, isChecked -> deviceChecks[device.identifier] = isChecked }
            // The user's choice wins; otherwise the switch is on only when a stored device has the
            // same identifier. For example, device "cam1" that is already stored and untouched
            // shows as on.
            onSwitch.isChecked = deviceChecks[device.identifier] ?: SharedVideoManager.devices.any { it.value.identifier == device.identifier }

            return view
        }
    }
}
