/*
 * Stores a credential type in a string column and maps it back to the enum constant by name.
 */
package com.nortafen.sdk.commercial.persistence.values

import com.squareup.sqldelight.ColumnAdapter
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential

class CredentialTypeColumnAdapter : ColumnAdapter<DeviceCredential.CredentialType, String> {
  /**
   * valueOf rejects unknown text with IllegalArgumentException. Decoding works only while encode's
   * toString yields the constant's exact name.
   */
  override fun decode(databaseValue: String): DeviceCredential.CredentialType =
      DeviceCredential.CredentialType.valueOf(databaseValue)

  override fun encode(value: DeviceCredential.CredentialType): String =
      value.toString()
}
