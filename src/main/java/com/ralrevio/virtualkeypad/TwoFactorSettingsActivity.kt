/*
 * Shows and edits two-factor settings. init reads the intent extras, loads a logo and either keeps
 * a session passed in the intent or fetches settings through LoginManager, then renderView picks
 * the configured or unconfigured layout and wires the buttons. Every option handler changes the
 * shared settings field and then calls save. save sends the settings with the session token. In
 * mandated mode it returns the resulting users list as the activity result and finishes; otherwise
 * it refetches the settings and renders again.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ralrevio.virtualkeypad.fragments.TfaFragment
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.models.TfaSession
import com.ralrevio.virtualkeypad.models.TfaSettings
import java.io.Serializable

class TwoFactorSettingsActivity : ApplicationActivity() {
    /**
     * Handlers change this object in place before save sends it, so it always holds the pending
     * choice.
     */
    var settings = TfaSettings()
    var session: TfaSession? = null
    override var contentViewId = R.layout.two_factor_settings_activity
    var isMandatedConfiguration: Boolean = false
    var caller: TfaFragment.CALLER? = null

    override fun init() {
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        isMandatedConfiguration =
            intent.getBooleanExtra("mandated_configuration", false)
        try {
            // A missing or mistyped extra makes the cast throw; the exception is swallowed and
            // caller stays null.
            caller = intent.getSerializableExtra("caller") as TfaFragment.CALLER
        } catch (_: Exception) {
        }
        uiTryTo {
            session = intent.getSerializableExtra("session") as TfaSession?
            try {
                val darkMode = ViewHelper.usingDarkMode()
                val logoUrl = if (darkMode) session?.darkLogoUrl else session?.lightLogoUrl
                val logo = DealerInfoManager.getLogo(logoUrl, darkMode)
                if (logo != null) {
                    findViewById<ImageView>(R.id.logo_view).setImageBitmap(logo)
                }
            } catch (_: Exception) {
            }
            // With a session extra, settings keep their defaults from the constructor; only
            // without one are they fetched.
            if (intent.hasExtra("session")) {
                session = intent.getSerializableExtra("session") as TfaSession?
            } else {
                settings = LoginManager.fetch2faSettings()
            }
            renderView()
        }
    }

    fun renderView() {
        // In mandated mode the hint and back bar are hidden, so the user can only finish by saving
        // or logging out.
        if (isMandatedConfiguration) {
            findViewById<View>(R.id.detail_hint).visibility = View.GONE
            findViewById<View>(R.id.back_bar).visibility = View.GONE
        }
        if (settings.twoFactorType == TfaSession.TFA_OPTION.unset) {
            findViewById<View>(R.id.tfa_configured_view).visibility = View.GONE
            findViewById<View>(R.id.tfa_unconfigured_view).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.tfa_unconfigured_view).visibility = View.GONE
            findViewById<View>(R.id.tfa_configured_view).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.text_option).setOnClickListener {
            uiTryTo { textEntry(settings.twoFactorNumber) }
        }
        findViewById<View>(R.id.email_option).setOnClickListener {
            uiTryTo {
                settings.twoFactorRequired = true
                settings.twoFactorType = TfaSession.TFA_OPTION.email
                save()
            }
        }

        // Logout is offered only in mandated mode and only when the caller is not combine.
        findViewById<View>(R.id.logout_view).visibility =
            if (isMandatedConfiguration && caller != TfaFragment.CALLER.combine)
                View.VISIBLE
            else
                View.GONE
        findViewById<View>(R.id.logout_view).setOnClickListener {
            LoginManager.logout()
            switchTo(Splash::class.java)
        }

        // The sms type shows the stored number; every other type shows the visible email.
        findViewById<TextView>(R.id.full_tfa_address).text =
            if (settings.twoFactorType == TfaSession.TFA_OPTION.sms)
                settings.twoFactorNumber
            else
                LoginManager.visibleEmail

        val changePhoneNumberButton =
            findViewById<TextView>(R.id.change_phone_number_button)
        changePhoneNumberButton.visibility =
            if (settings.twoFactorType == TfaSession.TFA_OPTION.sms)
                View.VISIBLE
            else
                View.GONE
        changePhoneNumberButton.setOnClickListener {
            uiTryTo { textEntry(settings.twoFactorNumber) }
        }
        val disableButton = findViewById<View>(R.id.disable_button)
        // Only hidden here; nothing in this method makes the button visible again.
        if (settings.forced2fa)
            disableButton.visibility = View.GONE

        disableButton.setOnClickListener {
            uiTryTo {
                // Disabling clears the type and the number before saving.
                settings.twoFactorRequired = false
                settings.twoFactorType = TfaSession.TFA_OPTION.unset
                settings.twoFactorNumber = null
                save()
            }
        }
    }

    suspend fun textEntry(text: String?) {
        val result = DialogHelper.textDialog(this, text ?: "", R.string.phone_number,
            hint = R.string.phone_number_format_hint,
            textWatcher = PhoneNumberFormattingTextWatcher(),
            inputType = InputType.TYPE_CLASS_PHONE)
        if (result is TextDialogResult.Okay) {
            // Removes the separators the formatting watcher inserted, so "(555) 123-4567" becomes
            // "5551234567", 10 characters, and passes both checks.
            val phoneNumber = PhoneNumberUtils.stripSeparators(result.string.toString())
            // Invalid lengths reopen the dialog prefilled with the stripped number; return keeps
            // this call from also saving.
            if (phoneNumber.length > 15) {
                Toast.makeText(this, R.string.phone_number_too_long, Toast.LENGTH_LONG).show()
                textEntry(phoneNumber)
                return
            }
            if (phoneNumber.length < 10) {
                Toast.makeText(this, R.string.phone_number_too_short, Toast.LENGTH_LONG).show()
                textEntry(phoneNumber)
                return
            }
            settings.twoFactorRequired = true
            settings.twoFactorType = TfaSession.TFA_OPTION.sms
            settings.twoFactorNumber = phoneNumber
            save()
        }
    }

    suspend fun save() {
        try {
            // A null result becomes an empty list, so the extra is always a list.
            val result = LoginManager.set2faSettings(settings, this, session?.token) ?: emptyList()
            if (isMandatedConfiguration) {
                val resultData = Intent()
                resultData.putExtra("users", result as Serializable)
                setResult(Activity.RESULT_OK, resultData)
                finish()
                return
            }
            // Refetching shows what LoginManager now reports, not only the local edits.
            settings = LoginManager.fetch2faSettings()
            renderView()
        } catch (e: TfaFragment.TFAValidationError) {
            // Validation errors are caught here; only too many failures in mandated mode closes
            // the screen, and any other error leaves it unchanged.
            if (isMandatedConfiguration && e.r == TfaFragment.RESULT.TOO_MANY_FAILS)
                finish()
        }
    }
}
