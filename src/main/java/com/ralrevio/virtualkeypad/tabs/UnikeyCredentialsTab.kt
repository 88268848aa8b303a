/*
 * Shows mobile credentials in a UnikeyCredentialsSection. The tab is available when UnikeyManager
 * allows it for the logged-in customer. It builds the view through the base class and then hides
 * the controller; setMenu is not overridden here.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.sections.UnikeyCredentialsSection

open class UnikeyCredentialsTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.mobile_credentials)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_mobile_credentail)

    override fun available() = UnikeyManager.available(LoginManager.currentCustomer)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Built on attach because the section needs the activity; unlike the other section tabs,
        // it is given only the activity.
        section = UnikeyCredentialsSection(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Hidden only after super.onCreateView has returned the view.
        controller.hide()
        return view
    }

    companion object {
        fun key(): String = "UnikeyCredentials"
    }
}
