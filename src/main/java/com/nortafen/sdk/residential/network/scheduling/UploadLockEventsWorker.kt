/*
 * Uploads one queued lock event to the locks service and maps the outcome to a WorkManager result.
 * createWork reads the user and lock IDs from the input data and fails at once if the signed-in
 * account or the stored lock no longer matches. Otherwise it posts a request built from the other
 * input fields. On error it broadcasts a connection failure, then fails or retries depending on a
 * second validity check.
 */
package com.nortafen.sdk.residential.network.scheduling

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.nortafen.sdk.common.ext.requireDouble
import com.nortafen.sdk.common.ext.requireInt
import com.nortafen.sdk.common.ext.requireLong
import com.nortafen.sdk.common.ext.requireString
import com.nortafen.sdk.residential.legacy.AccountManager
import com.nortafen.sdk.residential.network.client.locks.BatteryEvent
import com.nortafen.sdk.residential.network.client.locks.Event
import com.nortafen.sdk.residential.network.client.locks.LocksClient
import com.nortafen.sdk.residential.network.client.locks.PostLockEventsRequest
import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.support.logging.Unilog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID

class UploadLockEventsWorker(
        appContext: Context,
        workerParams: WorkerParameters,
        private val locksClient: LocksClient,
        private val localBroadcastManager: LocalBroadcastManager,
        private val accountManager: AccountManager,
        private val lockManager: LockManager) : RxWorker(appContext, workerParams) {

    /**
     * The request always carries the queued event with a count of 1, plus a battery event only
     * when a battery level was stored.
     */
    private fun buildRequest(userId: String): PostLockEventsRequest {
        val lockVersion = inputData.requireString("LOCK_VERSION")
        val eventCode = inputData.requireInt("EVENT_CODE")
        val timestamp = inputData.requireLong("TIMESTAMP")
        val timeZoneOffset = inputData.requireDouble("TIME_ZONE_OFFSET")

        val events = mutableListOf(Event(
                event = eventCode,
                count = 1,
                userId = userId,
                timestamp = timestamp))

        // Stored values are boxed, so the check needs the object type rather than the primitive one
        if (inputData.hasKeyWithValueOfType("BATTERY_LEVEL", Double::class.javaObjectType)) {
            val batteryLevel = inputData.requireDouble("BATTERY_LEVEL")
            // The battery reading goes out as a separate event with the fixed code 6 and reuses
            // the queued event's timestamp.
            events.add(BatteryEvent(
                    batteryLevel = batteryLevel,
                    event = 6,
                    count = 1,
                    userId = userId,
                    timestamp = timestamp))
        }

        return PostLockEventsRequest(
                lockVersion = lockVersion,
                timeZoneOffset = timeZoneOffset,
                events = events)
    }

    /**
     * Valid only when the signed-in account's user ID equals the queued one and a lock is still
     * stored for the ID; with no account signed in, the comparison is against null and fails.
     */
    private fun isAccountAndLockValid(userId: String, lockId: String): Boolean {
        return accountManager.account?.userId == userId
                && lockManager.getLock(lockId) != null
    }

    override fun createWork(): Single<Result> {
        val userId = inputData.requireString("USER_ID")
        val lockId = inputData.requireString("LOCK_ID")

        // Failing here skips the network call and, unlike a retry, ends this work for good.
        if (!isAccountAndLockValid(userId, lockId)) {
            return Single.just(Result.failure())
        }

        val request = buildRequest(userId)

        // Subscription runs on the IO scheduler, while completion, the error broadcast and the
        // result mapping are observed on the main thread.
        return locksClient.submitEvents(UUID.fromString(lockId), request)
                .compose { item ->
                    item.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                }
                .toSingle {
                    Unilog.i("Successfully submitted lock events")
                    Result.success()
                }
                .doOnError {
                    // Runs for every submission error, before onErrorReturn chooses between
                    // failure and retry.
                    localBroadcastManager.sendBroadcast(
                            Intent("com.nortafen.kevo.CONNECTION_FAIL_BROADCAST"))

                }
                .onErrorReturn {
                    // The check is repeated because the account or lock may have changed during
                    // the request; a retry would then only fail the first check, so the work fails
                    // now.
                    if (!isAccountAndLockValid(userId, lockId)) {
                        Unilog.e(it, "Account or lock information is invalid")
                        Result.failure()
                    } else {
                        Unilog.e(it, "Lock event update failed. " +
                                "Attempt ${(runAttemptCount + 1)}")
                        Result.retry()
                    }
                }
    }
}
