/*
 * Sorts a gateway command's status into failure, success or in progress, and makes the command
 * Parcelable. Only status 5 counts as success. The parcel holds the enum name, then the status,
 * then the flag as an int.
 */
package com.nortafen.sdk.residential.network.common.model

import android.os.Parcel
import android.os.Parcelable
import com.nortafen.sdk.residential.hardware.command.GatewayCommandType

data class GatewayCommand(
  val type: GatewayCommandType,
  val status: Int,
  val isNewCommandIssued: Boolean
) : Parcelable {

  /**
   * For example, status 0 with no new command is failure; with isNewCommandIssued true it is in
   * progress instead.
   */
  fun isFailure(): Boolean = (status == 6 || status == 0) && !isNewCommandIssued

  fun isInProgress(): Boolean = !isFailure() && !isSuccess()

  fun isSuccess(): Boolean = status == 5

  /**
   * Fields are read in the order writeToParcel writes them. valueOf throws for an unknown name,
   * and !! throws for a null string.
   */
  constructor(parcel: Parcel) : this(
    type = GatewayCommandType.valueOf(parcel.readString()!!),
    status = parcel.readInt(),
    isNewCommandIssued = parcel.readInt() != 0
  )

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(type.name)
    parcel.writeInt(status)
    parcel.writeInt(if (isNewCommandIssued) 1 else 0)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<GatewayCommand> = object : Parcelable.Creator<GatewayCommand> {
      override fun createFromParcel(parcel: Parcel): GatewayCommand {
        return GatewayCommand(parcel)
      }

      override fun newArray(size: Int): Array<GatewayCommand?> {
        return arrayOfNulls(size)
      }
    }
  }
}
