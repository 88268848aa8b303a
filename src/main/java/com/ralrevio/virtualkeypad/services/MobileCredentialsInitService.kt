/*
 * Background job that waits for login, then sets up UnikeyManager with this service if it reports
 * availability for the logged-in customers.
 */
package com.ralrevio.virtualkeypad.services

import android.content.Intent

import androidx.core.app.JobIntentService

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class MobileCredentialsInitService : JobIntentService(), ErrorHandler {
    override var errorLevel = ErrorLevel()
    override var localScope: CoroutineScope? = null

    companion object {
        private var JOB_ID: Int = 1248

        fun getJOB_ID(): Int {
            return JOB_ID
        }
    }

    override fun onHandleWork(intent: Intent) {
        // A fresh IO scope is assigned on every handled intent, before bkgTryTo runs.
        localScope = CoroutineScope(Dispatchers.IO)
        // runBlocking keeps onHandleWork from returning early, since the job counts as finished
        // once this method returns.
        runBlocking {
            bkgTryTo {
                // Wait for login to finish before checking the customers
                LoginManager.authPromise.get()

                // Otherwise initialization is skipped.
                if (UnikeyManager.available(LoginManager.customers))
                    UnikeyManager.initialize(this@MobileCredentialsInitService)
            }
        }
    }
}
