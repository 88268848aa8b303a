/*
 * Shows a form for adding or editing one central-station emergency contact and hands the result
 * back to the calling activity. Callers start it through edit or create, which pass the contact,
 * the full contact list and a create flag as intent extras; init reads them back, binds the views
 * and wires the back, save, delete and picker handlers. Relationship, phone type and authority
 * picks are written straight into the contact object, and updateUI refreshes their labels. The
 * text fields are copied into the contact only when save passes isValid. Save and delete return
 * the contact through setResult, and every exit path runs the overridden finish, which hides the
 * keyboard.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.CentralStationIntegrationManager
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationEmergencyContact
import com.google.android.material.button.MaterialButton
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.lang3.text.StrSubstitutor

class EmergencyContactEditActivity : ApplicationActivity() {

    override var contentViewId = R.layout.dialog_emergency_contact_edit

    private lateinit var headerView: TextView
    private lateinit var firstNameView: TextView
    private lateinit var lastNameView: TextView
    private lateinit var relationshipLayout: RelativeLayout
    private lateinit var relationshipLabelView: TextView
    private lateinit var phoneNumberView: TextView
    private lateinit var phoneTypeLayout: RelativeLayout
    private lateinit var phoneTypeLabelView: TextView
    private lateinit var emailView: TextView
    private lateinit var passcodeView: TextView
    private lateinit var deleteButton: MaterialButton
    private lateinit var authorityLayout: RelativeLayout
    private lateinit var authoritySettingView: TextView

    /**
     * Picker handlers and save modify this object in place, and it is the object returned in the
     * result on save.
     */
    internal lateinit var contact: CentralStationIntegrationEmergencyContact
    /**
     * Used only by the duplicate-name check in isValid.
     */
    private lateinit var contacts: Array<CentralStationIntegrationEmergencyContact>
    /**
     * Chooses the header text and whether the fields are prefilled, is returned as the "new" extra
     * on save, and decides whether a deleted contact carries an id.
     */
    internal var create: Boolean = true

    companion object {
        /**
         * Opens the form for an existing contact, using the same request code as create, so the
         * caller must tell the two apart by the "new" result extra; uiTryTo is given an empty
         * fallback.
         */
        fun edit(
            activity: ApplicationActivity,
            contact: CentralStationIntegrationEmergencyContact,
            contacts: Array<CentralStationIntegrationEmergencyContact>) {
            activity.uiTryTo({
                val intent = Intent(activity, EmergencyContactEditActivity::class.java)
                intent.putExtra("create", false)
                // The Serializable cast selects the putExtra overload that stores the object, and
                // the same is done for the array.
                intent.putExtra("contact", contact as Serializable)
                intent.putExtra("contacts", contacts as Serializable)
                activity.startActivityForResult(intent, REQUEST_EMERGENCY_CONTACT_EDIT)
            }, {})
        }

        /**
         * Differs from edit only in the create flag, so the passed contact's text values are not
         * copied into the fields, although later picks are still written onto it.
         */
        fun create(
            activity: ApplicationActivity,
            contact: CentralStationIntegrationEmergencyContact,
            contacts: Array<CentralStationIntegrationEmergencyContact>) {
            activity.uiTryTo({
                val intent = Intent(activity, EmergencyContactEditActivity::class.java)
                intent.putExtra("create", true)
                intent.putExtra("contact", contact as Serializable)
                intent.putExtra("contacts", contacts as Serializable)
                activity.startActivityForResult(intent, REQUEST_EMERGENCY_CONTACT_EDIT)
            }, {})
        }
    }

    /**
     * Views are bound before the extras are read because updateUI, which runs during prefill,
     * writes to the label views.
     */
    override fun init() {
        // Load views
        headerView = findViewById(R.id.view_header)
        firstNameView = findViewById(R.id.first_name)
        lastNameView = findViewById(R.id.last_name)

        relationshipLayout = findViewById(R.id.relation_layout)
        relationshipLabelView = findViewById(R.id.relation_value)
        phoneNumberView = findViewById(R.id.phone_number)
        phoneTypeLayout = findViewById(R.id.phone_type_layout)
        phoneTypeLabelView = findViewById(R.id.phone_type_value)
        emailView = findViewById(R.id.email)
        passcodeView = findViewById(R.id.verbal_passcode)
        deleteButton = findViewById(R.id.delete_button)
        authorityLayout = findViewById(R.id.authority_level_layout)
        authoritySettingView = findViewById(R.id.authority_level_value)

        findViewById<View>(R.id.back_button).setOnClickListener { this.finish() }
        findViewById<View>(R.id.save_button).setOnClickListener { save() }

        // Load contact
        contact = intent.extras?.getSerializable("contact") as CentralStationIntegrationEmergencyContact

        // A missing extra gives false, so the screen falls back to edit mode.
        create = intent.extras?.getBoolean("create") ?: false
        try {
            // A ClassCastException here is swallowed and contacts is left unassigned.
            contacts = intent.extras?.getSerializable("contacts") as Array<CentralStationIntegrationEmergencyContact>
        } catch (ignored: ClassCastException) {}

        // For example, editing a contact whose fullName is blank shows the generic edit title,
        // while any create shows the add-new title.
        val headerText = if (create) {
            getString(R.string.add_new_contact)
        } else if (contact.fullName.isNotBlank()) {
            contact.fullName
        } else {
            getString(R.string.edit)
        }

        // Set header
        headerView.text = headerText

        // In create mode updateUI is not called here, so the picker labels keep their layout text
        // until the first selection.
        if (!create) {
            firstNameView.text = contact.firstName
            lastNameView.text = contact.lastName
            phoneNumberView.text = contact.phoneNumber
            emailView.text = contact.email
            passcodeView.text = contact.verbalPasscode
            updateUI()
        }

        // A row is hidden when its option list is null or empty, and isValid uses this visibility
        // to decide whether a selection is required.
        relationshipLayout.visibility = if (CentralStationIntegrationManager.selectionOptions?.relationships?.isNotEmpty() == true) View.VISIBLE else View.GONE
        phoneTypeLayout.visibility = if (CentralStationIntegrationManager.selectionOptions?.phoneTypes?.isNotEmpty() == true) View.VISIBLE else View.GONE
        authorityLayout.visibility = if (CentralStationIntegrationManager.selectionOptions?.authorities?.isNotEmpty() == true) View.VISIBLE else View.GONE

        relationshipLayout.setOnClickListener {
            uiTryTo {
                val choices = CentralStationIntegrationManager.selectionOptions?.relationships ?: emptyArray()
                val choiceIndex = DialogHelper.selectDialog(
                        this,
                        getString(R.string.select_relationship_type),
                        choices)

                // A null index leaves the contact unchanged.
                if (choiceIndex != null) {
                    contact.relationship = choices[choiceIndex]
                    updateUI()
                }
            }
        }

        phoneTypeLayout.setOnClickListener {
            uiTryTo {
                val choices = CentralStationIntegrationManager.selectionOptions?.phoneTypes ?: emptyArray()
                val choiceIndex = DialogHelper.selectDialog(
                        this,
                        getString(R.string.select_phone_type),
                        choices)

                if (choiceIndex != null) {
                    contact.phoneType = choices[choiceIndex]
                    updateUI()
                }
            }
        }

        authorityLayout.setOnClickListener {
            uiTryTo {
                val choices = CentralStationIntegrationManager.selectionOptions?.authorities ?: emptyArray()
                // Authorities are objects, so their names are listed; the returned index maps back
                // into the same array, which keeps name and object aligned.
                val choiceIndex = DialogHelper.selectDialog(
                        this,
                        getString(R.string.select_auth_type),
                        choices.map { v -> v.name }.toTypedArray())

                if (choiceIndex != null) {
                    contact.authority = choices[choiceIndex]
                    updateUI()
                }
            }
        }

        deleteButton.setOnClickListener {
            // The confirmation runs in a coroutine on the main thread; when localScope is null,
            // tapping delete does nothing.
            this.localScope?.launch(Dispatchers.Main) {
                // StrSubstitutor replaces the ${name} placeholder in the confirm_delete text with
                // the this_contact string.
                val prompt = StrSubstitutor(hashMapOf("name" to getString(R.string.this_contact))).replace(getString(R.string.confirm_delete))

                if (DialogHelper.confirm(
                        this@EmergencyContactEditActivity,
                        prompt,
                        getString(R.string.delete),
                        getString(R.string.delete))) {
                    val intent = Intent()
                    intent.putExtra("new", false)
                    intent.putExtra("delete", true)
                    // Only an identifier is returned: when editing, gqlID is copied from
                    // contact.id, and when creating, the caller receives an empty contact flagged
                    // for deletion.
                    val deletedContact = CentralStationIntegrationEmergencyContact()
                    if (!create) {
                        deletedContact.gqlID = contact.id
                    }
                    intent.putExtra("contact", deletedContact as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Each label falls back to the select prompt when its value is null or the string "null"; for
     * example, a relationship of "null" shows the prompt, while "Spouse" shows as is.
     */
    internal fun updateUI() {
        // A literal "null" value is shown as unset
        relationshipLabelView.text = if (contact.relationship != null && contact.relationship != "null") contact.relationship else getString(R.string.select)
        phoneTypeLabelView.text = if (contact.phoneType != null && contact.phoneType != "null") contact.phoneType else getString(R.string.select)
        authoritySettingView.text = if (contact.authority?.name != null && contact.authority?.name != "null") contact.authority?.name else getString(R.string.select)
    }

    /**
     * Every check runs without short-circuiting, so several alerts can appear from one save; the
     * result is true only when all checks pass.
     */
    private fun isValid(): Boolean {
        val validator = Validator()
        validator.validate(firstNameView, Validator.present)
        validator.validate(lastNameView, Validator.present)
        validator.validate(passcodeView, Validator.present)
        validator.validate(emailView, Validator.present, Validator.isCrudeEmail)
        // The phone number must be 10 to 15 characters long.
        validator.validate(phoneNumberView, Validator.minLength(10), Validator.maxLength(15))

        // A hidden picker row always counts as valid.
        val relationshipValid = if (relationshipLayout.visibility == View.VISIBLE) {
            val check = !contact.relationship.isNullOrBlank()
            if (!check) {
                DialogHelper.alert(this, getString(R.string.choose_relationship))
            }
            check
        } else true

        val phoneTypeValid = if (phoneTypeLayout.visibility == View.VISIBLE) {
            val check = !contact.phoneType.isNullOrBlank()
            if (!check) {
                DialogHelper.alert(this, getString(R.string.choose_phone_type))
            }
            check
        } else true

        val authorityValid = if (authorityLayout.visibility == View.VISIBLE) {
            // The authority counts as chosen only when its id is non-blank; a name alone is not
            // enough.
            val check = !contact.authority?.id.isNullOrBlank()
            if (!check) {
                DialogHelper.alert(this, getString(R.string.choose_authority))
            }
            check
        } else true

        val valid = validator.valid()
        var validName = true
        // For example, "Ann" and "Lee" give "Ann Lee", which is compared case-insensitively with
        // each contact's fullName; toUpperCase uses the default locale.
        val fullName = "${firstNameView.text} ${lastNameView.text}"
        val sameName = contacts.firstOrNull { cmp -> cmp.fullName.toUpperCase() == fullName.toUpperCase() }

        // A match with the same id is the contact being edited, so keeping its own name is
        // allowed.
        if (sameName != null && sameName.id != contact.id) {
            DialogHelper.alert(this, getString(R.string.contact_name_cannot_match))
            validName = false
        }

        // The generic errors alert is skipped when a name conflict alert has already been shown.
        if (validName && !valid) {
            DialogHelper.alert(this, getString(R.string.errors_found))
        }

        // This is equivalent to all five flags being true.
        return !(!relationshipValid || !phoneTypeValid || !authorityValid || !validName || !valid)
    }

    private fun save() {
        // Picker values are already on the contact; only the text fields are copied, and only
        // after validation succeeds.
        if (isValid()) {
            val intent = Intent()
            with(contact) {
               firstName = firstNameView.text.toString()
               lastName = lastNameView.text.toString()
                phoneNumber = phoneNumberView.text.toString()
               email = emailView.text.toString()
               verbalPasscode = passcodeView.text.toString()
            }
            // "new" is set to the create flag so the caller knows whether to add or replace the
            // contact.
            intent.putExtra("new", create)
            intent.putExtra("contact", contact as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Back, save and delete all end here, so the keyboard is hidden for each text field's window
     * before the activity closes.
     */
    override fun finish() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(firstNameView.windowToken, 0)
        imm.hideSoftInputFromWindow(lastNameView.windowToken, 0)
        imm.hideSoftInputFromWindow(phoneNumberView.windowToken, 0)
        imm.hideSoftInputFromWindow(emailView.windowToken, 0)
        imm.hideSoftInputFromWindow(passcodeView.windowToken, 0)
        super.finish()
    }
}
