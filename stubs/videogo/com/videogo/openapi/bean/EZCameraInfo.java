// Stand-in for the EZVIZ camera cloud SDK's camera record (not served): a camera number and
// video level, empty by default.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

public class EZCameraInfo {
    private int cameraNo;
    private EZConstants.EZVideoLevel videoLevel;

    public int getCameraNo() { return cameraNo; }

    public void setCameraNo(int cameraNo) { this.cameraNo = cameraNo; }

    public EZConstants.EZVideoLevel getVideoLevel() { return videoLevel; }

    public void setVideoLevel(EZConstants.EZVideoLevel videoLevel) { this.videoLevel = videoLevel; }
}
