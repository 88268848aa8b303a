package com.nortafen.sdk.support.protocol.callback.model;

public class LockUpgradeImageVerifiedResult {

    private String deviceVersion;

    // Only the second of the three values is kept.
    public LockUpgradeImageVerifiedResult(String patch, String deviceVersion, String revision) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
}
