/*
 * Two TextWatchers copy the last-name field into their activity's person after each edit, one for
 * SiteUserOverviewActivity and one for UserOverviewActivity.
 */
package com.ralrevio.virtualkeypad

import android.text.Editable
import android.text.TextWatcher

internal class SiteUserLastNameWatcher(private val activity: SiteUserOverviewActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * Runs after every change, so partial text reaches lastName, and nothing is stored while
     * person is null.
     */
    override fun afterTextChanged(s: Editable) {
        activity.person?.lastName = s.toString()
    }
}

class LastNameWatcher(private val activity: UserOverviewActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Does the same as the site-user version, writing through UserOverviewActivity's person.
     */
    override fun afterTextChanged(editable: Editable) {
        activity.person?.lastName = editable.toString()
    }
}
