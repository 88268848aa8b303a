/*
 * Shows a full-screen two-factor code dialog and lets suspend callers wait for its outcome as if
 * it were a plain call. tfaValidate asks a SessionMaker for a session. When the result is a
 * TfaSession, tfaForm shows this fragment and suspends until the fragment's deferred is settled.
 * Buttons, server errors and lifecycle callbacks settle the deferred. A validated code resolves it
 * with users, while RESULT values reject it, and tfaValidate turns those into a new round or
 * rethrows them. Arguments travel in a Bundle under the keys tfaSession, caller and
 * tfaOptionOverride.
 */
package com.ralrevio.virtualkeypad.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.LoginActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.TwoFactorSettingsActivity
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.TfaSession
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.apache.commons.lang3.text.StrSubstitutor
import org.jdeferred.Deferred
import org.jdeferred.impl.DeferredObject
import org.jetbrains.anko.textResource

class TfaFragment : DialogFragment(), ErrorHandler {
    override var localScope: CoroutineScope? = MainScope()
    override var errorLevel: ErrorLevel = ErrorLevel()

    /**
     * Single outcome of this dialog instance, which tfaForm awaits; every exit path either
     * resolves it with users or rejects it with a RESULT, and onDestroy checks isPending before
     * settling it.
     */
    var deferred: Deferred<List<AppUser>, TFAValidationError, Any> = DeferredObject<List<AppUser>, TFAValidationError, Any>()
    var tfaSession: TfaSession = TfaSession()
    var errorView: TextView? = null
    /**
     * Option forced by the caller for this round, read from the bundle; null means use the
     * session's own type.
     */
    var tfaOptionOverride: TfaSession.TFA_OPTION? = null
    /**
     * Effective option. It stays unset only until onCreate runs, and it decides the instruction
     * text and which extra views are shown.
     */
    var tfaOption: TfaSession.TFA_OPTION = TfaSession.TFA_OPTION.unset
    var caller: CALLER? = null

    companion object {

        // this pattern replaces a series of activities returning success/fail, etc
        // use this in calling activities to create a kind of synchronous feel when coding
        suspend fun tfaValidate(activity: ApplicationActivity, sessionMaker: SessionMaker, caller: CALLER, tfaOption: TfaSession.TFA_OPTION? = null): Any? {
            // A TfaSession from makeSession means a code is required and the dialog is shown; any
            // other value, including null, is returned to the caller unchanged.
            try {
                val loginable = sessionMaker.makeSession(tfaOption)
                when (loginable) {
                    is TfaSession -> return tfaForm(activity, loginable, caller, tfaOption)
                    else -> return loginable
                }
            }
            catch (e: TFAValidationError) {
                // Only RESEND and FORCE_EMAIL start another round; FAIL and TOO_MANY_FAILS reach
                // the caller as the thrown TFAValidationError.
                when (e.r) {
                    // Each retry recurses with a new session. FORCE_EMAIL pins the email option,
                    // and RESEND passes on the option of this round, if any.
                    RESULT.FORCE_EMAIL -> return tfaValidate(activity, sessionMaker, caller, TfaSession.TFA_OPTION.email)
                    RESULT.RESEND -> return tfaValidate(activity, sessionMaker, caller, tfaOption)
                    else -> throw e
                }
            }
        }

        /**
         * Resolves with the users produced by a successful validation or by the settings activity,
         * and throws TFAValidationError for every rejection.
         */
        suspend fun tfaForm(activity: ApplicationActivity, tfaSession: TfaSession, caller: CALLER, tfaOption: TfaSession.TFA_OPTION? = null) : List<AppUser> {
            val dialog = TfaFragment()
            val bundle = Bundle()
            bundle.putSerializable("tfaSession", tfaSession)
            bundle.putSerializable("caller", caller)
            if (tfaOption != null)
                bundle.putSerializable("tfaOptionOverride", tfaOption)
            dialog.arguments = bundle
            // Any dialog left under the same tag, such as one kept open by a RESEND or FORCE_EMAIL
            // round, is removed so only one form is on screen.
            val existing = activity.supportFragmentManager.findFragmentByTag("tfaDialog")
            if (existing != null) {
                val ft = activity.supportFragmentManager.beginTransaction()
                ft.remove(existing).commit()
            }
            dialog.show(activity.supportFragmentManager, "tfaDialog")
            // The coroutine stays suspended until the deferred settles, so the caller resumes only
            // after the user acts or the fragment is destroyed.
            return suspendCoroutine { cont ->
                dialog.deferred
                        .done { result ->
                            dialog.dismiss()
                            cont.resume(result)
                        }
                        .fail { reason ->
                            if (reason.r == RESULT.FAIL || reason.r == RESULT.TOO_MANY_FAILS)
                                dialog.dismiss()
                            cont.resumeWithException(reason)
                        }
            }
        }

    }

