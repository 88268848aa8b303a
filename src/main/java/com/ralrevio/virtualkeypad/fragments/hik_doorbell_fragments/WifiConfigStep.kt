/*
 * Collects Wi-Fi credentials during doorbell setup, then either shows them as a Wi-Fi QR code or
 * sends them to the device through HikvisionDoorbellManager. onCreateView wires the views and
 * buttons, readyView prefills the SSID and picks an encryption type from the current connection,
 * and updateView highlights the chosen type. The fragment's arguments bundle is the shared state:
 * "model", "serialNo", "serialVerify" and "connected" are read from it, and "ssid", "passphrase"
 * and "doPoll" are written to it. The QR path ends when the user taps the QR continue button, and
 * the direct path ends when programming succeeds; both set "doPoll" to true and call reject().
 */
package com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.trimQuotes
import com.ezviz.sdk.configwifi.EZConfigWifiErrorEnum
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.videogo.exception.BaseException
import java.util.BitSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.dip

class WifiConfigStep : ProgrammingFragment() {

    /**
     * Set in onCreateView, so every other member that reads these views must run after the view is
     * created.
     */
    lateinit var rootView: View
    /**
     * Assigned only in configWifi, so every reader checks isInitialized first.
     */
    lateinit var spinDialog: Dialog
    lateinit var ssidView: EditText
    lateinit var passwordView: EditText
    lateinit var qrImageView: ImageView
    lateinit var optionsLayout: ViewGroup

