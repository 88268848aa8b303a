/*
 * Adds Android Parcelable support to the hardware snapshot. writeToParcel writes the fields in a
 * fixed order and CREATOR reads them back in exactly that order, so any change to one side must be
 * mirrored in the other. Enums travel as their name() and are rebuilt with valueOf, so renaming a
 * constant breaks reading parcels written with the old name.
 */
package com.nortafen.sdk.support.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortafen.sdk.residential.key.Hardware;
import com.nortafen.sdk.residential.persistence.BatteryChargeStatus;
import com.nortafen.sdk.residential.persistence.MainPowerStatus;

import java.util.UUID;

final class AutoValue_HardwareInfo extends $AutoValue_HardwareInfo {

    AutoValue_HardwareInfo(
            UUID lockId,
            String deviceVersion,
            Hardware.LockState lockState,
            Integer sequenceNumber,
            int batteryLevel,
            BatteryChargeStatus batteryChargeStatus,
            MainPowerStatus mainPowerStatus,
            DoorPosition doorPosition) {
        super(lockId, deviceVersion, lockState, sequenceNumber, batteryLevel, batteryChargeStatus, mainPowerStatus, doorPosition);
    }

    public static final Parcelable.Creator<AutoValue_HardwareInfo> CREATOR = new Parcelable.Creator<AutoValue_HardwareInfo>() {
        @Override
        public AutoValue_HardwareInfo createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, which keeps the reads in the
            // same order as the writes. The sequence number reads a presence flag first, and reads
            // a second int only when that flag is 0.
            return new AutoValue_HardwareInfo(
                    (UUID) in.readSerializable(),
                    in.readString(),
                    Hardware.LockState.valueOf(in.readString()),
                    (in.readInt() == 0) ? in.readInt() : null,
                    in.readInt(),
                    BatteryChargeStatus.valueOf(in.readString()),
                    MainPowerStatus.valueOf(in.readString()),
                    in.readParcelable(HardwareInfo.class.getClassLoader())
            );
        }

        @Override
        public AutoValue_HardwareInfo[] newArray(int size) {
            return new AutoValue_HardwareInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(getLockId());
        dest.writeString(getDeviceVersion());
        dest.writeString(getLockState().name());
        // The flag is 1 for a null sequence number and 0 otherwise: a value of 5 is written as 0
        // then 5, while null writes only 1 and no value.
        dest.writeInt( (getSequenceNumber() == null) ? 1 : 0);
        if (getSequenceNumber() != null) {
            dest.writeInt(getSequenceNumber());
        }
        dest.writeInt(getBatteryLevel());
        dest.writeString(getBatteryChargeStatus().name());
        dest.writeString(getMainPowerStatus().name());
        dest.writeParcelable(getDoorPosition(), flags);
    }
}
