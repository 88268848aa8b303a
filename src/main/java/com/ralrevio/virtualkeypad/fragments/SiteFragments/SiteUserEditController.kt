package com.ralrevio.virtualkeypad.fragments.SiteFragments

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrevio.virtualkeypad.CredentialCheck
import com.ralrevio.virtualkeypad.DeleteCallback
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.siteModels.SiteCredential
import java.text.DateFormat

/**
 * Edits one credential of a site user: its type, security code, start and expiration dates, and
 * deletion. The rows are added to container by the caller through layout.
 */
class SiteUserEditController(
    val context: Context,
    container: ViewGroup,
    val credential: SiteCredential,
    onDelete: DeleteCallback,
    onCheck: CredentialCheck
) {
    val credentialStateCheck: CredentialCheck = onCheck
    val layout = LinearLayout(container.context).apply { orientation = LinearLayout.VERTICAL }

    private val typeView = TextView(context)
    private val codeView = EditText(context)
    private val startView = TextView(context)
    private val expirationView = TextView(context)
    private val deleteView = TextView(context)

    init {
        codeView.inputType = InputType.TYPE_CLASS_NUMBER
        codeView.setHint(R.string.code)
        codeView.setText(credential.securityCode)
        codeView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                credential.securityCode = s?.toString()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        deleteView.setText(R.string.delete)

        typeView.setOnClickListener(CredentialTypeClickListener(this))
        startView.setOnClickListener(StartDateClickListener(this))
        expirationView.setOnClickListener(ExpirationDateClickListener(this))
        deleteView.setOnClickListener(DeleteClickListener(this, onDelete))

        listOf(typeView, codeView, startView, expirationView, deleteView).forEach { layout.addView(it) }
        render()
    }

    fun render() {
        typeView.text = context.getString(credential.type.text)
        // A saved credential keeps its code; only a new one, not mobile, takes one here.
        codeView.visibility = if (credential.isNew && credential.type != Credential.Type.mobile) View.VISIBLE else View.GONE
        val format = DateFormat.getDateInstance()
        startView.text = credential.startDate?.let { format.format(it.toDate()) } ?: context.getString(R.string.none)
        expirationView.text = credential.expirationDate?.let { format.format(it) } ?: context.getString(R.string.none)
    }

    /**
     * True when the credential can be saved: a new credential other than mobile needs its code.
     */
    fun prepareSave(): Boolean {
        if (codeView.visibility != View.VISIBLE) return true
        return Validator().validate(codeView, Validator.present).valid()
    }

    companion object {
        /** A new, unsaved card credential with no code yet. */
        fun createCode(): SiteCredential = SiteCredential().apply { type = Credential.Type.badge }
    }
}
