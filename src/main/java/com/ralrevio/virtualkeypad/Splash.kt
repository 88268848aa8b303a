/*
 * Acts as the app's startup router. It clears pulse and stale panel state, and sends the user to
 * LoginActivity when no login can be restored; a login opened from a link passes its email and
 * password query parameters along. It then registers handlers for network and API errors and
 * checks the two-factor settings, which may detour through TwoFactorSettingsActivity and come back
 * via onActivityResult. load() then finishes login, picks a control system or site, and switches
 * to the matching screen, with all shared state held in the singleton managers.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.NetworkError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PulseManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.SecurityUnit
import com.ralrevio.virtualkeypad.models.TfaSession
import com.ralrevio.virtualkeypad.models.siteModels.Site

class Splash : ApplicationActivity() {

    override var contentViewId: Int = R.layout.splash_screen

    override fun init() {
        //Clear the pulse manager
        PulseManager.promise.clear()

        //See if the app was opened from a link
        val data = intent.data

        // A launch from a link drops any current session, so the credentials carried by the link
        // are the ones used.
        if (data != null) {
            LoginManager.logout()
        }

        //Clean up stale data
        ControlSystemsManager.forgetPanels()

        //Start the app
        //See if we've already logged in.
        if (!LoginManager.loggedIn) {

            if (!LoginManager.restoreLogin()) {
                val act = Intent(this, LoginActivity::class.java)
                if (data != null) {
                    act.putExtra("email", data.getQueryParameter("email"))
                    act.putExtra("password", data.getQueryParameter("password"))
                }
                startActivity(act)
                finish()
            }
        }

        // On a network error the first dialog button logs out and restarts Splash, and the second
        // retries load.
        handle(NetworkError::class.java) {
            uiTryTo {
                val logout = DialogHelper.confirm(this, R.string.error_no_connection, R.string.attention, R.string.log_out, R.string.try_again)

                if (logout) {
                    LoginManager.logout()
                    switchTo(Splash::class.java, false)
                } else {
                    load()
                }
            }
            true
        }

        // After the alert is dismissed, LoginManager.authPromise is cleared before load runs
        // again.
        handle(APIError::class.java) {
            DialogHelper.alert(this, it.message).always { _, _, _ ->
                uiTryTo {
                    LoginManager.authPromise.clear()

                    load()
                }
            }
            true
        }

        uiTryTo {
            //Check for 2FA requirement
            if (!LoginManager.loggedIn) {
                if (!LoginManager.restoreLogin()) return@uiTryTo
            }
            val tfaSpecial = LoginManager.fetch2faSettings()
            // Two-factor is on but no method is chosen, so configuration is forced. The outcome
            // comes back through onActivityResult.
            if (tfaSpecial.usingTwoFactor && tfaSpecial.twoFactorType == TfaSession.TFA_OPTION.unset) {

                val act = Intent(this, TwoFactorSettingsActivity::class.java)
                act.putExtra("mandated_configuration", true)
                startActivityForResult(act, REQUEST_TWO_FACTOR_CONFIGURATION)
            } else {
                load()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_TWO_FACTOR_CONFIGURATION) {
            // Any result other than RESULT_OK, such as the user backing out, finishes Splash
            // instead of loading.
            if (resultCode == Activity.RESULT_OK) {
                uiTryTo {
                    load()
                }
            } else {
                finish()
            }
            return
        }
        // Request codes other than the two-factor one go to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs in three steps: finish login based on the intent extras, choose a system or site, then
     * switch to the activity for that choice.
     */
    suspend fun load() {
        // Forwarded as the second switchTo argument only for MainActivity and LoginActivity.
        val remember = intent?.getBooleanExtra("do_bequeath", false) ?: false

        val requestedSystemId: Int? = if (intent.hasExtra("SYSTEM_ID")) intent.getIntExtra("SYSTEM_ID", -1) else null
        val accountNumber: Int? = if (intent.hasExtra("burgAccount")) intent.extras?.getInt("burgAccount", -1) else null
        val burgName: String? = if (intent.hasExtra("burgName")) intent.extras?.getString("burgName", null) else null
        val unit = intent.getSerializableExtra(PRESELECTED_UNIT) as SecurityUnit?

        if (unit is ControlSystem) {
            ControlSystemsManager.setPresetSystem(unit.id)
        }

        //---- 1. Log in the user
        when {
            // The first true branch wins, so an account number plus name beats a system id, which
            // beats a passed unit, which beats the stored defaults.
            accountNumber != null && burgName != null -> LoginManager.completeLogin(this, accountNumber, burgName)
            requestedSystemId != null && requestedSystemId > 0 -> {
                ControlSystemsManager.setPresetSystem(requestedSystemId)
                LoginManager.completeLogin(this, requestedSystemId)
            }
            unit != null && unit.customerId != UserManager.user.accessibleId -> {
                //The unit was set and we are not on the right user
                val user = LoginManager.users.first { it.accessibleId == unit.customerId }
                LoginManager.changeUser(user)
                LoginManager.completeLogin(this)
            }
            ControlSystemsManager.defaultPanel > 0 -> LoginManager.completeLogin(this, ControlSystemsManager.defaultPanel)
            SiteManager.defaultSite > 0 -> LoginManager.completeLoginS(this, SiteManager.defaultSite)
            else -> LoginManager.completeLogin(this)
        }

        //---- 2. Determine which unit type we're going to display
        try {
            val preset = ControlSystemsManager.getAndClearPreset()
            val presetUnit = unit as? Site
            // Indexes sites by billing system id so a preset id can also match a site. If two
            // sites share an id, associateBy keeps the last one.
            val sites = SiteManager.sites.values.associateBy { it.billingSystemId }
            var preSelectSystem: ControlSystem? = null
            // A null account number becomes -1 and skips this lookup.
            if ((accountNumber?:-1) > 0) {
                preSelectSystem = ControlSystemsManager.systems?.values?.firstOrNull {
                    it.panel.accountNumber == accountNumber
                }
            }

            when {
                preSelectSystem != null -> {
                    //Pick the system
                    ControlSystemsManager.setSystem(preSelectSystem)
                }
                preset > 0 && ControlSystemsManager.systems?.containsKey(preset) == true -> {
                    //Pick the preset system
                    val sys = ControlSystemsManager.systems!![preset]!!
                    ControlSystemsManager.setSystem(sys)
                }
                preset > 0 && sites.containsKey(preset) -> {
                    //Pick the site
                    SiteManager.setSite(sites[preset]!!)
                }
                presetUnit != null -> {
                    //Pick the site that is passed into it via bundle
                    SiteManager.setSite(presetUnit)
                }
                // The stored defaults apply only when no unit arrived in the intent.
                ControlSystemsManager.defaultPanel > 0 && unit == null -> {
                    //Pick the default.
                    ControlSystemsManager.setSystem(ControlSystemsManager.systems!![ControlSystemsManager.defaultPanel]!!)
                }
                SiteManager.defaultSite > 0 && unit == null -> {
                    //Pick the default site
                    SiteManager.setSite(SiteManager.sites[SiteManager.defaultSite]!!)
                }
                ControlSystemsManager.systems != null && ControlSystemsManager.systems?.isNotEmpty() == true -> {
                    // Picks the lowest system id. For example, keys {7, 3, 12} give 3.
                    val systemId = ControlSystemsManager.systems!!.keys.min()!!
                    ControlSystemsManager.setSystem(systemId)
                }
                SiteManager.sites.isNotEmpty() -> {
                    //Pick the first site
                    SiteManager.setSite(SiteManager.sites.values.first())
                }
            }
        } catch (e: Exception) {
            // Any exception during selection, such as a !! on a default that is missing from the
            // map, falls back to the lowest system id or else the first site.
            if (ControlSystemsManager.systems?.isNotEmpty() == true) {
                val systemId = ControlSystemsManager.systems!!.keys.min()!!
                ControlSystemsManager.setSystem(systemId)

            } else if (SiteManager.sites.isNotEmpty()) {
                //If there was an error, pick the first site or panel that loaded
                SiteManager.setSite(SiteManager.sites.values.first())
            }
        }

        //---- 3. Take the actions that correspond to that selection
        when {
            // The tutorial check comes before everything else, and a current site is checked
            // before a current system.
            ControlSystemsManager.showTutorial() -> switchTo(DIYSetup::class.java, false)
            SiteManager.currentSite != null -> switchTo(SiteActivity::class.java, false)
            ControlSystemsManager.currentSystem != null -> switchTo(MainActivity::class.java, remember)
            // Reached only when neither a site nor a system was selected.
            UnikeyManager.available(LoginManager.customers) -> switchTo(MobileOnlyActivity::class.java, false)
            else -> {
                val tryAgain = DialogHelper.confirm(this, R.string.error_no_systems, R.string.attention, R.string.try_again, R.string.log_out)
                // The first button is "try again". It clears the system promises and restarts
                // Splash so loading runs from scratch.
                if (tryAgain) {
                    ControlSystemsManager.promises.clear()
                    switchTo(Splash::class.java, false)
                } else {
                    LoginManager.logout()
                    switchTo(LoginActivity::class.java,remember)
                }
            }
        }


    }

    companion object {
        /**
         * Intent key for the SecurityUnit that load reads with getSerializableExtra.
         */
        const val PRESELECTED_UNIT = "preSelectedUnit"
    }
}
