/*
 * Adds site-specific behaviour to the shared settings tab. It takes the billing system from the
 * current site and adds a sensor-reset row, shown only when the current authority allows both
 * override and reset. A reset shows a progress dialog and disables the row while the request runs
 * and the lockdown state is polled. Renaming uses a text dialog, then redraws the tab and updates
 * the activity's name.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.ResetSensorManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import kotlinx.coroutines.delay

class SiteSettingsTab : SettingsTab() {

	/**
	 * Read once when the tab is constructed, and null when no site is current.
	 */
	override var system = SiteManager.currentSite?.billingSystem

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val returnView = super.onCreateView(inflater, container, savedInstanceState)

		with(rootView.findViewById<View>(R.id.reset_sensor_settings_layout)) {
			// Kept even when the row is hidden, because sensorReset toggles its enabled state.
			resetSensorView = this
			if (showSensorReset) {
				visibility = View.VISIBLE
				with(this@SiteSettingsTab.rootView.findViewById<TextView>(R.id.reset_sensor_settings_label)) {
					text = getString(R.string.lockdown_reset)
				}
				setOnClickListener {
					sensorReset()
				}
			} else visibility = View.GONE

		}

		return returnView
	}

	override val showSensorReset: Boolean
		get() = SiteManager.currentAuthority?.let {
			it.canOverride && it.canReset
		} ?: false


	override fun sensorReset() {
		val progressDialog = ProgressDialog(context)

		uiTryTo ({
			progressDialog.setTitle(R.string.lockdown_reset)
			progressDialog.show()
			resetSensorView.isEnabled = false
			ResetSensorManager.resetSite(SiteManager.currentSite?.id)
			// Poll the lockdown state a few times until the site reports it cleared
			var waitingForUpdate = 3
			// Checks at most three times, 2.5 seconds apart, so polling waits about 7.5 seconds at
			// most. It stops early once lockdownInitiated is no longer true.
			while (waitingForUpdate > 0 && SiteManager.currentSite?.lockdownInitiated == true) {
				SiteManager.isInLockdown(LoginManager.currentUser?.accessibleId, SiteManager.currentSite)
				delay(2500)
				waitingForUpdate--
			}
		}, {
			// The second block hides the dialog and re-enables the row after the reset work.
			progressDialog.hide()
			resetSensorView.isEnabled = true
		})
	}

	override fun editPanelName() {
		uiTryTo {
			// The dialog is prefilled with the current name, and only an Okay result saves it.
			DialogHelper.textDialog(getActivity(), SiteManager.siteName).let {
				if (it is TextDialogResult.Okay) {
					SiteManager.setSiteName(it.string.toString())
					render()
					activity.updateName()
				}

			}
		}
	}
}
