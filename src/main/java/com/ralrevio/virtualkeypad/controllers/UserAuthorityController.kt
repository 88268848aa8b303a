/*
 * Inflates the authority section into the parent and wires its switches so that master and
 * standard stay opposite, and so that turning on arm-only or temporary turns master off. When
 * shown, the apply switch controls whether the content section is visible. updateSwitches loads
 * the switch states from a user code, checkMobiles limits the temporary option by credential type,
 * and hideAuthorities and showAuthorities toggle the whole layout.
 */
package com.ralrevio.virtualkeypad.controllers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.XTUserCode

class UserAuthorityController(activity: ApplicationActivity, parent: ViewGroup, showApply: Boolean) {
	val layout: View
	var applyAuthoritiesSwitch: SwitchCompat
	var armOnlyBlock: View
	var armOnlySwitch: SwitchCompat
	var temporarySwitch: SwitchCompat
	var temporaryBlock: View
	var masterSwitch: SwitchCompat
	var standardSwitch: SwitchCompat
	
	init {
		// Because attachToRoot is true, inflate returns parent itself, so layout and every later
		// findViewById search span the whole parent.
		layout = LayoutInflater.from(activity).inflate(R.layout.authority_section, parent, true)
		applyAuthoritiesSwitch = layout.findViewById(R.id.authority_switch)
		armOnlyBlock = layout.findViewById(R.id.arm_only_block)
		armOnlySwitch = layout.findViewById(R.id.arm_only_switch)
		temporarySwitch = layout.findViewById(R.id.temporary_switch)
		temporaryBlock = layout.findViewById(R.id.temporary_block)
		masterSwitch = layout.findViewById(R.id.master_switch)
		standardSwitch = layout.findViewById(R.id.standard_switch)
		
		val applySection = layout.findViewById<View>(R.id.apply_authority_section)
		applySection.visibility = if (showApply) View.VISIBLE else View.GONE
		// With the apply switch shown, the content follows it (off at first).
		layout.findViewById<View>(R.id.content_section).visibility = if (showApply) View.GONE else View.VISIBLE
		
		
		// Switches notify only on a real state change, which ends the chain. Checking master turns
		// standard off, and standard's listener then sets master to its current value, so nothing
		// more fires. Clearing arm-only or temporary does nothing in their own listeners.
		masterSwitch.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				armOnlySwitch.isChecked = false
				temporarySwitch.isChecked = false
			}
			standardSwitch.isChecked = !isChecked

		}
		standardSwitch.setOnCheckedChangeListener { _, isChecked ->
			masterSwitch.isChecked = !isChecked
		}
		// Turning arm-only on clears master, and master's listener then turns standard back on.
		armOnlySwitch.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked)
				masterSwitch.isChecked = false
		}
		temporarySwitch.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked)
				masterSwitch.isChecked = false
		}
		applyAuthoritiesSwitch.setOnCheckedChangeListener { _, isChecked ->
			val contentSection = layout.findViewById<View>(R.id.content_section)
			contentSection.visibility = if (isChecked) View.VISIBLE else View.GONE
		}


		layout.findViewById<View>(R.id.master_blurb).setOnClickListener {
			DialogHelper.alert(activity, R.string.master_user, R.string.master_blurb_text)
		}

		layout.findViewById<View>(R.id.temporary_blurb).setOnClickListener {
			DialogHelper.alert(activity, R.string.temporary_user, R.string.temporary_blurb)
		}
		
		layout.findViewById<View>(R.id.arm_only_blurb).setOnClickListener {
			DialogHelper.alert(activity, R.string.arm_only_user, R.string.arm_only_blurb)
		}
		
	}
	
	fun updateSwitches(userCode: XTUserCode?) {
		// Level 9 marks a master user. A null code leaves master, temporary and arm-only off and
		// standard on.
		masterSwitch.isChecked = (userCode != null && userCode.userLevel == 9)
		standardSwitch.isChecked = !masterSwitch.isChecked
		temporarySwitch.isChecked = (userCode != null && userCode.oldTemporary())
		armOnlySwitch.isChecked = (userCode != null && userCode.armOnly)
	}
	
	// Hides the temporary option when every code is a mobile credential, and locks it off when only some are
	fun checkMobiles(userCodes: List<UserCode>, credentialMap: Map<String, Credential>) {
		// The isNotEmpty guard is needed because all() is true for an empty list. With no codes,
		// neither branch runs and the temporary option stays visible and enabled.
		val allMobile = userCodes.isNotEmpty() && userCodes.all { credentialMap[it.number]?.type == Credential.Type.mobile }
		val anyMobile = userCodes.any { credentialMap[it.number]?.type == Credential.Type.mobile }
		// This resets the option first so that a hidden or disabled state from an earlier call
		// doesn't carry over.
		temporaryBlock.visibility = View.VISIBLE
		temporarySwitch.isEnabled = true
		if (allMobile) {
			temporaryBlock.visibility = View.GONE
			temporarySwitch.isEnabled = true
			temporarySwitch.isChecked = false
		} else if (anyMobile) {
			temporarySwitch.isChecked = false
			temporarySwitch.isEnabled = false
		}
	}
	
	fun hideAuthorities() {
		// Only visibility changes here. The switch states are kept.
		layout.visibility = View.GONE
	}
	
	fun showAuthorities() {
		layout.visibility = View.VISIBLE
	}
	
}
