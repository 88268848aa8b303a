/*
 * Adds Android Parcel support to the enroll result. writeToParcel writes the six fields in a fixed
 * order, and CREATOR reads them back in that same order through the null-checking constructor.
 */
package com.nortafen.sdk.support.protocol.callback.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortafen.sdk.support.protocol.model.certificate.HardwarePublicCertificate;

import java.util.UUID;

final class AutoValue_LockEnrollResult extends $AutoValue_LockEnrollResult {

    AutoValue_LockEnrollResult(
        UUID lockId,
        String deviceVersion,
        String deviceCert,
        HardwarePublicCertificate hardwareCert,
        String sessionCert,
        String secret) {
        super(lockId, deviceVersion, deviceCert, hardwareCert, sessionCert, secret);
    }

    public static final Parcelable.Creator<AutoValue_LockEnrollResult> CREATOR = new Parcelable.Creator<AutoValue_LockEnrollResult>() {
        @Override
        public AutoValue_LockEnrollResult createFromParcel(Parcel in) {
            // Reads must follow the write order in writeToParcel exactly. A swapped pair of
            // strings would land in the wrong fields without error, and a null read value makes
            // the superclass constructor throw.
            return new AutoValue_LockEnrollResult(
                (UUID) in.readSerializable(),
                in.readString(),
                in.readString(),
                (HardwarePublicCertificate) in.readParcelable(LockEnrollResult.class.getClassLoader()),
                in.readString(),
                in.readString()
            );
        }

        @Override
        public AutoValue_LockEnrollResult[] newArray(int size) {
            return new AutoValue_LockEnrollResult[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // lockId goes through Java serialization. The certificate is nested as a Parcelable and
        // receives the caller's flags.
        dest.writeSerializable(getLockId());
        dest.writeString(getDeviceVersion());
        dest.writeString(getDeviceCert());
        dest.writeParcelable(getHardwareCert(), flags);
        dest.writeString(getSessionCert());
        dest.writeString(getSecret());
    }
}
