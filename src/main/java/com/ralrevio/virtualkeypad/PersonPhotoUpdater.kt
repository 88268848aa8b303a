/*
 * Suspends while storing the activity's photo for its person; throws if personPhoto is null.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.PersonsManager

internal class PersonPhotoUpdater(private val activity: UserOverviewActivity) {
    suspend fun update() {
        val personId = activity.person?.id
        PersonsManager.updatePhoto(personId, activity.personPhoto!!)
    }
}
