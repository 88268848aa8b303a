package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.R

import org.apache.commons.lang3.text.StrSubstitutor

/**
 * Asks the user to join the network stored in networkName; Continue moves on only while the
 * current SSID matches that name.
 */
class WifiConnectFragment: TutorialFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The WifiManager is looked up from the application context, not directly from the
		// fragment's context.
		wifiManager = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
		retainInstance = true
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.connect_wifi_layout, container, false)
		val connectPrompt = ViewHelper.find<TextView>(view, R.id.connect_prompt)

		val networkName = getNetworkName()

		val connectPromptBlueprint = getString(R.string.connect_prompt)
		val promptContext = mutableMapOf("network" to networkName)
		val substitutor = StrSubstitutor(promptContext)

		// StrSubstitutor fills "${network}" placeholders, so "Join ${network}" with name "Gateway"
		// becomes "Join Gateway".
		connectPrompt.text = substitutor.replace(connectPromptBlueprint)

		ViewHelper.find<View>(view, R.id.continue_button).setOnClickListener {
			// No connection info, no SSID, or an SSID that doesn't match all show the same alert.
			wifiManager.connectionInfo?.let { connectionInfo ->
				connectionInfo.ssid?.let { ssid ->
					if (ssid.removeSurrounding("\"") == networkName) {
						// Android reports the SSID wrapped in quotes, which is why the quotes are
						// removed before comparing. The isPending guard means repeated taps
						// resolve only once.
						if (deferred.isPending) {
							deferred.resolve(null)
						} else {}
					} else {
						DialogHelper.alert(activity, getString(R.string.not_connected_to_gateway))
					}
				} ?: DialogHelper.alert(activity, getString(R.string.not_connected_to_gateway))
			} ?: DialogHelper.alert(activity, getString(R.string.not_connected_to_gateway))
		}

		return view
	}

	//region Properties
	internal lateinit var wifiManager: WifiManager
	//endregion
}
