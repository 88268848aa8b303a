// Stand-in for the EZVIZ camera cloud SDK's probe answer (not served): status and display name.
package com.videogo.openapi.bean;

public class EZProbeDeviceInfo {
    private final int status;
    private final String displayName;

    public EZProbeDeviceInfo(int status, String displayName) {
        this.status = status;
        this.displayName = displayName;
    }

    public int getStatus() { return status; }

    public String getDisplayName() { return displayName; }
}
