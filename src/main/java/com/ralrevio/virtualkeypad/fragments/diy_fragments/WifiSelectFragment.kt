/*
 * Lists nearby wireless networks reported by a device at a fixed address and port, and records the
 * one the user taps. ReadTask opens a socket, keeps the socket in WifiProgrammingManager, and asks
 * for one network per request until a terminating reply arrives. It then sorts the results and
 * stores them in WifiProgrammingManager.localNetworks. ResultAdapter reads that shared list
 * directly, so the rows shown always follow whatever list the manager currently holds.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.content.Context
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.WifiProgrammingManager
import com.ralrevio.virtualkeypad.R

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.Socket
import java.util.Collections

class WifiSelectFragment : TutorialFragment() {
	//region Android Lifecycle
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
		resultAdapter = ResultAdapter()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.select_wifi_layout, container, false)
		wifiList = view.findViewById<View>(R.id.wifi_list) as ListView
		wifiList.adapter = resultAdapter

		// The scan runs only while the shared list is empty, so recreating the view reuses
		// networks already read instead of querying the device again.
		if (WifiProgrammingManager.localNetworks.size < 1) {
			ReadTask().execute()
		}

		return view
	}
	//endregion

	//region Result Adapter
	inner class ResultAdapter : BaseAdapter() {
		override fun getView(position: Int, reusableView: View?, parent: ViewGroup): View? {
			val inflater = LayoutInflater.from(context)
			val resultView = reusableView ?: inflater.inflate(R.layout.partial_scan_result_layout, parent, false)
			val network = getItem(position)

			val name = resultView.findViewById<View>(R.id.name) as TextView
			name.text = network.name

			val strengthIcon = resultView.findViewById<View>(R.id.strength_icon) as ImageView

			// For example, strength 50 shows icon 0003, 71 shows 0001, and 85 or more shows 0000.
			if (network.strength <= 50) {
				strengthIcon.setImageResource(R.drawable.wifi_icon0003)
			} else if (network.strength <= 70) {
				strengthIcon.setImageResource(R.drawable.wifi_icon0002)
			} else if (network.strength < 85) {
				strengthIcon.setImageResource(R.drawable.wifi_icon0001)
			} else {
				strengthIcon.setImageResource(R.drawable.wifi_icon0000)
			}

			resultView.setOnClickListener {
				WifiProgrammingManager.selectedNetwork = network
				// Every tap overwrites selectedNetwork, but the pending check lets only the first
				// tap resolve the step.
				if (deferred.isPending) {
					deferred.resolve(null)
				}
			}

			return resultView
		}

		/**
		 * Count and items come from the manager, so notifyDataSetChanged picks up the list that
		 * onPostExecute stores there.
		 */
		override fun getCount(): Int {
			return WifiProgrammingManager.localNetworks.size
		}

		override fun getItem(position: Int): LocalNetwork {
			return WifiProgrammingManager.localNetworks[position]
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}
	}
	//endregion

	//region Local Network Thread
	protected inner class ReadTask : AsyncTask<Void, Void, List<LocalNetwork>?>() {
		override fun onPreExecute() {
			SpinnerManager.spin(wifiList)
		}

		/**
		 * An IOException, or a reply line that does not parse, is reported and mapped to null,
		 * which onPostExecute turns into an alert and a rejection.
		 */
		override fun doInBackground(vararg params: Void): List<LocalNetwork>? {
			return try {
				getNetworks()
			} catch (e: Exception) {
				ErrorHelper.report(e)
				null
			}
		}

		@Throws(IOException::class)
		private fun getNetworks(): List<LocalNetwork> {
			val results = mutableListOf<LocalNetwork>()
			val address = InetAddress.getByName(IP_ADDRESS)
			val socket = Socket(address, PORT)
			// The socket is kept in the manager and not closed here, so it stays available after
			// the scan.
			WifiProgrammingManager.panelSocket = socket
			val streamReader = InputStreamReader(socket.getInputStream())
			val bufferedReader = BufferedReader(streamReader)
			val outWriter = OutputStreamWriter(socket.getOutputStream())
			val out = BufferedWriter(outWriter)

			var hasMoreNetworks = true

			// Each pass sends the same query and reads exactly one reply line, which is either one
			// network or the terminating reply.
			while (hasMoreNetworks) {
				out.write("@     ?SA\r")
				out.flush()

				// A null line means the stream ended; throwing here ends the loop instead of
				// querying forever.
				val resultString: String = bufferedReader.readLine() ?: throw IOException("Connection closed")

				if (resultString.contains("@      *SA000--")) {
					hasMoreNetworks = false
				} else {
					// For example, a reply "@   *SA075Home  " splits into an empty part and
					// "075Home  ", which gives strength 75 and name "Home".
					resultString
						.split("@\\s+\\*SA".toRegex())
						.dropLastWhile { it.isEmpty() }
						.toTypedArray()
						.apply {
							val networkInfo = this[1]
							val strength = networkInfo.substring(0, 3).toInt()
							val name = networkInfo.substring(3).trimEnd()

							results.add(LocalNetwork(strength, name))
						}
				}
			}

			return results
		}

		override fun onPostExecute(result: List<LocalNetwork>?) {
			SpinnerManager.unspin(wifiList)

			if (result == null) {
				// The step is rejected only after the alert is dismissed.
				DialogHelper.alert(context, R.string.an_error_occurred).always { _, _, _ ->
					deferred.reject(false)
				}
			} else {
				val resultsCopy = ArrayList(result)
				// The comparator subtracts strengths, so the order is ascending: 40 is listed
				// before 90.
				Collections.sort(resultsCopy) { lhs, rhs -> lhs.strength - rhs.strength }

				WifiProgrammingManager.localNetworks = ArrayList(resultsCopy)
				resultAdapter.notifyDataSetChanged()
				WifiProgrammingManager.hold.execute()
			}
		}
	}

	inner class LocalNetwork(internal var strength: Int, internal var name: String)
	//endregion

	//region Properties
	val IP_ADDRESS: String = "192.168.1.1"
	val PORT: Int = 2718
	internal lateinit var resultAdapter: ResultAdapter
	internal lateinit var wifiList: ListView
	internal lateinit var wifiManager: WifiManager
	//endregion
}
