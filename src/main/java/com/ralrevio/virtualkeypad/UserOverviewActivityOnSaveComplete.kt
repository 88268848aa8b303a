/*
 * Clears the saving flag and stops the spinner on the user codes section.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.SpinnerManager

internal suspend fun UserOverviewActivity.onSaveComplete() {
    isSaving = false
    SpinnerManager.unspin(userCodesSection)
}
