// Stand-in for the EZVIZ camera cloud SDK's Wi-Fi set-up progress codes (not served).
package com.ezviz.sdk.configwifi;

public enum EZConfigWifiInfoEnum {
    CONNECTED_TO_PLATFORM(1);

    public final int code;

    EZConfigWifiInfoEnum(int code) { this.code = code; }
}
