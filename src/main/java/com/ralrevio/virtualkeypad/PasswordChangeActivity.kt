/*
 * Runs the screen where a user changes their password by entering the current password, a new one
 * and a confirmation, then sends the change through LoginManager behind a progress dialog. The
 * save button and the confirmation field's editor action both run save through uiTryTo. Callers
 * launch the screen with the companion's start overloads, which call load to fetch the current
 * user behind a spinner and then start the activity for a result with REQUEST_CHANGE_PASSWORD. The
 * optional extras "password" and "backText" prefill the current password and relabel the back
 * button. The result is RESULT_OK after a successful change and RESULT_CANCELED when the user goes
 * back.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.views.PasswordView
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

class PasswordChangeActivity : ApplicationActivity() {
    override var contentViewId = R.layout.dialog_change_password

    private lateinit var currentPassword: PasswordView
    private lateinit var newPassword: PasswordView
    private lateinit var confirmPassword: PasswordView

    override fun init() {
        currentPassword = findViewById(R.id.current_password)
        newPassword = findViewById(R.id.new_password)
        confirmPassword = findViewById(R.id.confirm_password)

        // Returning true marks the editor action as handled, so the keyboard's action key submits
        // the form just as the save button does.
        confirmPassword.setOnEditorActionListener { _, _, _ ->
            uiTryTo { save() }
            true
        }

        findViewById<View>(R.id.back_button)?.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<View>(R.id.save_button)?.setOnClickListener {
            uiTryTo { save() }
        }

        // This holds the password passed to start, so a caller that already knows it spares the
        // user from typing it again.
        if (intent.hasExtra("password")) {
            currentPassword.setText(intent.getStringExtra("password"))
        }

        if (intent.hasExtra("backText")) {
            findViewById<TextView>(R.id.back_text).setText(intent.getStringExtra("backText"))
        }
    }

    /**
     * The chain applies one rule to each field, and the request runs only when valid() reports
     * that every rule passed; otherwise this method does nothing more.
     */
    suspend fun save() {
        Validator()
            .validate(currentPassword, Validator.present)
            .validate(newPassword, Validator.present)
            .validate(confirmPassword, Validator.matches(newPassword))
            .let {
                if (it.valid()) {
                    val dialog = ProgressDialog(this)
                    dialog.setTitle(R.string.saving)
                    dialog.show()

                    val password = currentPassword.text.toString()
                    // This local shadows the newPassword field, so below this line the name means
                    // the string and not the view.
                    val newPassword = newPassword.text.toString()

                    try {
                        LoginManager.changePassword(password, newPassword)
                        setResult(Activity.RESULT_OK)

                        dialog.dismiss()
                        finish()
                    } catch (e: APIError) {
                        // A 401 response means the current password was rejected, so the user sees
                        // a fixed message rather than the server's text.
                        if (e.response?.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            DialogHelper.alert(this, R.string.error_invalid_password_or_email)
                        } else {
                            val obj = e.response?.`object` ?: JSONObject()
                            var message = StringBuilder()
                            // The server's messages under the "password" key are joined one per
                            // line, for example ["too short","too common"] gives two lines; when
                            // that key is absent, only the exception message is shown, or a blank
                            // line if it is null.
                            val jsonArray = obj.optJSONArray("password") ?: JSONArray().put(e.message ?: "")
                            val len = jsonArray.length()

                            // When len is 0 this range is empty and the loop does not run.
                            for (i in 0..(len - 1)) {
                                message.append(jsonArray.getString(i)).appendln()
                            }

                            DialogHelper.alert(this, message.toString())
                        }

                        dialog.cancel()
                    } finally {
                        // This runs on every path, including exceptions other than APIError that
                        // escape to uiTryTo, so the progress dialog is always closed.
                        dialog.dismiss()
                    }
                }
            }
    }

    companion object {
        // Loads the current user behind a spinner, dismissing it when done
        suspend fun load(c: Context, h: ErrorHandler) {
            val spinner = SpinnerManager.spinDialog(c)

            h.uiTryTo({
                awaitAll(
                    { UserManager.get() }
                )
            }, {
                spinner.dismiss()
            })
        }

        suspend fun start(c: Activity, h: ErrorHandler, password: String? = null, backText: Int? = null) {
            load(c, h)

            val intent = Intent(c, PasswordChangeActivity::class.java)

            if (password != null)
                intent.putExtra("password", password)

            if (backText != null)
                // The resource id is resolved to text here, so the activity receives a string
                // rather than an id.
                intent.putExtra("backText", c.getString(backText))

            c.startActivityForResult(intent, REQUEST_CHANGE_PASSWORD)
        }

        suspend fun start(c: Tab, h: ErrorHandler, password: String? = null, backText: Int? = null) {
            // The !! makes this throw if the tab has no context, before any spinner or intent is
            // created.
            load(c.context!!, h)

            val intent = Intent(c.context, PasswordChangeActivity::class.java)

            if (password != null)
                intent.putExtra("password", password)

            if (backText != null)
                intent.putExtra("backText", c.getString(backText))

            c.startActivityForResult(intent, REQUEST_CHANGE_PASSWORD)
        }
    }
}
