/*
 * Builds a four-field code entry screen that, on submit, writes the entered digits into user
 * number 99 and names that user, either from the first order's billing address or from a name
 * typed into a dialog. On open it refreshes the user codes behind a spinner over the root view.
 * Each field moves focus onward once it holds text, and the last one hides the keyboard.
 * processUserStep and resetUserStep switch the submit button between a disabled busy state and its
 * ready state around each step of the save.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.VKAPI
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.OrderManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.UserCode
import org.apache.commons.lang3.text.StrSubstitutor
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class UsercodeSetFragment : TutorialFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(
                R.layout.usercode_set_layout,
                container,
                false
        )

        val usercode1 = view.findViewById<EditText>(R.id.user_code_1)
        val usercode2 = view.findViewById<EditText>(R.id.user_code_2)
        val usercode3 = view.findViewById<EditText>(R.id.user_code_3)
        val usercode4 = view.findViewById<EditText>(R.id.user_code_4)
        val submitButton = view.findViewById<Button>(R.id.edit_user_button)
        val root = view.findViewById<View>(R.id.root)

        // The spinner starts before the refresh, and both the success lambda and the failure
        // lambda unspin it, so the root stops spinning on either outcome.
        SpinnerManager.spin(root)
        uiTryTo({
            UserCodesManager.refresh()
            root.unspin()
        }, { e: Throwable ->
            root.unspin()
            when (e) {
                is APIError -> {
                    // The error code in the API response decides the reaction: INVALID_CODE shows
                    // the dealer-contact dialog, and any other code puts the submit button back to
                    // its ready state.
                    when (VKAPI.getErrorCode(e.response!!)) {
                        VKAPI.ErrorCode.INVALID_CODE -> {
                            showConfigurationError()
                        }
                        else -> resetUserStep(submitButton)
                    }
                    // The lambda returns true for every APIError after reacting to it, and false
                    // for any other throwable.
                    true
                }
                else -> {
                    false
                }
            }
        }, {
        })

        // Focus moves only when the field is non-empty after a change, so deleting the last
        // character leaves focus where it is, while any edit that leaves text jumps to the next
        // field.
        usercode1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    usercode2.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        usercode2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    usercode3.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        usercode3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    usercode4.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // The last field hides the soft keyboard instead of moving focus, using its own window
        // token.
        usercode4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    val imm = context?.getSystemService(
                            Activity.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    imm.hideSoftInputFromWindow(usercode4.windowToken, 0)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        submitButton.setOnClickListener {
            uiTryTo({
                // Get key entered by user
                val key = StringBuilder()
                // The fields are joined in order, so entries 1, 2, 3 and 4 give "1234"; the key is
                // built before validation and is simply dropped if validation fails.
                key.append(usercode1.text)
                key.append(usercode2.text)
                key.append(usercode3.text)
                key.append(usercode4.text)

                // Validate the form
                val validator = Validator()
                validator
                        .validate(usercode1, Validator.present)
                        .validate(usercode2, Validator.present)
                        .validate(usercode3, Validator.present)
                        .validate(usercode4, Validator.present)

                // Returning here happens before processUserStep, so a form with an empty field
                // leaves the button enabled and unchanged.
                if (!validator.valid()) {
                    return@uiTryTo
                }

                // Wait while the user code is configured
                processUserStep(submitButton)

                // Get default user
                val defaultUser = UserCodesManager.findByNumber(99)
                // When no user numbered 99 exists, the error dialog is shown and the button is
                // reset only after that dialog closes.
                if (defaultUser == null) {
                    showConfigurationError().always { _, _, _ ->
                        resetUserStep(submitButton)
                    }
                    return@uiTryTo
                }

                // The code is set on the local object here and goes out with the name when
                // updateUser passes the user to UserCodesManager.update.
                defaultUser.code = key.toString()

                if (OrderManager.orders.size > 0) {
                    // If there is an order, name the user after its billing address

                    val address = OrderManager.orders[0].billingAddress
                    val fullNameRaw = getString(R.string.full_name)
                    val nameParams = HashMap<String, String>()
                    nameParams["personal_name"] = address.firstName
                    nameParams["family_name"] = address.lastName
                    // StrSubstitutor fills the ${personal_name} and ${family_name} placeholders in
                    // the full_name string with the billing first and last names.
                    var fullName = StrSubstitutor(nameParams)
                            .replace(fullNameRaw)

                    // Over-long names are cut to the limit, so a name one character longer than
                    // XT_MAX_NAME_LENGTH loses its final character.
                    if (fullName.length > UserCodesManager.XT_MAX_NAME_LENGTH) {
                        fullName = fullName.substring(0, UserCodesManager.XT_MAX_NAME_LENGTH)
                    }

                    updateUser(defaultUser, fullName, submitButton)
                } else {
                    // Otherwise ask the user for a name

                    resetUserStep(submitButton)
                    // The dialog's length filter caps typed names at the same limit that the order
                    // branch enforces by truncation.
                    val maxInputLength = InputFilter.LengthFilter(UserCodesManager.XT_MAX_NAME_LENGTH)
                    val nameDialog = DialogHelper.textDialog(
                            this@UsercodeSetFragment.context,
                            "",
                            getString(R.string.enter_user_name),
                            false,
                            arrayListOf<InputFilter>(maxInputLength),
                            getString(R.string.enter),
                            getString(R.string.cancel)
                    )

                    // Okay puts the button back into its busy state before saving; any other
                    // dialog result resets it again.
                    if (nameDialog is TextDialogResult.Okay) {
                        processUserStep(submitButton)
                        val name = nameDialog.string.toString()

                        updateUser(defaultUser, name, submitButton)
                    } else {
                        resetUserStep(submitButton)
                    }
                }
            })
        }

        return view
    }

    /**
     * The button is disabled, relabelled, greyed and given a spinner; resetUserStep undoes each of
     * these four changes.
     */
    protected fun processUserStep(submitButton: TextView) {
        submitButton.isEnabled = false
        submitButton.setText(R.string.configuring_user)
        submitButton.setBackgroundColor(Color.DKGRAY)
        SpinnerManager.spin(submitButton)
    }

    protected fun resetUserStep(submitButton: TextView) {
        submitButton.isEnabled = true
        submitButton.setText(R.string.set_user_code)
        // The colour is an ARGB literal whose value exceeds Int range, so it is written as a Long
        // and converted with toInt.
        submitButton.setBackgroundColor(0xFF353F62.toInt())
        SpinnerManager.unspin(submitButton)
    }

    /**
     * Fills the phone1 and phone2 placeholders of the error text from the dealer info, shows it,
     * and rejects the returned promise once the alert finishes; both callers react through always,
     * so they run whether the promise resolves or rejects.
     */
    protected fun showConfigurationError(): Promise<Boolean, Int, Int> {
        val deferred = DeferredObject<Boolean, Int, Int>()

        val messageRaw = getString(R.string.default_configuration_error)
        val phone1 = DealerInfoManager.getInfo().phone1
        val phone2 = DealerInfoManager.getInfo().phone2

        val messageParams = HashMap<String, String>()
        messageParams["phone1"] = phone1
        messageParams["phone2"] = phone2

        val message = StrSubstitutor(messageParams)
                .replace(messageRaw)

        DialogHelper.alert(this@UsercodeSetFragment.context, message)
                .always { _, _, _ ->
                    deferred.reject(null)
                }

        return deferred.promise()
    }

    /**
     * Sets the name, saves the user, then makes its code the current usercode. An INVALID_CODE
     * error shows the configuration dialog and resets the button after it closes; other API errors
     * show an alert with the error and reset at once. Exceptions that are not APIError are not
     * caught here, and success does not reset the button.
     */
    protected suspend fun updateUser(defaultUser: UserCode, name: String, submitButton: TextView) {
        defaultUser.name = name

        try {
            UserCodesManager.update(defaultUser)
            // The current usercode changes only after update returns, because a throwing update
            // skips this line.
            ControlSystemsManager.setCurrentUsercode(defaultUser.code)
            deferred.resolve(null)
        } catch (e: APIError) {
            when (VKAPI.getErrorCode(e.response!!)) {
                VKAPI.ErrorCode.INVALID_CODE -> {
                    showConfigurationError().always { _, _, _ ->
                        resetUserStep(submitButton)
                    }
                }
                else -> {
                    DialogHelper.alert(
                            this@UsercodeSetFragment.context,
                            e
                    )
                    resetUserStep(submitButton)
                }
            }
        }
    }
}
