/*
 * Builds a new user code and credential for the next code number, then opens the user edit screen
 * for a result, passing them with the apply-to-all flags, profile list and available credential
 * count.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import com.ralrevio.virtualkeypad.models.Person

suspend fun startUserEditForResult(
    nextCodeNumber: String,
    person: Person,
    activity: ApplicationActivity,
    profilesApplyToAll: Boolean,
    profiles: java.util.ArrayList<Int>,
    authorityApplyToAll: Boolean?,
    areasApplyToAll: Boolean,
    availableCreds: Int
) {
    // The pair holds the user code first and the credential second.
    val pair = UserEditActivity.createCode(nextCodeNumber, person)
    val intent = Intent(
        activity,
        UserEditActivity::class.java
    )
    intent.putExtra("userCode", pair.first)
    intent.putExtra("credential", pair.second)
    intent.putExtra("new", true)
    intent.putExtra("profilesApplyToAll", profilesApplyToAll)
    intent.putExtra("profiles", profiles)
    // A null authority flag is sent as false.
    intent.putExtra(
        "authority",
        authorityApplyToAll == true
    )
    intent.putExtra("areas", areasApplyToAll)
    intent.putExtra("availableCreds", availableCreds)
    // The result returns tagged with the user code edit request code.
    activity.startActivityForResult(
        intent,
        ApplicationActivity.REQUEST_USER_CODE_EDIT
    )
}
