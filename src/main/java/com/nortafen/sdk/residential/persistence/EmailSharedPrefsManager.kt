package com.nortafen.sdk.residential.persistence

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Handles saving and retrieving a user's email address using SharedPreferences
 */
@Singleton
class EmailSharedPrefsManager @Inject constructor(private val userSharedPreferenceManager: SharedPreferenceStore) {

    companion object {
        /**
         * Changing this key leaves emails saved under the old key unreadable.
         */
        private const val USER_EMAIL_KEY = "com.nortafen.USER_EMAIL_PREF"
    }

    /**
     * Persists an email address to SharedPreferences
     */
    fun storeEmail(emailAddress: String) {
        // Overwrites any email stored before.
        userSharedPreferenceManager.setData(USER_EMAIL_KEY, emailAddress)
    }

    /**
     * Returns the email address associated with the logged in user, or null if one is not found
     */
    fun getEmail(): String? {
       // Null when no email has been stored.
       return userSharedPreferenceManager.getData(USER_EMAIL_KEY)
    }
}
