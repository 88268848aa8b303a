/*
 * Extension helpers for HikDoorbellDisplayFragment that load records for its start–end window into
 * the clips list, handle fetch failures and stop the refresh spinner. fetchRecordsToClips does the
 * fetch off the UI thread and posts list and adapter updates to the UI thread.
 */
package com.ralrevio.virtualkeypad.fragments

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.videogo.exception.BaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.text.StrSubstitutor

internal suspend fun HikDoorbellDisplayFragment.fetchRecordsToClips() {
    val records = HikvisionDoorbellManager.fetchRecords(doorbell, systemId, start, end)

    activity?.runOnUiThread {
        // Newest first; records with a null startTime sort last.
        val sortedList = records.sortedByDescending { it.record?.startTime }

        clipsList.clear()
        clipsList.addAll(sortedList)
        clipsAdapter.notifyDataSetChanged()
    }
}

/**
 * Returns true when e is a BaseException it handled, false so the caller deals with anything else.
 */
internal suspend fun HikDoorbellDisplayFragment.handleFetchError(e: Throwable): Boolean {
    if (e is BaseException) {
        // These codes just empty the list; other codes show an alert.
        if (e.errorCode == 1153445 || e.errorCode == 1053445 || e.errorCode == 400901 || e.errorCode == 20007) {
            clipsList.clear()
            clipsAdapter.notifyDataSetChanged()
        } else {
            withContext(Dispatchers.Main) {
                // Fills the error_code variable in the resource string with the numeric code.
                DialogHelper.alert(
                    requireContext(),
                    StrSubstitutor(hashMapOf("error_code" to e.errorCode.toString()))
                        .replace(getString(R.string.an_error_occurred_code))
                )
            }
        }

        return true
    }

    return false
}

internal fun HikDoorbellDisplayFragment.finishRefresh() {
    activity?.runOnUiThread {
        swipeRefreshLayout.isRefreshing = false
    }
}
