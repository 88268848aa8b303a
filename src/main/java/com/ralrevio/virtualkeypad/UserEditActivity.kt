/*
 * Runs a full-screen editor for one panel user code and its access credential. The companion
 * `create` and `edit` functions pack the code, credential and options into intent extras. `init`
 * reads those extras and wires the listeners, `initFields` copies the model into the inputs, and
 * `render` redraws the sections that depend on the model after each dialog or picker change. On
 * back, `save` runs `prepareSave` to copy the inputs into the model and validate them, then
 * returns the result through `setResult`. `userCode` is shared with whichever of `xrUserCode` or
 * `xtUserCode` matches its runtime type, so a write through either one changes the same object.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.controllers.UserAuthorityController
import com.ralrevio.virtualkeypad.dialogs.OptionDialog
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.models.XTUserCode
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime

/**
 * The result intent uses the same "new", "userCode", "originalUserCode" and "credential" keys that
 * `edit` writes, so the caller reads back what it sent.
 */
class UserEditActivity : ExtendedActivity() {

    /**
     * Built at the end of `init` from the locale's best pattern; `dateTimeFormat` labels the
     * expiration with hour and minute, while `dateFormat` labels the start and end dates only.
     */
    internal lateinit var dateTimeFormat: DateFormat
    internal lateinit var dateFormat: DateFormat

    /**
     * For XR or XT codes, `xrUserCode` or `xtUserCode` points to this same object, so
     * panel-specific edits show up here too.
     */
    internal lateinit var userCode: UserCode
    lateinit var credential: Credential
    var editing = false

    internal lateinit var sendToLockBlock: ViewGroup
    lateinit var inactiveUserBlock: MaterialButtonToggleGroup
    lateinit var activeButton: MaterialButton
    lateinit var inactiveButton: MaterialButton

    /**
     * Sent back unchanged in the result; if there is no "originalUserCode" extra, init falls back
     * to the "userCode" extra.
     */
    internal var originalUserCode: UserCode? = null
    /**
     * At most one of these two is non-null after init, and most panel-specific branches test which
     * one is set.
     */
    internal var xrUserCode: XRUserCode? = null
    internal var xtUserCode: XTUserCode? = null

    /**
     * Read from the "new" extra; it makes the number editable, enables the duplicate-number check
     * and hides the show-code and show-PIN buttons.
     */
    internal var create = false
    /**
     * When set, the profiles section is hidden, and `profiles` below replaces the code's own list
     * in the card plus PIN checks.
     */
    internal var profilesApplyToAll = false
    internal var authorityApplyToAll = false
    internal var areasApplyToAll = false
    /**
     * Profile numbers kept as strings; `profilesContainCardPlusPin` converts them with `toInt`.
     */
    internal var profiles = ArrayList<String>()
    internal var person: Person? = null
    internal lateinit var pinView: EditText
    internal lateinit var pinBlock: ViewGroup
    lateinit var showPinView: TextView

    /**
     * Each press of a show button flips its flag; `toggleViewVisibility` reveals plain text only
     * when the stored value is non-null.
     */
    var showingCode: Boolean = false
    var showingPin: Boolean = false

    internal lateinit var codeView: EditText
    internal lateinit var numberView: EditText
    internal lateinit var profileView: TextView
    internal lateinit var expirationView: TextView
    internal lateinit var areaView: TextView
    internal lateinit var nameView: EditText
    internal lateinit var typeView: TextView
    internal lateinit var credentialIcon: TextView
    internal lateinit var sendToLockSwitch: SwitchCompat
    lateinit var externalNumberSection: View
    internal lateinit var externalNumberView: EditText
    lateinit var showCodeView: TextView
    internal lateinit var codeLayout: View

    /**
     * Only created for XT codes, so each `?.` call on it does nothing for XR codes.
     */
    internal var authorityController: UserAuthorityController? = null

    lateinit var profilesSection: View
    lateinit var areasSection: View

    lateinit var startDateView: TextView
    lateinit var endDateView: TextView