    lateinit var parentActivity: ApplicationActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentActivity = activity as ApplicationActivity
    }
    /**
     * Starts as WPA; only readyView and the option taps change it.
     */
    var encryptionType: ENCRYPTION_TYPE = ENCRYPTION_TYPE.WPA

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.hik_doorbell_wifi_layout, container, false)
        ssidView = rootView.findViewById(R.id.ssid)
        passwordView = rootView.findViewById(R.id.password)
        qrImageView = rootView.findViewById(R.id.qr_image)
        optionsLayout = rootView.findViewById(R.id.encryption_options)

        // A missing "model" argument is passed as an empty string.
        val doShowQR = HikDoorbell.showQRCodeDuringSetup(arguments?.getString("model") ?: "")

        qrImageView.visibility = if (doShowQR) View.VISIBLE else View.GONE

        // Each enum entry's id must match a TextView in the layout, because the listener is
        // attached by that id.
        for (type in ENCRYPTION_TYPE.values()) {
            rootView.findViewById<TextView>(type.id).setOnClickListener {
                encryptionType = type
                updateView()
            }
        }

        rootView.findViewById<View>(R.id.wifi_continue_button)
                .setOnClickListener {
                    if (doShowQR) {
                        rootView.findViewById<View>(R.id.wifi_configuration_view).visibility = View.GONE
                        rootView.findViewById<View>(R.id.qr_view).visibility = View.VISIBLE
                        // The spinner stays on the QR view until makeQRCode finishes building the
                        // bitmap and calls unspin.
                        SpinnerManager.spin(rootView.findViewById(R.id.qr_view))
                        // The QR is 300 dp square in pixels; with no context, both sizes fall back
                        // to 0.
                        makeQRCode((this.context?.dip(300) ?: 0), (this.context?.dip(300) ?: 0))
                    } else {
                        // configWifi reads these values back from arguments, so they must be
                        // stored before it is launched.
                        arguments?.putString("ssid", ssidView.text.toString())
                        arguments?.putString("passphrase", passwordView.text.toString())
                        parentActivity.require(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CHANGE_NETWORK_STATE), {
                            // If localScope is null, the safe call skips the launch and configWifi
                            // never runs.
                            this.localScope?.launch(Dispatchers.Main) {
                                configWifi()
                            }
                        }, {
                            DialogHelper.alert(context, StringHelper.appReplace(parentActivity, R.string.cannot_proceed_without_permission))
                        })
                    }
                }

        rootView.findViewById<View>(R.id.qr_continue_button)
                .setOnClickListener {
                    arguments?.putBoolean("doPoll", true)
                    reject()
                }

        // resolve() is called during view creation, but the rest of setup and readyView still run
        // afterwards.
        if (arguments?.getBoolean("connected") == true) {
            resolve()
        }

        readyView()
        return rootView
    }

    override fun onDestroy() {
        if (::spinDialog.isInitialized && spinDialog.isShowing) {
            spinDialog.cancel()
        }
        super.onDestroy()
    }

    fun readyView() {
        // Picks the saved network whose SSID equals the SSID of the current connection.
        val wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val thisConfig = wifiManager?.configuredNetworks?.find { it.SSID == wifiManager?.connectionInfo?.ssid }

        wifiManager?.connectionInfo?.ssid?.let { ssid ->
            if (!ssid.contains(ssidPrefix) && !ssid.contains("<unknown"))
                ssidView.setText(ssid.trimQuotes())
        }


        // With no matching saved network, encryptionType keeps its current value, which is WPA the
        // first time this runs.
        if (thisConfig == null) {
            updateView()
            return
        }

        // Bits 1 and 2 end up set, so any key-management flag at either index selects WPA and
        // anything else selects NONE. WEP is never picked here; only a user tap selects it.
        val set = BitSet(2)
        set.set(1, 3)
        set.set(1, 2)
        if (thisConfig.allowedKeyManagement?.intersects(set) == true) {
            encryptionType = ENCRYPTION_TYPE.WPA
        } else {
            encryptionType = ENCRYPTION_TYPE.NONE
        }

        updateView()
    }

    fun updateView() {
        (0..(optionsLayout.childCount - 1)).forEach { index ->
            try {
                val child = optionsLayout.getChildAt(index) as TextView
                // The selected option gets white text on an accent background, and every other
                // option gets accent text with the border drawable.
                if (child.id == encryptionType.id) {
                    child.setTextColor(Colors.get(R.color.white_text))
                    child.setBackgroundColor(Colors.get(R.color.accent_text))
                }
                else {
                    child.setTextColor(Colors.get(R.color.accent_text))
                    child.setBackgroundResource(R.drawable.purple_button_border)
                }
            } catch (_: ClassCastException) {
            }
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for the other characters are not
     * doubled; for example, a;b becomes a\;b.
     */
    private fun escapeQr(text: CharSequence): String =
            text.toString().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                    .replace(":", "\\:").replace("\"", "\\\"")

    fun makeQRCode(width: Int, height: Int) {
        this.localScope?.launch(Dispatchers.Main) {
            // The encryption value, SSID and password go into the QR text, with special characters escaped.
            val codeContent = "WIFI:T:${encryptionType.value};S:${escapeQr(ssidView.text)};P:${escapeQr(passwordView.text)};"

            val bitMatrix: BitMatrix = try {
                // Encoding failures that raise IllegalArgumentException end the coroutine early,
                // which leaves the spinner running and no image set.
                MultiFormatWriter().encode(codeContent, BarcodeFormat.QR_CODE, width, height, null)
            } catch (e: IllegalArgumentException) {
                return@launch
            }

            // Pixels are stored row by row, so with width 600 the module at x=5, y=2 goes to index
            // 2*600+5 = 1205.
            val pixels = IntArray(width * height)

            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // Set modules are drawn black and unset ones white.
                    pixels[offset + x] = if (bitMatrix.get(x, y)) Colors.get(R.color.black) else Colors.get(R.color.white)
                }
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            qrImageView.setImageBitmap(bitmap)

            SpinnerManager.unspin(rootView.findViewById(R.id.qr_view))
        }
    }

    /**
     * value is the text placed after T: in the QR content, and id ties each entry to its option
     * view.
     */
    enum class ENCRYPTION_TYPE(val resId: Int, val value: String, val id: Int) {
        NONE(R.string.none, "NONE", R.id.none_encryption_type),
        WEP(R.string.wep, "WEP", R.id.wep_encryption_type),
        WPA(R.string.wpa_1_2, "WPA/WPA2", R.id.wpa_encryption_type)
    }

    private suspend fun configWifi() {
        // Missing argument values become empty strings and are passed on unchanged.
        val serialNo = arguments?.getString("serialNo") ?: ""
        val verifyCode = arguments?.getString("serialVerify") ?: ""
        val ssid = arguments?.getString("ssid") ?: ""
        val passphrase = arguments?.getString("passphrase") ?: ""

        // The dialog is shown before programming starts and is cancelled on success or on a
        // BaseException, but only while the fragment is visible; onDestroy cancels it in the other
        // cases.
        spinDialog = SpinnerManager.spinDialog(parentActivity, R.string.programming_doorbell)

        try {
            // This call suspends until programming finishes; a BaseException goes to the catch
            // block, while any other exception leaves this method uncaught.
            HikvisionDoorbellManager.programNetworkSuspended(requireActivity(), ssid, passphrase, serialNo, verifyCode, this.localScope)

            if (this.isVisible && ::spinDialog.isInitialized && spinDialog.isShowing) {
                spinDialog.cancel()
            }

            arguments?.putBoolean("doPoll", true)
            reject()
        } catch (e: BaseException) {
            if (this.isVisible && ::spinDialog.isInitialized && spinDialog.isShowing) {
                spinDialog.cancel()
            }
            // Any error code other than the user refusing the connection request is shown to the
            // user as an alert with the exception message.
            when (e.errorCode) {
                EZConfigWifiErrorEnum.USER_REFUSED_CONNECTION_REQUEST.code -> {
                    // No alert when the connection request was refused
                }
                else -> {
                    DialogHelper.alert(parentActivity, e.message)
                }
            }
        }
    }
}
