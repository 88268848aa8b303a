/*
 * On click, opens a fullscreen dialog listing every user code of every credential of the person
 * held by the outer filler, one inflated row per code, with icon and code text looked up in the
 * section's pinNumbers by code number; the dialog's back button closes it through
 * DismissClickListener.
 */
package com.ralrevio.virtualkeypad.sections

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Person

import org.jetbrains.anko.textResource

class CredentialListClickListener(
        private val textView: TextView,
        private val outer: UserCodesLayoutFiller
) : View.OnClickListener {
    
    override fun onClick(v: View) {
        val dialog = Dialog(textView.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val view = LayoutInflater.from(textView.context).inflate(R.layout.dialog_list, null)
        
        ViewHelper.find<View>(view, R.id.back_button).setOnClickListener(DismissClickListener(dialog))
        
        val list = ViewHelper.find<LinearLayout>(view, R.id.list)
        
        // The cast throws if the element is null or not a Person.
        val person = (outer.person.element as Person)
        
        // A person without credentials yields an empty list, yet the dialog still opens.
        person.credentials?.forEach { credential ->
            credential.userCodes.forEach { userCode ->
                val credTypeAndNumber = outer.section.pinNumbers[userCode.number]
                // A badge-typed entry picks the badge icon; any other type, or no entry for this
                // number, picks the keypad icon and leaves the code text empty.
                val logo = if(credTypeAndNumber?.first == Credential.Type.badge) R.string.dmpicon_badge else R.string.dmpicon_thinline_keypad
                val credView = LayoutInflater.from(this@CredentialListClickListener.textView.context).inflate(R.layout.credential_view, null)
                credView.findViewById<TextView>(R.id.type_view).textResource = logo
                credView.findViewById<TextView>(R.id.number_view).text = userCode.number
                credView.findViewById<TextView>(R.id.name_view).text = userCode.name
                credView.findViewById<TextView>(R.id.code_view).text = credTypeAndNumber?.second
                list.addView(credView)
            }
        }
        
        ViewHelper.find<TextView>(view, R.id.title).visibility = View.GONE
        
        dialog.setContentView(view)
        dialog.show()
    }
}
