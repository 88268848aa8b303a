package com.nortafen.sdk.support.protocol.callback.model;

public class LockUpgradeImageVerifiedResult {

    private String lockId;
    private String deviceVersion;

    // Only the first two of the three values are kept.
    public LockUpgradeImageVerifiedResult(String lockId, String deviceVersion, String revision) {
        this.lockId = lockId;
        this.deviceVersion = deviceVersion;
    }

    public String getLockId() {
        return lockId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
}
