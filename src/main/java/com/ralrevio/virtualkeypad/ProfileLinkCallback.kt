/*
 * Stores promise-resolved profile ids as a mutable copy on the activity, then re-renders its app
 * user.
 */
package com.ralrevio.virtualkeypad

import org.jdeferred.DoneCallback

internal class ProfileLinkCallback(
        private val activity: SiteUserOverviewActivity
): DoneCallback<Collection<Int>> {

    override fun onDone(result: Collection<Int>) {
        activity.linkedProfiles = result.toMutableList()
        activity.renderAppUser()
    }
}
