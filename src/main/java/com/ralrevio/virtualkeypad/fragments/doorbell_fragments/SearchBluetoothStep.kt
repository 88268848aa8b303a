/*
 * Runs one step of a setup flow that finds nearby Bluetooth LE devices advertising a fixed service
 * UUID, lists them, and connects to the one the user taps. onCreateView registers a receiver for
 * GATT connect and disconnect broadcasts, then starts a scan at once or after the user enables
 * Bluetooth. Scan results go through LeDeviceListAdapter on the UI thread, and a tap stops the
 * scan before connect hands the address to BluetoothLeService. The receiver resolves the inherited
 * deferred with the device's MAC or resets the screen on disconnect. The isScanning and
 * isConnecting flags together decide whether the spinner or the retry button is visible.
 */
package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.services.BluetoothLeService

import java.util.UUID

import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

class SearchBluetoothStep : BluetoothFragment() {

    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    val resultAdapter = LeDeviceListAdapter()
    var isConnecting: Boolean = false
    var isScanning: Boolean = false
    val doorbell_UUID: String = "f2319fc1-d5b9-4528-ba09-f65de018892f"
    /**
     * Scan length in milliseconds: scannerRunnable is posted with this delay, so each scan stops
     * itself after 10 seconds.
     */
    val SCAN_PERIOD = 10000
    val mHandler: Handler = Handler()
    /**
     * The same Runnable instance is posted and removed, so stopping a scan early cancels the
     * pending timed stop.
     */
    val scannerRunnable: Runnable = Runnable { scanLeDevice(false) }

    lateinit var mBluetoothLeService: BluetoothLeService
    lateinit var retryButton: TextView
    lateinit var spinnerView: View
    lateinit var statusView: TextView

