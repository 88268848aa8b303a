/*
 * Keeps the server public certificate in SharedPreferenceStore and moves it there from other
 * SharedPreferences files on read. A read checks the store first. When the store has no value, it
 * scans every preferences file, removes the key from each file that has it, and copies the first
 * value found into the store.
 */
package com.nortafen.sdk.residential.persistence

import android.content.Context
import android.content.SharedPreferences

import com.nortafen.sdk.support.logging.Unilog

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UniKeyCertificateStore @Inject constructor(
    private val stringStore: SharedPreferenceStore,
    private val context: Context
) {
    companion object {
        private const val USER_PREF_FILE_NAME = "com.nortafen.USER_PREFS"
        private const val SERVER_PUBLIC_CERT_KEY = "SERVER_PUBLIC_CERT_KEY"
    }

    /**
     * Fallback file names, used only when the shared_prefs directory cannot be listed.
     */
    private val preferenceNames = arrayOf(USER_PREF_FILE_NAME, UniKeyCertificateStore::class.java.simpleName)


    private fun getPreferences(name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The key is removed even when absent; apply writes to disk asynchronously, and the value
     * returned is the one read before removal.
     */
    private fun readAndRemove(preferences: SharedPreferences, key: String): String? {
        val value = preferences.getString(key, null)
        preferences.edit().remove(key).apply()
        return value
    }


    /**
     * Enumerate all preferences files in this application's shared_prefs data directory.
     */
    private fun allPreferences(): List<SharedPreferences> {
        // Stays null when the directory scan fails or is skipped, which triggers the fallback
        // below.
        var preferences: MutableList<SharedPreferences>? = null
        try {
            // Any exception, including a null listing from listFiles, is logged and falls through
            // to the fallback names.
            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            if (prefsDir.exists() && prefsDir.canRead()) {
                preferences =
                    prefsDir.listFiles().map { getPreferences(it.nameWithoutExtension) }.toMutableList()
            }
        } catch (e: Exception) {
            Unilog.e(e)
        }
        if (preferences == null) {
            // Couldn't get a handle of the reference file names.
            preferences = preferenceNames.map { getPreferences(it) }.toMutableList()
        }
        return preferences
    }

    /**
     * Migrate the UniKey certificate from the SDK consuming application's SharedPreferences
     * to the UniKey SDK SharedPreferences.
     */
    private fun fetchServerPublicCertificate(): String? {
        // Once the certificate has been migrated, this returns early and no scan happens.
        var value = stringStore.getData(SERVER_PUBLIC_CERT_KEY)
        if (value != null) {
            return value
        }

        // The map runs eagerly over the whole list, so the key is removed from every file that
        // held it; only the first value in listFiles order is kept.
        value = allPreferences()
                .filter { it.contains(SERVER_PUBLIC_CERT_KEY) }
                .map { readAndRemove(it, SERVER_PUBLIC_CERT_KEY) }
                .firstOrNull()

        if (value != null) {
            // Make sure the cert is migrated to the UniKey SDK SharedPreferences.
            stringStore.setData(SERVER_PUBLIC_CERT_KEY, value)
        }
        return value
    }

    fun getServerPublicCertificate(): String? {
        // Called for its migration side effect; the result is then re-read from the store.
        fetchServerPublicCertificate()
        return stringStore.getData(SERVER_PUBLIC_CERT_KEY)
    }

    fun setServerPublicCertificate(serverPublicCertificate: String?) {
        // A null argument leaves any stored certificate unchanged.
        if (serverPublicCertificate == null) {
            return
        }
        Unilog.v("Stored public certificate: $serverPublicCertificate")
        stringStore.setData(SERVER_PUBLIC_CERT_KEY, serverPublicCertificate)
    }
}
