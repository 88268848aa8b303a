package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice

import kotlinx.coroutines.delay
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Waits until the doorbell whose MAC was handed in shows up as available, then creates it with one
 * default channel and resolves the deferred.
 */
class DoorbellProgramStep: BluetoothFragment() {
    lateinit var cameraMac: String
    lateinit var graphic: AnimationDrawable
    lateinit var retry: View
    private var searchJob: Job? = null

    /**
     * Retries after the first search, spaced 10 s apart: up to 31 searches and 300 s of waiting
     * before the error is shown.
     */
    val MAX_ATTEMPTS = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the MAC address of the doorbell being added
        // so we can make sure the device with the matching MAC is added.
        // If the fragment has arguments set the cameraMac variable to the
        // value of the key located in the arguments.
        // Otherwise, check to see if the fragment was re-created and the
        // correct MAC address is in the DataManager.
        // If that is true, set the cameraMac variable to that value.
        if (arguments?.containsKey(BluetoothFragment.CAMERA_MAC_KEY) == true) {
            cameraMac = arguments?.getString(BluetoothFragment.CAMERA_MAC_KEY) ?: ""
            // Persisted so that a re-created fragment with no arguments can still find the MAC;
            // cleared only after the device is created.
            DataManager.putString(BluetoothFragment.PACKAGE_KEY, BluetoothFragment.CAMERA_MAC_KEY, cameraMac)
        } else {
            cameraMac = DataManager.getString(BluetoothFragment.PACKAGE_KEY, BluetoothFragment.CAMERA_MAC_KEY) ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.program_doorbell_layout, container, false)

        // Start the graphic's animation
        graphic = (view?.findViewById<ImageView>(R.id.doorbell_programming_graphic) as ImageView).drawable as AnimationDrawable
        graphic.start()

        retry = view.findViewById(R.id.retry_button)
        // Starts again from attempt 0 with a full retry budget.
        retry.onClick {
            retry.visibility = View.GONE
            graphic.start()
            searchJob = GlobalScope.launch(Dispatchers.Main) {
                searchForDevice()
            }
        }

        // Runs on the UI dispatcher so the alert and view changes in the failure paths happen on
        // the main thread.
        searchJob = GlobalScope.launch(Dispatchers.Main) {
            searchForDevice()
        }

        return view
    }

    override fun onDestroyView() {
        searchJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Searches for the doorbell with the given MAC address to be added to the user's account.
     *
     * @param attempt: The number of the current search attempt.
     */
    suspend fun searchForDevice(attempt: Int = 0) {
        try {
            val device = VideoManager.searchAvailable(cameraMac)
            addDevice(device)
        } catch (err: APIError) {
            if (attempt < MAX_ATTEMPTS) {
                delay(10000)
                // The recursion depth is bounded by MAX_ATTEMPTS.
                searchForDevice(attempt + 1)
            } else {
                DialogHelper.alert(context, err.message)
                retry.visibility = View.VISIBLE
                graphic.stop()
            }
        }
    }

    /**
     * Adds the device to the user's account.
     *
     * @param device: The device to be added.
     */
    suspend fun addDevice(device: VideoDevice) {
        // Every doorbell added here gets these fixed settings and a single channel numbered 1.
        device.timeZone = "Pacific Time (US & Canada)"
        device.daylightSaving = true

        val channel = VideoChannel()
        channel.name = device.name
        channel.number = 1
        channel.eventsEnabled = VideoChannel.RecordingMode.off
        channel.motionDetectionStrategy = "snapshot"
        channel.recordOnAlarm = false
        channel.chimeEnabled = false
        channel.speakerVolume = 60.0
        channel.redAlarmLed = true

        device.channels = arrayOf(channel)

        try {
            VideoManager.create(device)

            // Cleanup and complete the deferred
            DataManager.clear(BluetoothFragment.PACKAGE_KEY)
            // The stored MAC and cached promises are kept if creation fails, so retry can search
            // again.
            VideoManager.devicePromises.clear()
            VideoManager.channelPromises.clear()
            deferred.resolve(arguments)
        } catch (err: APIError) {
            DialogHelper.alert(context, err.message)
            retry.visibility = View.VISIBLE
            graphic.stop()
        }
    }
}