    /**
     * Feeds the mobile credential info line in `render`.
     */
    var availableCreds: Int = 0
    var consumesCred: Int = 0

    /**
     * Layout whose view ids `init` looks up.
     */
    override var contentViewId: Int = R.layout.dialog_user

    /**
     * Reads the extras and wires the listeners, then calls `initFields` before the first `render`
     * so the inputs hold model values before visibility is worked out.
     */
    override fun init() {

        credentialIcon = findViewById(R.id.credential_icon)

        nameView = findViewById(R.id.name)
        typeView = findViewById(R.id.type)
        numberView = findViewById(R.id.number)
        codeView = findViewById(R.id.code)
        codeLayout = findViewById(R.id.code_layout)
        pinView = findViewById(R.id.pin)
        pinBlock = findViewById(R.id.pin_section)
        showPinView = findViewById(R.id.show_pin)

        externalNumberView = findViewById(R.id.external_number)

        profileView = findViewById(R.id.profile_list)

        expirationView = findViewById<TextView>(R.id.expiry).apply {
            setOnClickListener { showTimeDialog() }
        }

        areaView = findViewById(R.id.area_list)

        showCodeView = findViewById(R.id.show_code)

        inactiveUserBlock = findViewById(R.id.inactive_user_block)
        inactiveButton = findViewById(R.id.inactive_button)
        activeButton = findViewById(R.id.active_button)

        startDateView = findViewById(R.id.start_date)
        endDateView = findViewById(R.id.end_date)

        // Without a "userCode" extra, a fresh code is built: XTUserCode for the XT30 family, and
        // XRUserCode for any other family or when no system is current.
        userCode = (intent.extras?.getSerializable("userCode") as UserCode?) ?: if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30) XTUserCode() else XRUserCode()

        (intent.extras?.getSerializable("originalUserCode") as UserCode?).also { originalUserCode ->

            userCode.also {
                // Names are capped at 32 characters for XR codes; `initFields` applies the same
                // cap again.
                if (it is XRUserCode) {
                    xrUserCode = it
                    this@UserEditActivity.originalUserCode = (originalUserCode ?: intent.extras?.getSerializable("userCode")) as XRUserCode
                    nameView.filters = arrayOf(InputFilter.LengthFilter(32))
                }
                if (it is XTUserCode) {

                    xtUserCode = it
                    // Only XT codes get an authority controller, attached to its holder view.
                    authorityController = UserAuthorityController(this, findViewById(R.id.authority_controller_holder), false)
                    this@UserEditActivity.originalUserCode = (originalUserCode ?: intent.extras?.getSerializable("userCode")) as XTUserCode
                    nameView.filters = arrayOf(InputFilter.LengthFilter(UserCodesManager.XT_MAX_NAME_LENGTH))
                }
            }
        }

        // A missing credential becomes a default Credential; the `== true` reads below turn
        // missing extras into false.
        credential = intent.extras?.getSerializable("credential") as Credential? ?: Credential()
        create = intent.extras?.getBoolean("new") == true
        profilesApplyToAll = intent.extras?.getBoolean("profilesApplyToAll") == true
        authorityApplyToAll = intent.extras?.getBoolean("authority") == true
        areasApplyToAll = intent.extras?.getBoolean("areas") == true
        profiles = intent.extras?.getStringArrayList("profiles") ?: ArrayList()
        person = intent.extras?.getSerializable("person") as Person?
        availableCreds = intent.extras?.getInt("availableCreds") ?: 0

        // `edit` always puts true here; any other launch path defaults to false.
        editing = intent?.extras?.getBoolean("editing", false) == true

        // Set to 0 only for a credential with a saved id while editing; otherwise 1. render
        // shows availableCreds minus this, so 5 available with a new credential shows 4.
        consumesCred = if (credential.id > 0 && editing) 0 else 1

        // Initial state only; for XR codes `render` then shows or hides the PIN section depending
        // on card plus PIN profiles.
        pinBlock.visibility = if (xrUserCode?.userPin == null) View.GONE else View.VISIBLE

