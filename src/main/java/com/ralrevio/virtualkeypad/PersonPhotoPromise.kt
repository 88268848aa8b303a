package com.ralrevio.virtualkeypad

/**
 * Suspend block that completes immediately without doing any work
 */
suspend fun UserOverviewActivity.personPhotoPromise() {

}
