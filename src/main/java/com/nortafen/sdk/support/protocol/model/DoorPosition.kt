/*
 * Carries a door's open percentage and its change as a Parcelable value.
 */
package com.nortafen.sdk.support.protocol.model

import android.os.Parcel
import android.os.Parcelable

data class DoorPosition(val percentage: Int, val change: Change) : Parcelable {

    /**
     * Reads in the same order that writeToParcel writes, an int and then the name. A null string
     * falls back to Change.NONE.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()?.let { Change.valueOf(it) } ?: Change.NONE
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(percentage)
        parcel.writeString(change.name)
    }

    /**
     * Named CREATOR so that the Android Parcelable framework can find it.
     */
    companion object CREATOR : Parcelable.Creator<DoorPosition> {

        override fun createFromParcel(parcel: Parcel): DoorPosition {
            return DoorPosition(parcel)
        }

        override fun newArray(size: Int): Array<DoorPosition?> {
            return arrayOfNulls(size)
        }
    }
}
