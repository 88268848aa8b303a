/*
 * Sets up the process on launch: it registers log sinks, publishes itself as the static instance,
 * and gives DataManager its context. It then starts the EZ SDK in the background, rewrites
 * settings stored under older keys, and restores the login. The order matters: getMetaData reads
 * instance, so it only works after that assignment.
 */
package com.ralrevio.virtualkeypad

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import com.ralrevio.virtualkeypad.helpers.BiometricHelper
import com.ralrevio.virtualkeypad.logging.FileLogger
import com.ralrevio.virtualkeypad.logging.FirebaseLogger
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.logging.SentryLogger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.services.FCMService
import com.google.firebase.FirebaseApp
import com.videogo.openapi.EZGlobalSDK

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.danlew.android.joda.JodaTimeAndroid

class VirtualKeypadApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Logger.subscribe(FirebaseLogger(this))

        try {
            // getExternalFilesDir can return null; the !! then throws, logPath stays null, and no
            // FileLogger is subscribed.
            logPath = "${getExternalFilesDir(null)!!.absolutePath}/logs/"
        } catch (e: NullPointerException) {

        }

        logPath?.let {
            Logger.subscribe(FileLogger(it))
        }

        // Must precede the getMetaData calls below, which dereference instance.
        instance = this

        FCMService.establishChannels(this)

        DataManager.context = this

        // A failing Sentry init is swallowed, and SentryLogger is subscribed only when init
        // succeeds.
        try {
            Sentry.init(getMetaData("io.sentry.dsn"), AndroidSentryClientFactory(this))
            Logger.subscribe(SentryLogger())
        } catch (e: Exception) {

        }
        JodaTimeAndroid.init(this)

        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        val version = pInfo.versionName

        Logger.log(Logger.Level.INFO, "Misc", "Application Name: %s".format(getString(R.string.app_name)))
        Logger.log(Logger.Level.INFO, "Misc", "Application Version: %s".format(version))
        Logger.log(Logger.Level.INFO, "Misc", "OS Version: %s".format(Build.VERSION.RELEASE))

        // Runs off the main thread and concurrently with the rest of onCreate; any exception is
        // discarded.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                EZGlobalSDK.showSDKLog(false)
                EZGlobalSDK.enableP2P(false)
                EZGlobalSDK.initLib(this@VirtualKeypadApplication, getMetaData("ezKey"))
            } catch (e: Exception) {
            }
        }

        migrateBiometricSettings()
        migrateDefaultSettings()
        LoginManager.restoreLogin()
    }

    /**
     * Enables biometrics if any entry in the "fingerprints" group is true, then clears the group
     * either way; false is never written back, so an existing setting survives.
     */
    fun migrateBiometricSettings() {
        var useFP = false
        DataManager.getAllKeys("fingerprints").forEach {
            if (useFP || DataManager.getBool("fingerprints", it.toString())) {
                useFP = true
            }
        }
        DataManager.clear("fingerprints")
        if (useFP) BiometricHelper.useBiometric = true
    }


    /**
     * For each group, saves the first positive id in key order; for example, values 0, 7, 9 save
     * 7. Both groups are cleared even when nothing positive is found.
     */
    fun migrateDefaultSettings() {
        val sites = DataManager.getAllKeys("defaultSites")
        val panels = DataManager.getAllKeys("defaultPanels")

        for (key in sites) {
            val siteId = DataManager.getInt("defaultSites", key.toString())
            if (siteId > 0) {
                SiteManager.saveDefaultSite(siteId)
                break
            }
        }

        for (key in panels) {
            val panelId = DataManager.getInt("defaultPanels", key.toString())
            if (panelId > 0) {
                ControlSystemsManager.saveDefaultPanel(panelId)
                break
            }
        }

        DataManager.clear("defaultSites")
        DataManager.clear("defaultPanels")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        System.gc()
    }


    companion object {
        lateinit var instance: VirtualKeypadApplication
        var isLoggedOut = false

        /**
         * Renamed on the JVM because the lateinit property already generates a getInstance()
         * getter with the same signature.
         */
        @JvmName("instanceOf") fun getInstance() = instance

        var logPath: String? = null

        /**
         * Returns "" when the metadata bundle or key is missing; an unset instance throws
         * UninitializedPropertyAccessException.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun getMetaData(key: String): String {
            return instance.packageManager
                            ?.getApplicationInfo(instance.packageName, PackageManager.GET_META_DATA)
                            ?.metaData
                            ?.getString(key)
                            .orEmpty()
        }
    }
}
