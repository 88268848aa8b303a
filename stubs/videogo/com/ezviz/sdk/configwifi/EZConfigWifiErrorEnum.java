// Stand-in for the EZVIZ camera cloud SDK's Wi-Fi set-up error codes (not served).
package com.ezviz.sdk.configwifi;

public enum EZConfigWifiErrorEnum {
    PHONE_NOT_CONNECTED_TO_TARGET_WIFI(2), USER_REFUSED_CONNECTION_REQUEST(3);

    public final int code;

    EZConfigWifiErrorEnum(int code) { this.code = code; }
}