    /**
     * Builds a session for an optional forced option; the result decides whether a code form is
     * needed.
     */
    interface SessionMaker {
        suspend fun makeSession(tfaOption : TfaSession.TFA_OPTION? = null) : Any?
    }

    enum class RESULT { RESEND, FORCE_EMAIL, FAIL, TOO_MANY_FAILS }
    enum class CALLER{ login, settings, combine }
    /**
     * Carries the RESULT that tfaValidate and tfaForm branch on.
     */
    class TFAValidationError(val r: RESULT) : Exception()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * A missing tfaSession argument makes this cast fail, so tfaForm's bundle is a
         * precondition.
         */
        tfaSession = arguments?.getSerializable("tfaSession") as TfaSession
        /**
         * The override wins over the session type, so a FORCE_EMAIL round shows the email form
         * even for an sms session.
         */
        tfaOptionOverride = arguments?.getSerializable("tfaOptionOverride") as TfaSession.TFA_OPTION?
        tfaOption = tfaOptionOverride ?: tfaSession.type
        caller = arguments?.getSerializable("caller") as CALLER?
        if (tfaOption === TfaSession.TFA_OPTION.unset) {
            // With no option configured, the settings activity is started in mandated mode with
            // the session and caller, and its result settles the deferred in onActivityResult.
            val intent = Intent(context, TwoFactorSettingsActivity::class.java)
                    .also { i ->
                        i.putExtra("mandated_configuration", true)
                        i.putExtra("session", tfaSession)
                        i.putExtra("caller", caller)
                    }
            intent.also {
                startActivityForResult(it, ApplicationActivity.REQUEST_TWO_FACTOR_CONFIGURATION)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ApplicationActivity.REQUEST_TWO_FACTOR_CONFIGURATION) {
            // A missing users extra becomes an empty list, and RESULT_OK still resolves with it;
            // any other result code rejects with FAIL, which dismisses the dialog.
            val users = data?.getSerializableExtra("users") as List<AppUser>? ?: listOf()
            if (resultCode == Activity.RESULT_OK)
                deferred.resolve(users)
            else
                deferred.reject(TFAValidationError(RESULT.FAIL))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val content = LayoutInflater.from(context).inflate(R.layout.two_factor_form, null)
        builder.setView(content)

        val alertDialog = builder.create()
        alertDialog.show()
        if (tfaOption == TfaSession.TFA_OPTION.sms) {
            val tfaInstructionTemplate = getString(R.string.enter_tfa_code_phone_template)
            // Fills the phone_ending_digits placeholder in the template with the session address,
            // or with an empty string when it is null; for example address "1234" replaces the
            // placeholder with 1234.
            val tfaSmsInstruction = StrSubstitutor(HashMap<String, String>().also { it.put("phone_ending_digits", tfaSession.address?: "") }).replace(tfaInstructionTemplate)
            content.findViewById<TextView>(R.id.tfa_instruction_text).also { it.text = tfaSmsInstruction}
        } else if (tfaOption == TfaSession.TFA_OPTION.email) {
            content.findViewById<TextView>(R.id.tfa_instruction_text).also { it.textResource = R.string.enter_tfa_code_email}
        }

        val codeView = content.findViewById<TextView>(R.id.tfa_code_view)
        errorView = content.findViewById(R.id.error_view)

        uiTryTo {
            val isDarkTheme = ViewHelper.usingDarkMode()
            // The logo follows the current dark-mode setting, choosing between the session's dark
            // and light logo URLs.
            val logoResource = if (isDarkTheme) tfaSession.darkLogoUrl else tfaSession.lightLogoUrl
            val backgroundBitmap = DealerInfoManager.getLogo(logoResource, isDarkTheme)
            content.findViewById<ImageView>(R.id.logo_view).also {
                it.setImageBitmap(backgroundBitmap)
            }
        }

        content.findViewById<View>(R.id.submit_button).setOnClickListener {
            uiTryTo {
                try {
                    // A successful validation resolves the deferred with its result, ending
                    // tfaForm; an APIError goes to handleError, which keeps the form open for 401,
                    // 404 and 410 so the user can type again.
                    val validationTask = LoginManager.validate2fa(tfaSession, codeView.text.toString())
                    deferred.resolve(validationTask)
                } catch (e: APIError) {
                    handleError(e)
                }
            }
        }

        content.findViewById<View>(R.id.new_code_button).setOnClickListener {
            // tfaValidate answers RESEND by building a new session with this round's forced
            // option, which sends a fresh code.
            deferred.reject(TFAValidationError(RESULT.RESEND))
        }

        // The email fallback is offered only for sms codes during login, and settings flows never
        // see it.
        if (tfaOption == TfaSession.TFA_OPTION.sms && caller == CALLER.login)
            content.findViewById<View>(R.id.try_another_way_view).visibility = View.VISIBLE
        else
            content.findViewById<View>(R.id.try_another_way_view).visibility = View.GONE
        content.findViewById<View>(R.id.try_another_way_view).setOnClickListener {
            uiTryTo {
                // If the user declines, nothing is settled and the form stays open.
                val validateEmail = DialogHelper.confirm(context, R.string.try_another_way_detail)      // in coroutine, can wait
                if (validateEmail) deferred.reject(TFAValidationError(RESULT.FORCE_EMAIL))
            }
        }

        content.findViewById<View>(R.id.logout_view).visibility = if (caller == CALLER.login) View.VISIBLE else View.GONE
        content.findViewById<View>(R.id.logout_view).setOnClickListener {
            // The deferred is not settled here; once the fragment is destroyed, onDestroy rejects
            // it with FAIL.
            LoginManager.logout()
                Intent(activity, LoginActivity::class.java).also { intent->
                    activity?.startActivity(intent)
                    activity?.finish()
                }
        }
        return alertDialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Rejecting on destroy keeps tfaForm's coroutine from waiting forever when the dialog goes
        // away without an answer.
        if (deferred.isPending)
            deferred.reject(TFAValidationError(RESULT.FAIL))
    }

    /**
     * Maps the HTTP status of a failed validation. 401, 404 and 410 only show the invalid or
     * expired message and leave the deferred pending. 429 rejects with TOO_MANY_FAILS after the
     * alert is closed. Any other status, including no response, hides the message and rejects with
     * FAIL.
     */
    fun handleError(e: APIError) {
        errorView?.visibility = View.VISIBLE
        if (e.response?.statusCode == 401) {     // 401 - invalid
            errorView?.text = getString(R.string.invalid_expired_code)
        } else if (e.response?.statusCode == 404) {             // 404 - object not found
            errorView?.text = getString(R.string.invalid_expired_code)
        } else if (e.response?.statusCode == 410) {              // 410 - gone
            errorView?.text = getString(R.string.invalid_expired_code)
        } else if (e.response?.statusCode == 429)               // 429 - too many requests
            DialogHelper.alert(context, R.string.too_many_failed_attempts).then { it -> deferred.reject(TFAValidationError(RESULT.TOO_MANY_FAILS)) }
        else {
            errorView?.visibility = View.GONE
            deferred.reject(TFAValidationError(RESULT.FAIL))
        }
    }
}
