/*
 * Turns a reader's software-update response into the upgrade payload for the mobile device. It
 * asks the synced data source for the response, rejects any status other than "Available"
 * (case-insensitive), then Base64-decodes the certificate and image. Because the source delivers
 * on the Android main thread, this decoding runs there too, and failures reach subscribers as
 * errors on the returned Single.
 */
package com.nortafen.sdk.commercial.bluetooth

import android.util.Base64

import com.nortafen.sdk.commercial.data.organization.SoftwareUpdateSyncedDataSource
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice

import io.reactivex.Single

import javax.inject.Inject

class NetworkUpgradeInfoSource @Inject constructor(
    private val softwareUpdateSyncedDataSource: SoftwareUpdateSyncedDataSource
) : UniKeyMobileDevice.UpgradeInfoSource {

    override fun makeUpgradeInfoSingle(readerId: String): Single<UniKeyMobileDevice.UpgradeInfo> {
        return softwareUpdateSyncedDataSource.getSoftwareUpdate(readerId)
            .map { firmwareRequestResponse ->
                if (!firmwareRequestResponse.status.equals("Available", ignoreCase = true)) {
                    // Throwing inside map surfaces as onError of the Single, not as an exception
                    // at the call site.
                    throw IllegalStateException("Upgrade not available.")
                }
                val certificate = Base64.decode(firmwareRequestResponse.certificate, Base64.DEFAULT)
                val image = Base64.decode(firmwareRequestResponse.image, Base64.DEFAULT)
                // A missing version becomes an empty string instead of failing.
                val version = firmwareRequestResponse.version.orEmpty()

                // The constructor takes the image first and the certificate second, the reverse of
                // the decode order above.
                UniKeyMobileDevice.UpgradeInfo(image, certificate, version)
            }
    }
}
