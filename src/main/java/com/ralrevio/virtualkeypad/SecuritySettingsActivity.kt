/*
 * Binds a security settings screen's switches and rows to preferences held in
 * ControlSystemsManager, SiteManager and BiometricHelper. init reads the optional "system" extra
 * first, and the user code and fingerprint-disarm rows depend on it together with the manager's
 * connection state. Each switch gets its stored value before its listener is attached, so setting
 * the starting value saves nothing. Turning a protected option off awaits a confirmation or
 * biometric dialog in localScope on the main thread, and a refusal sets the switch back on, which
 * runs the same listener again with the on value.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.helpers.BiometricHelper
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class SecuritySettingsActivity: ApplicationActivity() {
    override var contentViewId = R.layout.layout_secure_settings
    /**
     * Null when the "system" extra is missing, which hides the user code row and the
     * fingerprint-disarm row.
     */
    var system: ControlSystem? = null

    override fun init() {
        // A missing bundle or key yields null through the nullable cast, but an extra of another
        // type would throw ClassCastException.
        system = intent.extras?.getSerializable("system") as ControlSystem?

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        if(SystemSelectActivity.available()) {
            findViewById<View>(R.id.default_layout).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.default_layout).visibility = View.GONE
        }
        val defaultSwitch = findViewById<SwitchCompat>(R.id.default_switch)
        // The switch shows on when the current panel is the default panel, or, without a current
        // system, when the current site is the default site.
        defaultSwitch.isChecked =
            if(ControlSystemsManager.currentSystem != null) (ControlSystemsManager.currentSystem?.id == ControlSystemsManager.defaultPanel)
            else (SiteManager.currentSite?.id == SiteManager.defaultSite)
        // The branch is chosen from currentSystem at toggle time, so it writes the default panel
        // when a system is current and the default site otherwise.
        defaultSwitch.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                if(ControlSystemsManager.currentSystem != null) {
                    ControlSystemsManager.saveDefaultPanel()
                } else {
                    SiteManager.saveDefaultSite()
                }
            } else {
                if(ControlSystemsManager.currentSystem != null) {
                    ControlSystemsManager.forgetDefaultPanel()
                } else {
                    SiteManager.forgetDefaultSite()
                }
            }
        }

        findViewById<View>(R.id.change_password_layout).setOnClickListener {
            uiTryTo {
                PasswordChangeActivity.start(this, this)
            }
        }

        findViewById<View>(R.id.two_factor_layout).setOnClickListener {
            startActivity<TwoFactorSettingsActivity>()
        }

        // Looked up as nullable because the layout may not contain combine_login; without it no
        // listener is set.
        findViewById<View?>(R.id.combine_login)?.setOnClickListener {
            startActivity<CombineLoginActivity>()
        }

        if(BiometricHelper.supportsFingerprints(this)) {
            findViewById<View>(R.id.fingerprint_settings).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.fingerprint_settings).visibility = View.GONE
        }

        val usercodeSwitch = findViewById<View>(R.id.user_code_switch) as Switch
        val fingerPrintSwitch = findViewById<Switch>(R.id.fingerprint_switch)
        val disarmLayout = findViewById<View>(R.id.fingerprint_disarm_layout)
        val disarmSwitch = findViewById<Switch>(R.id.fingerprint_disarm_switch)

        // A null system or null capabilities makes the comparison differ from true, so the row is
        // hidden unless connected and a user code is required.
        if(!ControlSystemsManager.connected || system?.capabilities?.userCodeRequired!=true) {
            disarmLayout.visibility = View.GONE
        } else {
            disarmLayout.visibility = View.VISIBLE
        }

        if(ControlSystemsManager.connected && system?.capabilities?.userCodeRequired==true) {
            // Clearing the listener first keeps the starting check from running save or forget.
            usercodeSwitch.setOnCheckedChangeListener(null)
            usercodeSwitch.isChecked = ControlSystemsManager.usercode != null
            usercodeSwitch.setOnCheckedChangeListener { _, isChecked ->
                localScope?.launch(Dispatchers.Main) {
                    if (isChecked) {
                        ControlSystemsManager.saveUsercode()
                        WidgetManager.refreshOptionWidget(this@SecuritySettingsActivity)
                    } else {
                        if (DialogHelper.confirm(
                                this@SecuritySettingsActivity,
                                R.string.user_code_required_message
                            )
                        ) {
                            ControlSystemsManager.forgetUsercode()
                            // currentSystem is asserted non-null here and throws if no system is
                            // current.
                            WidgetManager.removeOptionsWidgetOptions(ControlSystemsManager.currentSystem!!.id)
                        } else {
                            // Setting true fires this listener again with isChecked true, which
                            // saves the user code and refreshes the options widget.
                            usercodeSwitch.isChecked = true
                        }

                    }
                }
            }
        } else {
            findViewById<View>(R.id.code_layout).visibility = View.GONE
        }

        fingerPrintSwitch.isChecked = BiometricHelper.useBiometric
        // An object expression, not a lambda, so that this inside it is the listener and can be
        // attached again after the reset.
        fingerPrintSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, enabled: Boolean) {
                if(enabled) {
                    // Any status other than OKAY shows its alert and turns the switch back off;
                    // useBiometric is changed only on OKAY.
                    val status = BiometricHelper.fingerPrintChecks(this@SecuritySettingsActivity)
                    if(status == BiometricHelper.State.OKAY) {
                        BiometricHelper.useBiometric = true
                    } else {
                        BiometricHelper.fingerPrintAlerts(this@SecuritySettingsActivity, status)
                        // Turn the switch back off without re-entering this listener
                        button?.setOnCheckedChangeListener(null)
                        fingerPrintSwitch.isChecked = false
                        button?.setOnCheckedChangeListener(this)
                    }
                } else {
                    localScope?.launch(Dispatchers.Main) {
                        // A false result leaves useBiometric on and sets the switch back on, which
                        // runs the checks in the enabled branch again.
                        if (BiometricHelper.fingerPrintDialog(this@SecuritySettingsActivity, supportFragmentManager)) {
                            BiometricHelper.useBiometric = false
                        } else {
                            fingerPrintSwitch.isChecked = true
                        }
                    }
                }
            }
        })

        disarmSwitch.isChecked = ControlSystemsManager.getDisarmFingerprint()
        disarmSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, enabled: Boolean) {
                // The status is computed on both toggles but used only when enabling.
                val status = BiometricHelper.fingerPrintChecks(this@SecuritySettingsActivity)
                if(enabled) {
                    if(status==BiometricHelper.State.OKAY) {
                        // Turning the user code switch on fires its own listener, which saves the
                        // user code; that listener is attached only when connected and a user code
                        // is required, the same condition that shows this row.
                        usercodeSwitch.isChecked = true
                        ControlSystemsManager.setDisarmFingerprint(true)
                    } else {
                        BiometricHelper.fingerPrintAlerts(this@SecuritySettingsActivity, status)
                        // Same detach, reset and reattach pattern as the fingerprint switch, so
                        // clearing the check does not re-enter this method.
                        button?.setOnCheckedChangeListener(null)
                        disarmSwitch.isChecked = false
                        button?.setOnCheckedChangeListener(this)
                    }
                } else {
                    localScope?.launch(Dispatchers.Main) {
                        // Disarm by fingerprint is cleared only after the dialog returns true;
                        // otherwise the switch goes back on and re-enters the enabled branch.
                        if (BiometricHelper.fingerPrintDialog(this@SecuritySettingsActivity, supportFragmentManager)) {
                            ControlSystemsManager.setDisarmFingerprint(false)
                        } else {
                            disarmSwitch.isChecked = true
                        }
                    }
                }
            }

        })
    }
}
