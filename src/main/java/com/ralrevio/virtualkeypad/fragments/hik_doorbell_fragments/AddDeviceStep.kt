/*
 * Final step of adding a Hikvision doorbell: it shows a name, lets the user pick a chime setup for
 * models that need one, then registers the device. onCreateView reads the "model" argument, wires
 * the chime buttons and the add button, and the add button calls addDevice once any required chime
 * choice is made. addDevice reads the serial and verification code from the fragment arguments and
 * registers the device through HikvisionDoorbellManager. It then sets HD video and the device name
 * in the EZ SDK, applies chime and audio settings, and calls resolve().
 */
package com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZCameraInfo
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class AddDeviceStep : ProgrammingFragment() {

    lateinit var background: ImageView
    lateinit var nameView: TextView
    lateinit var addButton: View
    lateinit var mechanicalChimeButton: ViewGroup
    lateinit var noChimeButton: ViewGroup
    /**
     * Stays null until one of the chime buttons is tapped; null only blocks adding when the chime
     * layout is shown.
     */
    var chimeEnabled: Boolean? = null
    /**
     * Read once when the fragment is created; addDevice reads ControlSystemsManager.currentSystem
     * again instead of using this field.
     */
    val system = ControlSystemsManager.currentSystem
    var model = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.add_doorbell_view, container, false).apply {
            this@AddDeviceStep.background = findViewById(R.id.background)
            nameView = findViewById(R.id.name_view)
            mechanicalChimeButton = findViewById(R.id.mech_chime_button)
            noChimeButton = findViewById(R.id.no_chime_button)
            model = arguments?.getString("model") ?: ""

            // This one flag drives both the chime layout's visibility and whether the add button
            // insists on a chime choice.
            val forceShowChimeLayout = HikDoorbell.requiresChimeSelection(model)

            findViewById<ViewGroup>(R.id.chime_setup_layout).visibility = if (forceShowChimeLayout) View.VISIBLE else View.GONE
            if (!forceShowChimeLayout) {
                this@AddDeviceStep.background.setImageDrawable(activity?.getDrawable(R.drawable.ic_doorbell_2021))
            }

            // The two listeners keep the choice exclusive: each gives its own button the accent
            // border and resets the other to the plain background.
            mechanicalChimeButton.setOnClickListener {
                mechanicalChimeButton.background = activity?.getDrawable(R.drawable.section_background_rounded_accent_border)
                noChimeButton.background = activity?.getDrawable(R.drawable.section_background_rounded)
                chimeEnabled = true
            }

            noChimeButton.setOnClickListener {
                noChimeButton.background = activity?.getDrawable(R.drawable.section_background_rounded_accent_border)
                mechanicalChimeButton.background = activity?.getDrawable(R.drawable.section_background_rounded)
                chimeEnabled = false
            }

            // addDevice reads the name from this view when it runs, so this text is what gets
            // registered unless the view is changed.
            nameView.text = this@AddDeviceStep.context?.getString(R.string.front_door)

            addButton = findViewById(R.id.add_button)
            addButton.setOnClickListener {
                if (chimeEnabled == null && forceShowChimeLayout) {
                    DialogHelper.alert(
                        activity,
                        activity?.getString(R.string.please_select_chime_setting)
                    )
                } else {
                    addDevice()
                }
            }
        }

    fun addDevice() {
        // A missing systemId falls back to 0 and is passed on unchecked.
        val systemId = arguments?.getInt("systemId") ?: 0
        val serial = arguments?.getString("serialNo") ?: ""
        val verify = arguments?.getString("serialVerify") ?: ""
        val name = nameView.text.toString()

        // The serial must be non-blank and the verification code non-empty; otherwise an error
        // alert is shown and abort() runs however the dialog closes.
        if (serial.isNullOrBlank() || verify.isNullOrEmpty()) {
            DialogHelper.alert(
                context,
                R.string.error_adding_device
            ).always { _, _, _ ->
                abort()
            }
            return
        }

        uiTryTo({
            SpinnerManager.spin(background, true)

            // The device is registered with the phone's time zone ID, for example "Europe/London".
            val timeZone: String = TimeZone.getDefault().id
            HikvisionDoorbellManager.addDevice(systemId, serial, verify, name, timeZone, model)

            // runBlocking holds the current thread until the video level and name calls finish. If
            // the device info or its camera list is null, a blank EZCameraInfo supplies the camera
            // number.
            runBlocking(Dispatchers.Default) {
                val camera = EZGlobalSDK.getInstance().getDeviceInfo(serial)?.cameraInfoList?.first() ?: EZCameraInfo()
                val videoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD.videoLevel
                EZGlobalSDK.getInstance().setVideoLevel(serial, camera.cameraNo, videoLevel)
                EZGlobalSDK.getInstance().setDeviceName(serial, name)
            }
            // Finds the newly added device by serial in the manager's list; if it is not there,
            // the chime and audio steps are skipped.
            HikvisionDoorbellManager.devices.find { it.serialNumber == serial }?.let {
                if (it.requiresChimeSelection()) {
                    HikvisionDoorbellManager.updateChimeSetting(
                        it.id,
                        ControlSystemsManager.currentSystem!!.id,
                        chimeEnabled
                    )
                }
                if (it.needsAudioStreamEnabled()) {
                    HikvisionDoorbellManager.enableStreamAudio(it.id, it.controlSystemId)
                }
            }
            // Puts the serial back into the arguments before resolve() completes this step.
            arguments?.putString("serialNo", serial)
            resolve()
        }, { SpinnerManager.unspin(background, true) })
    }
}
