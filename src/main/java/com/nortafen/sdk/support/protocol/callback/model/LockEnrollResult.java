/*
 * Public abstract shape of an enroll result that holds a lock id, version, certificates and
 * secret. create is the entry point and returns the generated subclass, which rejects nulls and
 * supplies equality and Parcel support.
 */
package com.nortafen.sdk.support.protocol.callback.model;

import android.os.Parcelable;

import com.nortafen.sdk.support.protocol.model.certificate.HardwarePublicCertificate;

import java.util.UUID;

public abstract class LockEnrollResult implements Parcelable {

    /**
     * Throws NullPointerException through the generated constructor if any argument is null.
     */
    public static LockEnrollResult create(UUID lockId, String deviceVersion, String deviceCert,
                                          HardwarePublicCertificate hardwareCert,
                                          String sessionCert, String secret) {

        return new AutoValue_LockEnrollResult(lockId, deviceVersion, deviceCert, hardwareCert,
                sessionCert, secret);
    }

    public abstract UUID getLockId();

    public abstract String getDeviceVersion();

    public abstract String getDeviceCert();

    public abstract HardwarePublicCertificate getHardwareCert();

    public abstract String getSessionCert();

    public abstract String getSecret();
}