        // The show buttons appear only for existing codes on systems that `supportsShowCodes`
        // accepts.
        val codesAndPinsVisibility = if (!create && UserCodesManager.supportsShowCodes(ControlSystemsManager.currentSystem)) VISIBLE else GONE
        showCodeView.visibility = codesAndPinsVisibility
        showPinView.visibility = codesAndPinsVisibility

        externalNumberView.addTextChangedListener(object : TextWatcher {
            // Blank text is stored as null, so "  " clears the card number. `render` calls
            // `setText` on this view, which runs this watcher again.
            override fun afterTextChanged(s: Editable) {
                credential.cardNumber = s.toString()
                if (credential.cardNumber?.isBlank() == true) credential.cardNumber = null
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        showCodeView.setOnClickListener {
            showingCode = !showingCode
            toggleViewVisibility(showCodeView, codeView, showingCode, userCode.code)
        }

        showPinView.setOnClickListener {
            showingPin = !showingPin
            // XT codes pass null here, so their PIN stays masked and the label stays "show".
            toggleViewVisibility(showPinView, pinView, showingPin, xrUserCode?.userPin)
        }

        sendToLockBlock = findViewById<ViewGroup>(R.id.send_to_lock_block)

        // The active and inactive buttons write `userCode.active` right away; without the
        // inactiveUser capability the block is hidden and the loaded value is kept.
        if (ControlSystemsManager.currentSystem?.capabilities?.inactiveUser == true) {
            activeButton.setOnClickListener { userCode.active = true }
            inactiveButton.setOnClickListener { userCode.active = false }
        } else {
            inactiveUserBlock.visibility = GONE
        }

        findViewById<Switch>(R.id.temp_switch).setOnCheckedChangeListener { _, b ->
            xrUserCode?.isTempCode = b
            render()
        }
        findViewById<View>(R.id.start_row).setOnClickListener {
            // The start date defaults to today. DatePicker months are 0-based and Joda's
            // `monthOfYear` is 1-based, so March goes in as 2 and comes back stored as 3, at
            // midnight.
            val startDate = xrUserCode?.startDate ?: DateTime.now()

            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                xrUserCode?.startDate = DateTime(year, month + 1, dayOfMonth, 0, 0)

                render()
            }, startDate.year, startDate.monthOfYear - 1, startDate.dayOfMonth).show()
        }
        findViewById<View>(R.id.end_row).setOnClickListener {
            // The end date is read from the java Date expiration and converted to DateTime, with
            // the same month offset as the start date.
            val endDate = DateTime(xrUserCode?.expiration ?: Date())

            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                xrUserCode?.expiration = DateTime(year, month + 1, dayOfMonth, 0, 0).toDate()

                render()
            }, endDate.year, endDate.monthOfYear - 1, endDate.dayOfMonth).show()
        }
        // Clears both dates, which leaves both date labels empty for the temp-code presence checks
        // in `prepareSave`.
        findViewById<View>(R.id.remove_button).setOnClickListener {
            xrUserCode?.startDate = null
            xrUserCode?.expiration = null
            render()
        }; sendToLockSwitch = findViewById(R.id.send_to_lock_switch); externalNumberSection = findViewById(R.id.external_number_section); profilesSection = findViewById(R.id.profile_section); areasSection = findViewById(R.id.areas_section)
        profilesSection.setOnClickListener { showProfileDialog() }
        areasSection.setOnClickListener { showAreaDialog() }
        // The back arrow saves instead of discarding, the same as the system back key.
        findViewById<View>(R.id.back_button).setOnClickListener { save() }

        // Only a saved mobile credential has its type locked; unsaved credentials and saved
        // non-mobile ones can still change type.
        typeView.isEnabled = if (credential.id > 0) credential.type != Credential.Type.mobile else true
        typeView.setOnClickListener { setCredentialType() }

        if (create) {
            // The number can only be edited when creating a code; each change runs `setLock` again
            // so lock eligibility follows the typed number.
            numberView.isFocusableInTouchMode = true; numberView.isFocusable = true; numberView.isEnabled = true; numberView.setBackgroundResource(R.drawable.section_oval); numberView.setTextColor(Colors.get(R.color.high_contrast_text))
            numberView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    setLock()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })
        }

        // `getBestDateTimePattern` orders year, month, day (and hour, minute) the way the default
        // locale expects.
        dateTimeFormat = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy MM d hh mm").let { SimpleDateFormat(it) }
        dateFormat = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy MM d").let { SimpleDateFormat(it) }

        // Both steps run together inside `uiTryTo`, so fields are filled before the first redraw.
        uiTryTo({ initFields(); render() })
    }

    override fun onResume() {
        super.onResume()

        // Redraws when the screen comes back, for example after a dialog or picker.
        render()
    }

    override fun onBackPressed() {
        save()
    }

    /**
     * Edits the expiration date and time through java.util.Date setters. Date years count from
     * 1900 and months are 0-based like DatePicker's, so only the year is shifted: 2025 is stored
     * as 125.
     */
    private fun showTimeDialog() {
        with(Dialog(this)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(LayoutInflater.from(this@UserEditActivity).inflate(R.layout.dialog_date_time_picker, null))

            val dp: DatePicker = findViewById(R.id.date_picker)
            val tp: TimePicker = findViewById(R.id.time_picker)

            // Preloads the pickers only when an expiration exists; otherwise they open at their
            // default values.
            xrUserCode!!.expiration?.also { expiration ->
                dp.updateDate(expiration.year + 1900, expiration.month, expiration.date)
                tp.currentHour = expiration.hours
                tp.currentMinute = expiration.minutes
            }

            // Any dismissal writes the picker values back, so dismissing the dialog without
            // changes still stores an expiration.
            setOnDismissListener {
                xrUserCode!!.expiration = Date().apply {
                    year = dp.year - 1900
                    month = dp.month
                    date = dp.dayOfMonth
                    hours = tp.currentHour
                    minutes = tp.currentMinute
                }
                render()
            }

            show()
        }
    }

    private fun showProfileDialog() {
        // Profiles are stored as strings and the dialog works with ints, so they are converted
        // both ways; `toInt` throws on a non-numeric entry.
        DialogHelper.showProfilesDialog(this, R.string.user_settings, xrUserCode!!.profiles.map { it.toInt() }, { true }).done {
            xrUserCode!!.profiles = it.map { it.toString() }.toMutableList()
            render()
        }
    }

    private fun showAreaDialog() {
        // Offers the areas from 0 to 5 that the code already has; the result is joined as a comma
        // string, so [1, 3] becomes "1,3".
        DialogHelper.showAreaDialog(this, R.string.user_settings, (0..5).filter { xtUserCode!!.hasArea(it) }).done {
            xtUserCode?.areas = org.apache.commons.lang3.StringUtils.join(it, ",")

            render()
        }
    }

    suspend fun initFields() {
        // The name falls back to the linked person's name, then to an empty string.
        nameView.setText(if (userCode.name.isNotBlank()) userCode.name else person?.name ?: "")

        numberView.setText(userCode.number)
        codeView.setText(userCode.code)
        pinView.setText(xrUserCode?.userPin)

        sendToLockSwitch.isChecked = userCode.sendToLocks

        // Profiles only apply to XR codes and are hidden when one profile set applies to all
        // users.
        if (xrUserCode == null || profilesApplyToAll) {
            profilesSection.visibility = GONE
        }

        // Authorities are hidden when they apply to all users or when the keypad type is not
        // NORMAL; for XR codes the controller is null, so this does nothing.
        if (xtUserCode == null || authorityApplyToAll || ControlSystemsManager.checkKeypadType() != SystemOptionsManager.KEYPAD_TYPE.NORMAL) {
            authorityController?.hideAuthorities()
        }

        // The areas section is shown only for XT codes on multi-area systems whose arming system
        // is "AREA", and only when areas are not applied to all users.
        if (xtUserCode == null || areasApplyToAll || ControlSystemsManager.currentSystem?.panel?.armingSystem != "AREA" || (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true)) {
            areasSection.visibility = GONE
        }

        xtUserCode?.also { xtUserCode ->
            authorityController?.updateSwitches(xtUserCode)
        }

        // The maximum length drives both the input cap and the hint: a maximum of 6 shows six
        // dots.
        val maximum = UserCodesManager.codeLength().maximum

        nameView.filters = arrayOf(InputFilter.LengthFilter(if (xrUserCode != null) 32 else UserCodesManager.XT_MAX_NAME_LENGTH))
        // User numbers are capped at 4 digits for XR codes and 2 for XT codes.
        numberView.filters = arrayOf(InputFilter.LengthFilter(if (xrUserCode != null) 4 else 2))
        codeView.filters = arrayOf(InputFilter.LengthFilter(maximum))
        codeView.hint = org.apache.commons.lang3.StringUtils.repeat('●', maximum)

        pinView.hint = org.apache.commons.lang3.StringUtils.repeat('●', UserCodesManager.pinLength().maximum)

        // The code always starts masked, whatever `showingCode` holds.
        codeView.transformationMethod = PasswordTransformationMethod()

        (if (userCode.active == true) activeButton else inactiveButton).isChecked = true

        // Sets the first send-to-lock state from the loaded number.
        setLock()
    }

    /**
     * Redraws every model-dependent view; it is called after each dialog or picker change and on
     * resume, so it must be safe to run repeatedly.
     */
    fun render() {
        if (credential.type.doShow) {
            credentialIcon.setText(credential.type.icon)
            credentialIcon.visibility = VISIBLE
        } else {
            credentialIcon.visibility = GONE
        }
        typeView.text = getString(credential.type.text)

        codeLayout.visibility = if (credential.type == Credential.Type.mobile) GONE else VISIBLE

        externalNumberSection.visibility = if (credential.type == Credential.Type.badge) VISIBLE else GONE

        externalNumberView.setText(credential.cardNumber)

        if (credential.type == Credential.Type.mobile) {
            // `StrSubstitutor` fills the amount variable in the resource string with
            // availableCreds minus consumesCred.
            findViewById<TextView>(R.id.credential_info).text = StrSubstitutor(mapOf("amount" to ((availableCreds - consumesCred).toString()))).replace(getString(R.string.available_creds))
        } else {
            findViewById<TextView>(R.id.credential_info).text = ""
        }

        // The send-to-lock block is hidden when the capability or lock control is missing; nothing
        // in this file makes it visible again.
        if ((ControlSystemsManager.currentSystem?.capabilities?.send_codes_to_locks != true) || ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled != true) {
            sendToLockBlock.visibility = GONE
        }

        xrUserCode?.also { xrUserCode ->
            profileView.text = ProfileManager.profiles.map { it.number }.toSet().let { profileNumbers -> xrUserCode.profiles.mapNotNull { it?.toIntOrNull() }.filter { profileNumbers.contains(it) }.map { it.toString() }.joinToString(",") }

            // The PIN section follows the effective profile list: the apply-to-all list or the
            // code's own list.
            if ((if (profilesApplyToAll) profiles else ArrayList(xrUserCode.profiles ?: emptyList()))
                    .let { profilesContainCardPlusPin(it) }) {
                pinBlock.visibility = VISIBLE
            } else {
                pinBlock.visibility = GONE
            }

            xrUserCode.expiration?.also {
                expirationView.text = dateTimeFormat.format(it)
            }
            // For non-mobile credentials with a temp flag, the switch and both date sections
            // follow that flag. Mobile credentials hide the temp section and force the flag to
            // false. A null flag shows the older expiration section when `oldTemporary` is true.
            xrUserCode.isTempCode?.takeIf { credential.type != Credential.Type.mobile }?.also { tempCode ->
                findViewById<View>(R.id.temp_section).visibility = VISIBLE
                findViewById<Switch>(R.id.temp_switch).isChecked = tempCode == true
                findViewById<View>(R.id.expiration_start_section).visibility = if (tempCode == true) VISIBLE else GONE
                findViewById<View>(R.id.expiration_end_section).visibility = if (tempCode == true) VISIBLE else GONE
            } ?: when {
                credential.type == Credential.Type.mobile -> {
                    findViewById<View>(R.id.temp_section).visibility = GONE
                    xrUserCode.isTempCode = false
                }
                else -> {
                    findViewById<View>(R.id.expiration_section).visibility = if (userCode.oldTemporary()) VISIBLE else GONE
                }
            }

            // Null dates leave the labels empty.
            startDateView.text = xrUserCode.startDate?.toDate()?.let { dateFormat.format(it) } ?: ""

            endDateView.text = xrUserCode.expiration?.let { dateFormat.format(it) } ?: ""
        } ?: run {
            areaView.text = xtUserCode?.areas

            authorityController?.temporaryBlock?.visibility = VISIBLE
            // Mobile credentials cannot be temporary on XT codes, so the flag is cleared and its
            // block hidden.
            if (credential.type == Credential.Type.mobile) {
                xtUserCode?.temp = false
                authorityController?.temporaryBlock?.visibility = GONE
            }
        }
    }

    /**
     * Copies the inputs into the model and validates them. Duplicate numbers and a missing profile
     * return false at once; otherwise the Validator result is returned. The model is changed even
     * when validation fails.
     */
    private fun prepareSave(): Boolean {

        // Numbers are compared as ints, so "07" matches "7"; `toInt` throws on a non-numeric
        // stored number.
        if (create && numberView.text?.isNotBlank() == true && UserCodesManager.userCodes.any { it.number?.toInt() == numberView.text?.toString()?.toInt() }) {
            this@UserEditActivity.numberView.error = getString(R.string.user_exists)
            return false
        }

        userCode.name = nameView.text.toString()

        userCode.number = numberView.text.toString()

        // An empty code field keeps the stored code, so editing other fields does not wipe it.
        if (codeView.text.isNotEmpty()) {
            userCode.code = codeView.text.toString()
        }

        // While `disableLock` has the switch disabled, its forced unchecked state is not copied
        // and the loaded value is kept.
        userCode.sendToLocks = if (sendToLockSwitch.isEnabled) sendToLockSwitch.isChecked else userCode.sendToLocks

        xtUserCode?.also { xtUserCode ->
            xtUserCode.userLevel = if (authorityController?.masterSwitch?.isChecked == true) 9 else 6
            xtUserCode.armOnly = authorityController?.armOnlySwitch?.isChecked == true
            xtUserCode.temp = authorityController?.temporarySwitch?.isChecked == true
        }

        val validator = Validator()

        xrUserCode?.also { xrUserCode ->
            if (pinView.text.isNotEmpty()) {
                // A PIN is only replaced when one is typed.
                xrUserCode.userPin = if (pinView.text.isNotEmpty()) pinView.text.toString() else xrUserCode.userPin
            }

            val newProfiles = if (profilesApplyToAll) profiles else ArrayList(xrUserCode.profiles ?: emptyList())

            // In this branch `init` set `originalUserCode` as an XRUserCode, so the cast matches.
            val oldProfiles = ArrayList((originalUserCode as XRUserCode).profiles)

            // A PIN is checked only for new codes whose profiles need card plus PIN, and not when
            // the original also needed it and the PIN field is empty.
            if (profilesContainCardPlusPin(newProfiles) && create && !(profilesContainCardPlusPin(oldProfiles) && pinView.text.isEmpty())) {
                // Card plus PIN profiles need a PIN of valid length
                val minimum = UserCodesManager.pinLength().minimum

                validator.validate(pinView, Validator.present, Validator.minLength(minimum), Validator.minValue(1))
            }

            // An XR code with no profiles is rejected with an alert, unless profiles apply to all
            // users.
            if (xrUserCode.profiles?.isEmpty() == true && !profilesApplyToAll) {
                DialogHelper.alert(this, R.string.error_no_profile)
                return false
            }

            // Temp codes need both a start date and an end date.
            if (xrUserCode.isTempCode == true) {
                validator.validate(startDateView, Validator.present)
                validator.validate(endDateView, Validator.present)
            }
        }

        validator.validate(nameView, Validator.present)
            .validate(numberView, Validator.present)

        // Mobile credentials skip the code check; new codes always check it, and existing codes
        // check it only when a new code is typed.
        if (credential.type != Credential.Type.mobile) {

            if (create || codeView.text.isNotEmpty()) {
                val minimum = UserCodesManager.codeLength().minimum

                validator.validate(codeView, Validator.present, Validator.minLength(minimum))
            }
        }

        return validator.valid()
    }

    private fun save() {

        // Any failure shows one generic toast; the field-level messages come from the Validator.
        if (!prepareSave()) {
            Toast.makeText(this, getString(R.string.errors_found), Toast.LENGTH_LONG).show()
            return
        }

        // XT takes precedence. For XR codes with a mobile credential the temp flag is nulled
        // before return; the `!!` expects one of the two codes to exist.
        val code: UserCode = xtUserCode ?: run {
            if (credential.type == Credential.Type.mobile) {
                xrUserCode?.isTempCode = null
            }
            xrUserCode!!
        }

        // The original code and the edited credential go back with the code so the caller can
        // compare and store both.
        setResult(RESULT_OK, Intent().apply {
            putExtra("new", create)
            putExtra("userCode", code)
            putExtra("originalUserCode", originalUserCode)
            putExtra("credential", credential)
        }); finish()
    }

    private fun setCredentialType() {
        // Lists only the types the current system supports; each option stores a closure, and
        // picking one runs it and then redraws.
        OptionDialog<() -> Unit>(this).apply {
            for (type in Credential.Type.values().filter { it.supported(ControlSystemsManager.currentSystem) }) {
                add(getString(type.text)) { credential.type = type }
            }
        }.show().done {
            it()

            render()
        }
    }

    private fun setLock() {
        // An empty number counts as lock 0. Sending is enabled only when the number lies in the
        // inclusive locks_min..locks_max range and the system sends codes to locks: with 1..20,
        // number 25 is disabled.
        val lockId = (if (numberView.text.isNotEmpty()) numberView.text.toString().toInt() else 0)

        with(ControlSystemsManager.currentSystem!!.capabilities!!) {

            if (lockId !in locks_min..locks_max || !this.send_codes_to_locks) {
                disableLock(lockId)
            } else {

                enableLock()
            }
        }
    }

    /**
     * Disables and unchecks the switch. A tap on the block shows the explanation alert only when
     * the number is out of range on a system that does send codes to locks.
     */
    private fun disableLock(lockId: Int) {
        sendToLockSwitch.isEnabled = false

        sendToLockSwitch.isChecked = false

        with(ControlSystemsManager.currentSystem!!.capabilities!!) {
            if (lockId !in locks_min..locks_max && this.send_codes_to_locks) {

                sendToLockBlock.setOnClickListener { DialogHelper.alert(this@UserEditActivity, R.string.cant_send_code_to_lock) }
            }
        }
    }

    /**
     * The empty listener replaces any alert listener set by `disableLock`.
     */
    private fun enableLock() {
        sendToLockSwitch.isEnabled = true

        sendToLockBlock.setOnClickListener { }
    }

    /**
     * Showing sets the stored value as plain text with the cursor at the end, which replaces any
     * typed text. Hiding masks the field again and keeps the current selection. The label reads
     * "hide" only when there is a value to show.
     */
    fun toggleViewVisibility(
        showBtn: TextView,
        v: EditText,
        show: Boolean,
        num: String?
    ) {

        showBtn.text = baseContext.getString(if (show && num != null) R.string.hide else R.string.show)

        val (selectionStart, selectionEnd) = v.selectionStart to v.selectionEnd

        (if (show && num != null) {

            v.transformationMethod = HideReturnsTransformationMethod.getInstance()
            v.setText(num)

            v.text.length.let { length -> length to length }
        } else {
            v.transformationMethod = PasswordTransformationMethod()
            selectionStart to selectionEnd
        }).apply { v.setSelection(first, second) }
    }

    private fun profilesContainCardPlusPin(profiles: ArrayList<String>): Boolean {
        // True when any known profile in the list has cardPPin set to true in its option map;
        // unknown numbers are ignored, and a non-numeric entry throws in `toInt`.
        return ProfileManager.profiles.filter { profiles.map { it.toInt() }.contains(it.number) }.any { it.optionMap["cardPPin"] == true }
    }

    companion object {

        /**
         * Builds a fresh code for the current system and pairs it with a default Credential. The
         * number comes from the argument or from `nextCode` with an empty list. XT codes on
         * single-area systems, or on systems whose arming system is not "AREA", take their areas
         * from the armed status levels, or "" when there are none.
         */
        suspend fun createCode(nextCodeNumber: String? = null, person: Person? = null): Pair<UserCode, Credential> {
            return UserCodesManager.new(ControlSystemsManager.currentSystem!!)
                .also { code ->

                    code.number = nextCodeNumber ?: UserCodesManager.nextCode(emptyList())
                    code.name = person?.name ?: ""

                    with(code) {
                        if (this is XTUserCode) {
                            if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true || "AREA" != ControlSystemsManager.currentSystem?.panel?.armingSystem) {

                                this.areas = ArmedStatusManager.armedStatus?.levels ?: ""
                            }
                        }
                    }
                }.to(Credential())
        }

        suspend fun create(activity: ApplicationActivity, nextCodeNumber: String?, profilesApplyToAll: Boolean, authorityApplyToAll: Boolean?, areasApplyToAll: Boolean, person: Person?, profiles: ArrayList<String>, availableCreds: Int = 0) {
            // An empty string means no number is free, so the user limit alert is shown; null
            // still goes on, and `createCode` picks the number.
            if ("" == nextCodeNumber) {
                DialogHelper.alert(activity, R.string.users_limit_reached)
                return
            }
            val dialog = ProgressDialog(activity)
            dialog.show()
            // `dialog.cancel` is handed to `uiTryTo` as its second callback.
            activity.uiTryTo({
                val (code, credential) = createCode(nextCodeNumber, person)
                edit(activity, code, profilesApplyToAll, authorityApplyToAll, areasApplyToAll, credential, profiles, true, null, person, availableCreds)
            }, { dialog.cancel() })
        }

        /**
         * Packs the arguments under the extra keys that `init` reads; a null authority flag
         * becomes false, and "editing" is always true.
         */
        fun edit(
            activity: Activity,
            user: UserCode,
            profilesApplyToAll: Boolean,
            authorityApplyToAll: Boolean?,
            areasApplyToAll: Boolean,
            credential: Credential? = user.credential ?: Credential(),
            profiles: ArrayList<String>,
            isNew: Boolean = false,
            originalCode: UserCode?,
            person: Person? = null,
            availableCreds: Int = 0
        ) {
            val dialog = ProgressDialog(activity)
            dialog.show()
            try {

                Intent(activity, UserEditActivity::class.java).apply {

                    putExtra("userCode", user)
                    putExtra("originalUserCode", originalCode)
                    putExtra("credential", credential)
                    putExtra("new", isNew)
                    putExtra("profilesApplyToAll", profilesApplyToAll)
                    putExtra("profiles", profiles)
                    putExtra("authority", authorityApplyToAll == true)
                    putExtra("areas", areasApplyToAll)
                    putExtra("person", person)
                    putExtra("availableCreds", availableCreds)
                    putExtra("editing", true)
                }.also { intent -> activity.startActivityForResult(intent, ApplicationActivity.REQUEST_USER_CODE_EDIT) }
            } finally {

                // Runs right after `startActivityForResult` returns or throws, so the progress
                // dialog only covers the launch.
                dialog.cancel()
            }
        }
    }

    override fun finish() {
        // Hides the soft keyboard through the name field's window token before closing, on both
        // the save path and the back path.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nameView.windowToken, 0)
        super.finish()
    }
}
