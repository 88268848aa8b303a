/*
 * Drives a doorbell over Bluetooth LE through a fixed chain of requests and lists the Wi-Fi
 * networks it reports. Each step is started by a broadcast from BluetoothLeService: service
 * discovery, then the camera MAC address, then the network count, then each network's details one
 * index at a time. The receiver is registered in onCreateView and unregistered in onDestroy, and
 * the spinner runs until the count is reached or the link drops. Tapping a row resolves deferred
 * with the chosen SSID and the MAC address.
 */
package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.services.BluetoothLeService

class WifiSelectStep : BluetoothFragment() {
    /**
     * Backs wifiList, and each item's id is simply its position. Rows are appended one by one as
     * details arrive.
     */
    inner class NetworkAdapter : BaseAdapter() {
        val doorbellNetworks = mutableListOf<DoorbellNetwork>()

        override fun getItem(position: Int): DoorbellNetwork {
            return doorbellNetworks[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return doorbellNetworks.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(context)
            // Reuses a recycled row when the list offers one, so every field and the click
            // listener below are set again on each bind.
            val view = convertView ?: inflater.inflate(R.layout.partial_scan_result_layout, parent, false)
            val doorbellNetwork = getItem(position)

            // Bind the network name.
            val nameTextView = ViewHelper.find(view, R.id.name) as TextView
            nameTextView.text = doorbellNetwork.ssid

            // Convert the signal strength into an image for the user.
            val strengthIcon = ViewHelper.find(view, R.id.strength_icon) as ImageView
            // Picks one of four icons. For example, 24 gives icon0000, both 25 and 50 give
            // icon0001, 75 gives icon0002 and 76 gives icon0003.
            if (doorbellNetwork.signalStrength < 25) {
                strengthIcon.setImageResource(R.drawable.wifi_icon0000)

            } else if (doorbellNetwork.signalStrength <= 50) {
                strengthIcon.setImageResource(R.drawable.wifi_icon0001)

            } else if (doorbellNetwork.signalStrength <= 75) {
                strengthIcon.setImageResource(R.drawable.wifi_icon0002)

            } else {
                strengthIcon.setImageResource(R.drawable.wifi_icon0003)

            }

            // Set on every bind, so a recycled row reports the network it currently shows, not one
            // it showed earlier.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Pass the selected network and the camera MAC address on to the next step.
                    val bundle = this@WifiSelectStep.arguments ?: Bundle()
                    this@WifiSelectStep.arguments = bundle

                    arguments?.putString(NETWORK_SSID_KEY, doorbellNetwork.ssid)
                    // The MAC address is filled in by MAC_ADDRESS_RESPONSE before any network is
                    // fetched, so it is already set by the time a row can be tapped.
                    arguments?.putString(CAMERA_MAC_KEY, cameraMACAddress)

                    deferred.resolve(arguments)
                }
            })

            return view
        }

        fun addNetwork(doorbellNetwork: DoorbellNetwork) {
            doorbellNetworks.add(doorbellNetwork)
            notifyDataSetChanged()
        }

        fun clear() {
            doorbellNetworks.clear()
            notifyDataSetChanged()
        }
    }

    lateinit var wifiList : ListView
    lateinit var mBluetoothLeService: BluetoothLeService
    private val adapter = NetworkAdapter()
    /**
     * Network total reported by the doorbell. fetchNetwork compares it with the number of rows
     * received so far.
     */
    var networkSize: Short = 0
    lateinit var cameraMACAddress: String
    lateinit var spinnerView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.select_wifi_layout, container, false)

        wifiList = root.findViewById(R.id.wifi_list) as ListView
        spinnerView = root.findViewById(R.id.spin_view)
        wifiList.adapter = adapter

        // Spin until all doorbell networks have been fetched.
        SpinnerManager.spin(spinnerView)
        // Starts the broadcast chain handled by mGattUpdateReceiver, which is registered just
        // below.
        mBluetoothLeService.discoverServices()
        // From Android 13 an export flag is required. RECEIVER_NOT_EXPORTED lets only this app's
        // broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        }

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here because onCreate runs before onCreateView, which uses the service at once.
        mBluetoothLeService = BluetoothLeService.bluetoothLeService
    }

    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_GATT_DISCONNECTED" -> {
                    SpinnerManager.unspin(spinnerView)
                    // Whichever way the alert is closed, deferred is rejected with true.
                    DialogHelper.alert(context, R.string.disconnected_from_doorbell)
                            .always { _, _, _ ->
                                deferred.reject(true)
                            }
                }

                "DISCOVERED_SERVICES" -> {
                    // Now that services have been discovered, fetch the camera's MAC address.
                    mBluetoothLeService.fetchMacAddress()
                }

                "MAC_ADDRESS_RESPONSE" -> {
                    // Throws if the extras or the key are missing.
                    cameraMACAddress = intent.extras!!.getString("DOORBELL_MAC_KEY")!!
                    // Now that the MAC has been fetched, fetch the networks.
                    mBluetoothLeService.fetchNetworks()
                }

                "NETWORKS_FOUND" -> {
                    networkSize = intent.extras!!.getShort("NETWORKS_FOUND_AMOUNT")
                    fetchNetwork()
                }

                "NETWORK_DETAILS_FOUND" -> {
                    // Throws ClassCastException if the extra is not a DoorbellNetwork.
                    val doorbellNetwork = intent.extras!!.getSerializable("DOORBELL_NETWORK_KEY") as DoorbellNetwork
                    adapter.addNetwork(doorbellNetwork)
                    fetchNetwork()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreateView. Clearing the list and the count lets a
        // later view start the chain from zero.
        context?.unregisterReceiver(mGattUpdateReceiver)
        adapter.clear()
        networkSize = 0
    }

    /**
     * Uses the current row count as the next index to request. With networkSize 3 and two rows, it
     * asks for index 2. After the third row arrives, 3 > 3 is false, so the spinner stops. A count
     * of 0 stops it at once.
     */
    fun fetchNetwork() {
        if (networkSize > adapter.getCount()) {
            mBluetoothLeService.fetchNetworkDetails(adapter.getCount().toShort())
        } else {
            SpinnerManager.unspin(spinnerView)
        }
    }

    override fun showBack(): Boolean {
        return true
    }

    /**
     * These action strings must match the cases handled in mGattUpdateReceiver.
     */
    private fun makeGattUpdateIntentFilter() = IntentFilter().apply {
        addAction("ACTION_GATT_DISCONNECTED")
        addAction("DISCOVERED_SERVICES")
        addAction("MAC_ADDRESS_RESPONSE")
        addAction("NETWORKS_FOUND")
        addAction("NETWORK_DETAILS_FOUND")
    }
}