    /**
     * Adapter changes are pushed onto the UI thread; if the fragment has no activity, the result
     * is dropped.
     */
    private val mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        activity?.runOnUiThread {
            resultAdapter.addDevice(LocalBluetoothDevice(device, rssi))
            resultAdapter.notifyDataSetChanged()
        }
    }

    /** Helper Item class (wraps BluetoothDevice so it supports a custom equals for adding/updating in the ArrayList) */
    class LocalBluetoothDevice(val device: BluetoothDevice, val rssi: Int) {
        /**
         * Equality rests only on the hash, which is the wrapped device's hash, so two wrappers of
         * one device with different rssi compare equal.
         */
        override fun equals(o: Any?): Boolean {
            return if (this === o) {
                true
            } else {
                o?.javaClass == javaClass && o.hashCode() == hashCode()
            }
        }

        override fun hashCode(): Int {
            return device.hashCode()
        }
    }

    inner class LeDeviceListAdapter : BaseAdapter() {
        private val mLeDevices: ArrayList<LocalBluetoothDevice> = ArrayList()

        /**
         * A device seen again replaces its old entry at the same index, so rows keep their order
         * while the rssi refreshes. For example, a device at index 2 reported again with -60 stays
         * at index 2 with the new value. New devices are appended.
         */
        fun addDevice(device: LocalBluetoothDevice) {
            if (mLeDevices.contains(device)) {
                val oldIndex = mLeDevices.indexOf(device)
                mLeDevices.remove(device)
                mLeDevices.add(oldIndex, device)

            } else {
                mLeDevices.add(device)
            }

        }

        fun clear() {
            mLeDevices.clear()
        }

        override fun getCount(): Int {
            return mLeDevices.size
        }

        override fun getItem(i: Int): LocalBluetoothDevice {
            return mLeDevices[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Reuses convertView when one is given, and the click listener is set again on every bind
         * so it captures the current row's item.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(context)
            var view = convertView ?: inflater.inflate(R.layout.partial_scan_result_layout, parent, false)

            val item = getItem(position)
            ViewHelper.find<TextView>(view, R.id.name).text = item.device.name
            val strengthIcon: ImageView = ViewHelper.find<ImageView>(view, R.id.strength_icon)

            // Maps rssi to four icons: below -75 or exactly 0 gives icon0000, -75 to -50 gives
            // icon0001, -49 to -25 gives icon0002, and above -25 gives icon0003. For example, -60
            // fails the first test and passes <= -50, so it gets icon0001.
            if (item.rssi < -75 || item.rssi == 0) {
                strengthIcon.setImageResource(R.drawable.wifi_icon0000)
            } else if (item.rssi <= -50) {
                strengthIcon.setImageResource(R.drawable.wifi_icon0001)
            } else if (item.rssi <= -25) {
                strengthIcon.setImageResource(R.drawable.wifi_icon0002)
            } else {
                strengthIcon.setImageResource(R.drawable.wifi_icon0003)
            }

            view.setOnClickListener {
                // Taps are ignored while a connection attempt is pending, and the scan is stopped
                // before connecting.
                if (!isConnecting) {
                    scanLeDevice(false)
                    connect(item.device.address)
                }
            }

            return view
        }
    }

    private val mGattUpdateReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            intent.getAction()?.let {
                when (it) {
                    "ACTION_GATT_CONNECTED" -> {
                        // Makes sure the fragment has an arguments bundle before the MAC from the
                        // broadcast extra is stored in it, then resolves the deferred with that
                        // bundle.
                        val bundle = arguments ?: Bundle()
                        this@SearchBluetoothStep.arguments = bundle
                        arguments?.putString(BluetoothFragment.BLUETOOTH_MAC_KEY, intent.getStringExtra("DOORBELL_MAC_KEY"))
                        deferred.resolve(arguments)
                    }
                    "ACTION_GATT_DISCONNECTED" -> {
                        // Clearing isConnecting brings back the retry button so the user can scan
                        // again.
                        isConnecting = false
                        updateSpinner()

                        statusView.setText(context.getString(R.string.failed_to_connect_to_device))
                    }
                    else -> {}
                }

            }
        }
    }

    // Get an instance of the Bluetooth wrapper class.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBluetoothLeService = BluetoothLeService.bluetoothLeService
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running scan and its pending timed stop.
        scanLeDevice(false)
        isConnecting = false
        // The receiver is only registered when Bluetooth is supported.
        if (bluetoothAdapter != null) {
            context?.unregisterReceiver(mGattUpdateReceiver)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.find_doorbell_layout, container, false)
        spinnerView = view.findViewById(R.id.spinner)
        statusView = view.findViewById(R.id.status)

        retryButton = view.findViewById(R.id.retry_button)
        retryButton.setOnClickListener {
            if (!isScanning) {
                scanLeDevice(true)
            }
        }

        val doorbellList: ListView = view.findViewById(R.id.doorbell_list)
        doorbellList.setAdapter(resultAdapter)

        // Without Bluetooth support, the deferred is rejected once the alert closes, and neither
        // the receiver nor a scan is started, which matches the check in onDestroy.
        if (bluetoothAdapter == null) {
            DialogHelper.alert(context, R.string.bluetooth_unsupported)
                    .always(object : AlwaysCallback<Boolean, String> {
                        override fun onAlways(state: Promise.State, result: Boolean?, reject: String?) {
                            deferred.reject(true)
                        }
                    })
            return view
        }

        // From Android 13 on, a non-exported receiver must be declared explicitly;
        // RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        }

        if (bluetoothAdapter.isEnabled) {
            scanLeDevice(true)
        } else {
            // With Bluetooth off, the system is asked to enable it, and scanning starts in
            // onActivityResult only if the user accepts.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, ApplicationActivity.REQUEST_BLUETOOTH)
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ApplicationActivity.REQUEST_BLUETOOTH && resultCode == Activity.RESULT_OK) // User enabled Bluetooth.
        {
            scanLeDevice(true)
        }
    }

    // Starts or stops scanning for nearby doorbells.
    fun scanLeDevice(enable: Boolean) {
        // The flag is set before updateSpinner so the spinner reflects the new state.
        isScanning = enable
        updateSpinner()

        if (enable) {
            statusView.setText(R.string.scanning_for_nearby_devices)

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(scannerRunnable, SCAN_PERIOD.toLong())

            // The scan is filtered to devices advertising the doorbell_UUID service.
            val uuids = arrayOf(UUID.fromString(doorbell_UUID))
            bluetoothAdapter?.startLeScan(uuids, mLeScanCallback)
        } else {
            mHandler.removeCallbacks(scannerRunnable)
            bluetoothAdapter?.stopLeScan(mLeScanCallback)
            // Every stop shows the retry prompt. When a tap triggers the stop, connect replaces it
            // right away with the connecting text.
            statusView.setText(context?.getString(R.string.retry_ble_scan))
        }

    }

    private fun updateSpinner() {
        // Either activity shows the spinner; only when both flags are false does the retry button
        // return.
        if (isConnecting || isScanning) {
            retryButton.visibility = View.GONE
            spinnerView.visibility = View.VISIBLE
        } else {
            retryButton.visibility = View.VISIBLE
            spinnerView.visibility = View.GONE
        }
    }

    /**
     * Only these two actions reach mGattUpdateReceiver.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_GATT_CONNECTED")
        intentFilter.addAction("ACTION_GATT_DISCONNECTED")
        return intentFilter
    }

    fun connect(macAddress: String) {
        isConnecting = true
        statusView.setText(R.string.connecting_ellipsis)
        updateSpinner()

        // If initialize fails, the connecting state is rolled back and an alert is shown. On
        // success, isConnecting stays true until the receiver gets a GATT broadcast.
        if (!mBluetoothLeService.initialize()) {
            isConnecting = false
            updateSpinner()
            DialogHelper.alert(context, R.string.failed_to_connect_to_device)
        } else {
            mBluetoothLeService.connect(macAddress)
        }
    }
}
