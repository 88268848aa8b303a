/*
 * Saves the user overview screen. It first checks that the customer has enough credits for new
 * mobile credentials. It then copies the screen's authority, area and profile settings onto every
 * user code. Next it makes sure a person exists, creating one against a credential if needed.
 * Finally it collects one suspend task per changed code or credential, runs them all with
 * awaitAll, and closes the activity.
 */
package com.ralrevio.virtualkeypad

import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.models.XTUserCode
import org.json.JSONObject

internal suspend fun UserOverviewActivity.performSave() {
    val currentUser = LoginManager.currentUser
    val customer = UserManager.loadCustomer(currentUser?.accessibleId, true)
    if (customer != null) {
        val selectedCustomerUnikeySettings = customer.unikeySettings
        if (selectedCustomerUnikeySettings != null && selectedCustomerUnikeySettings.enabled) {
            // Each new mobile credential consumes one credit
            val newMobileCredCount = credentialMap.count { it.value.id <= 0 && it.value.type == Credential.Type.mobile }
            val availableCredits = customer.unikeySettings?.availableCredits ?: 0
            if (availableCredits < newMobileCredCount) {
                DialogHelper.alert(this@performSave, R.string.insufficient_credits)
                isSaving = false
                return
            }
        }
    }

    // The spinner starts only after the credit check passes.
    SpinnerManager.spin(userCodesSection)

    val areaString = areas.joinToString(",")
    for (code in userCodes) {
        if (authorityController?.applyAuthoritiesSwitch?.isChecked == true) {
            (code as XTUserCode).userLevel = if (authorityController?.masterSwitch?.isChecked == true) 9 else 6
            code.temp = authorityController?.temporarySwitch?.isChecked == true
            code.armOnly = authorityController?.armOnlySwitch?.isChecked == true
        }

        if (applyAreasSwitch.isChecked) {
            (code as XTUserCode).areas = areaString
        }

        if (applyProfilesSwitch.isChecked) {
            (code as XRUserCode).also {
                it.profiles = profiles
                // An expiration is set only when isTempCode is null.
                if (it.isTempCode == null) {
                    val expirationCalendar = expirationDate.toDate()
                    // The year is overwritten with the picked year minus 1900, so 2030 is stored
                    // as 130.
                    expirationCalendar.year = expirationDate.year - 1900
                    it.expiration = expirationCalendar
                }
            }
        }
    }

    // The callback receives the state of the mobile-only switch.
    appAccessPromise?.invoke(findViewById<SwitchCompat>(R.id.mobile_only_switch).isChecked)

    for (code in userCodes) {
        credentialMap[code.number]?.also {
            if (it.type == Credential.Type.mobile) {
                // person_id may still be null here when the person is created further down.
                code.mobileCredentialJSON = JSONObject().also { creds ->
                    creds.put("type", "customer")
                    creds.put("person_id", person?.id)
                }
            }
        }
    }

    var regularCode: UserCode? = null
    // A new person must be created against an existing credential id, so one is borrowed from a
    // code or made first.
    if (person?.id == null) {
        val credentialIdCode = userCodes.find { it.credentialId != null }
        if (credentialIdCode != null) {
            person = PersonsManager.create(credentialIdCode.credentialId!!, person!!.firstName!!, person!!.lastName!!)
        } else {
            // No code has a credential yet: create one from the first code and attach the person to it
            regularCode = userCodes.firstOrNull() ?: return
            regularCode = UserCodesManager.create(regularCode, regularCode.mobileCredentialJSON)
            for (code in userCodes) {
                if (code.number == regularCode!!.number) {
                    code.credentialId = regularCode.credentialId
                }
            }
            person = PersonsManager.create(regularCode!!.credentialId!!, person!!.firstName!!, person!!.lastName!!)
            credentialMap[regularCode.number]?.also {
                it.personId = person!!.id
                CredentialsManager.update(regularCode!!.credentialId!!, it)
            }
            // This code's credential was already linked and updated here, so it is removed to keep
            // the later loop from updating it again.
            credentialMap.remove(regularCode.number)
        }
    } else {
        person = PersonsManager.update(person!!.id!!, person!!)
    }

    personPhotoPromise.invoke()

    val promises = mutableListOf<(suspend () -> Any)>()

    // Every credential is pointed at the current person, which may have just been created.
    for (map in credentialMap.values) {
        if (map.personId != person!!.id) {
            map.personId = person!!.id
        }
    }

    val sortedUserCodes = userCodes.sortedBy { it.number }

    sortedUserCodes
        .filter { it.number != regularCode?.number }
        .filter { it.isNew || originalUserCodes[it.number?.toInt()]?.let { o -> it.isEqual(o) } != true }
        .forEach { code ->
            when {
                code.doDelete && code.credentialId != null ->
                    promises += suspend { deleteUserCode(code) }
                // A deleted code that never got a credential needs no request.
                code.doDelete -> { }
                code.credentialId == null -> {
                    val credential = credentialMap[code.number]
                    promises += suspend {
                        createCredentialForUserCode(code, credential)
                    }
                }
                else -> promises += suspend { updateUserCode(code) }
            }
        }

    credentialMap
        .filter { !(originalCredentialMap.containsKey(it.key) && it.value.isEqual(originalCredentialMap[it.key])) && it.value.id != 0 }
        .forEach { entry ->
            promises += suspend { updateCredentialEntry(entry) }
        }

    // The activity finishes only after every collected task has completed.
    awaitAll(*promises.toTypedArray())

    this@performSave.finish()
}
