/*
 * Stores a credential status in a string column and maps it back to the enum constant by name.
 */
package com.nortafen.sdk.commercial.persistence.values

import com.squareup.sqldelight.ColumnAdapter
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential

class CredentialStatusColumnAdapter : ColumnAdapter<DeviceCredential.CredentialStatus, String> {
  /**
   * valueOf throws IllegalArgumentException for text that matches no constant. The round trip
   * holds only while encode's toString returns the constant's name.
   */
  override fun decode(databaseValue: String): DeviceCredential.CredentialStatus =
      DeviceCredential.CredentialStatus.valueOf(databaseValue)

  override fun encode(value: DeviceCredential.CredentialStatus): String =
      value.toString()
}
