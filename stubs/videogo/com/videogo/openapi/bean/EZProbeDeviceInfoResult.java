// Stand-in for the EZVIZ camera cloud SDK's probe result (not served): the device's answer, or
// the error that stood in its way.
package com.videogo.openapi.bean;

import com.videogo.exception.BaseException;

public class EZProbeDeviceInfoResult {
    private final EZProbeDeviceInfo info;
    private final BaseException baseException;

    public EZProbeDeviceInfoResult(EZProbeDeviceInfo info, BaseException baseException) {
        this.info = info;
        this.baseException = baseException;
    }

    public EZProbeDeviceInfo getEZProbeDeviceInfo() { return info; }

    public BaseException getBaseException() { return baseException; }
}
