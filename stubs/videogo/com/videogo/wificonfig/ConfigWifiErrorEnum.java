// Stand-in for the EZVIZ camera cloud SDK's Wi-Fi set-up errors (not served).
package com.videogo.wificonfig;

public enum ConfigWifiErrorEnum {
    DEVICE_NOT_FOUND(1, "No device answered on its set-up network");

    public final int code;
    public final String description;

    ConfigWifiErrorEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
