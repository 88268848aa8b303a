/*
 * Copies the resolved profile numbers into the activity as strings.
 */
package com.ralrevio.virtualkeypad

import org.jdeferred.DoneCallback

internal class ProfilesDoneCallback(private val activity: UserOverviewActivity) : DoneCallback<Collection<Int>> {
    override fun onDone(result: Collection<Int>) {
        activity.profiles = ArrayList<Int>(result).map { it.toString() }.toMutableList()
        // Runs after the profiles are set, so rendering sees them.
        activity.renderAppUser()
    }
}
