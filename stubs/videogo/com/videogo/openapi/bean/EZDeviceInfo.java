// Stand-in for the EZVIZ camera cloud SDK's device record (not served): its cameras.
package com.videogo.openapi.bean;

import java.util.ArrayList;
import java.util.List;

public class EZDeviceInfo {
    private final List<EZCameraInfo> cameraInfoList = new ArrayList<>();

    public List<EZCameraInfo> getCameraInfoList() { return cameraInfoList; }
}
