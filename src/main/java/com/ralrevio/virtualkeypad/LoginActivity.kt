/*
 * Runs the sign-in screen: init binds the form views and handlers, and attemptLogin validates the
 * email and password and gates on EULA acceptance before submitLogin calls LoginManager inside
 * uiTryTo. A successful login is saved, then checkForPrompt may offer a password change when both
 * credentials arrived as intent extras, and every completed path ends in onLoginComplete, which
 * switches to Splash. The intent extras "email", "password" and "do_bequeath" and the acceptTerms
 * flag are the shared state between these steps, and init must run before any handler since all
 * view fields are lateinit.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Intent
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.AuthenticationError
import com.ralrevio.virtualkeypad.fragments.TfaFragment
import com.ralrevio.virtualkeypad.helpers.CheckDialogResult
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.views.PasswordView

import org.jdeferred.DoneCallback

class LoginActivity : ApplicationActivity() {
    private lateinit var emailView: AutoCompleteTextView
    private lateinit var passwordView: PasswordView
    /**
     * Set to true only from the show_terms link and never reset; accepting the EULA inside
     * attemptLogin does not set it, so that path shows the dialog again on the next attempt.
     */
    private var acceptTerms: Boolean = false
    private lateinit var loginError: TextView
    private lateinit var signInButton: TextView

    override var contentViewId = R.layout.activity_login

    override fun init() {
        // Set up the login form.
        emailView = findViewById(R.id.email)
        loginError = findViewById(R.id.login_error)
        passwordView = findViewById(R.id.password)

        passwordView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
                textView: TextView,
                id: Int,
                keyEvent: KeyEvent?
            ): Boolean {
                // Returning true consumes the editor action; any other action id falls through to
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_SEND) {
                    attemptLogin()
                    return true
                }
                return false
            }
        })

        findViewById<View>(R.id.show_terms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // An unchecked box leaves acceptTerms unchanged rather than clearing an earlier
                // acceptance.
                DialogHelper.showEula(this@LoginActivity).done(object : DoneCallback<Boolean> {
                    override fun onDone(checkboxStatus: Boolean) {
                        if (checkboxStatus) {
                            acceptTerms = true
                        }
                    }
                })
            }
        })

        signInButton = findViewById(R.id.login_button)
        signInButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                attemptLogin()
            }
        })
        // An "email" extra takes precedence over the stored visible email, so a stored email is
        // shown only when no extra was passed.
        if (intent.hasExtra("email")) {
            emailView.setText(intent.getStringExtra("email"))
        } else if (LoginManager.getVisibleEmail() != null) {
            emailView.setText(LoginManager.getVisibleEmail())
        }
        // The password is only ever prefilled from an extra, never from stored login data.
        if (intent.hasExtra("password")) {
            passwordView.setText(intent.getStringExtra("password"))
        }

        findViewById<View>(R.id.forgot_password).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Logger.log(Logger.Level.ANALYTICS, "Misc", "Forgot Password")

                resetPassword()
            }
        })
    }

    private fun resetPassword() {
        // Created outside uiTryTo so the completion handler can reach it and dismiss it.
        val dialog = ProgressDialog(this)

        uiTryTo {
            val email = emailView.getText().toString()

            // Prefilled with whatever is currently in the email field; the result is used directly
            // as a value, so the block continues only once the dialog is answered.
            val result = DialogHelper.textDialog(
                this,
                email,
                R.string.forgot_password_title,
                false,
                null,
                R.string.update_password,
                android.R.string.cancel,
                null,
                null,
                null,
                R.string.reset_instructions
            )
            if (result is TextDialogResult.Okay) {
                // Uses the text edited in the dialog, which may differ from the form field; this
                // shadows the outer email.
                val email = result.string.toString()
                dialog.show()
                UserManager.resetPassword(email)
                // Shown only after resetPassword returns without throwing.
                DialogHelper.alert(this, R.string.password_email_sent)
            }
            // Cancel, nothing to do.
        }?.invokeOnCompletion {
            // Runs on every completion, including cancel, where the progress dialog was never
            // shown.
            dialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, intent : Intent?) {
        // Any result from the password change screen, whatever its resultCode, finishes the login.
        if (requestCode == ApplicationActivity.REQUEST_CHANGE_PASSWORD) {
            onLoginComplete()
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /**
     * Attempts to sign in for the user specified by the login form.
     */
    fun attemptLogin() {
        loginError.setText("")

        // Reset errors.
        emailView.setError(null)
        passwordView.setError(null)

        // Store values at the time of the login attempt.
        val email = emailView.getText().toString()
        val password = passwordView.getText().toString()

        var cancel = false

        // Check that a password was entered.
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.error_invalid_password))
            passwordView.requestFocus()
            cancel = true
        }

        // Check for a valid email address.
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.must_be_present))
            emailView.requestFocus()
            cancel = true
        } else if (!validEmail(email)) {
            emailView.setError(getString(R.string.error_invalid_email))
            emailView.requestFocus()
            cancel = true
        }

        if (!cancel) {
            if (acceptTerms) {
                submitLogin(email, password)
            }
            else {
                // The entered email and password are captured now, so the submission uses them
                // even if the form is edited while the EULA is open.
                DialogHelper.showEula(this).done(object : DoneCallback<Boolean> {
                    override fun onDone(checkboxStatus: Boolean) {
                        if (checkboxStatus) {
                            submitLogin(email, password)
                        }
                    }
                })
            }
        }
    }

    /**
     * Every branch finishes with onLoginComplete except choosing to set a password, which
     * completes through onActivityResult when that screen returns.
     */
    private fun checkForPrompt() {
        // If we were set up using this email address, then prompt to change password.
        // The change-password prompt applies only when both credentials came in as extras, unless
        // the user chose "do not ask" for this email.
        if (intent.hasExtra("email") && intent.hasExtra("password")) {
            val email = intent.getStringExtra("email")
            // A remembered "do not ask" for this email skips the prompt and goes straight to
            // onLoginComplete.
            if (!LoginManager.getIgnoreEmailPromptReminder(email)) {
                uiTryTo {
                    val result = DialogHelper.confirmCheckbox(
                        this,
                        R.string.change_password,
                        StringHelper.appReplace(this, R.string.email_detection_prompt),
                        R.string.set_password,
                        R.string.cancel,
                        R.string.do_not_ask
                    )
                    if (result is CheckDialogResult.Okay) {
                        PasswordChangeActivity.start(
                            this,
                            this,
                            intent.getStringExtra("password").toString(),
                            R.string.cancel
                        )
                    } else if (result is CheckDialogResult.Cancel) {
                        // The checkbox is honoured only on cancel; choosing Okay never stores the
                        // "do not ask" preference.
                        if (result.checked) {
                            LoginManager.setIgnoreEmailPromptReminder(email)
                        }
                        onLoginComplete()
                    }
                }
                // Stops the fall-through to onLoginComplete, which is handled by the dialog
                // branches instead.
                return
            }
        }
        onLoginComplete()
    }

    private fun submitLogin(email: String, password: String) {
        // Disabled to block repeated submissions; only the error handlers re-enable it.
        signInButton.setEnabled(false)
        signInButton.setText(getString(R.string.logging_in))

        uiTryTo {
            try {
                loginError.setText("")
                try {
                    // The inner try keeps the TFA error from reaching the generic Throwable
                    // handler below.
                    val result = LoginManager.login(email, password, this)
                    LoginManager.saveLogin(email, result)
                    checkForPrompt()
                } catch (tfaError : TfaFragment.TFAValidationError) {
                    // Repeat the form:
                    switchTo(
                        LoginActivity::class.java,
                        true
                    )
                }
            } catch (error : AuthenticationError) {
                // Clears only the password, keeping the email for a retry.
                passwordView.setText("")
                signInButton.setEnabled(true)
                signInButton.setText(getString(R.string.log_in))
                loginError.setText(R.string.error_invalid_password_or_email)
            } catch (other : Throwable) {
                // Some other error, not an auth error.
                passwordView.setText("")
                signInButton.setEnabled(true)
                signInButton.setText(getString(R.string.log_in))
                // Shows the raw exception message for failures other than authentication.
                loginError.setText(other.message)
            }
        }
    }

    private fun onLoginComplete() {
        // The extra defaults to false when absent, and the result is passed on to switchTo with
        // Splash.
        val processBequeath = (intent != null && intent.getBooleanExtra("do_bequeath", false))

        // We successfully logged in.
        switchTo(
            Splash::class.java,
            processBequeath
        )
    }

    private fun validEmail(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
