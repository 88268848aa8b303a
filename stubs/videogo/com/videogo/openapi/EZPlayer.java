// Stand-in for the EZVIZ camera cloud SDK's player (not served): live play of the doorbell reports
// success (102) to the handler the app gives it, and its sound and two-way talk switch on and off;
// recorded playback reports it cannot start (206); the other controls do nothing.
package com.videogo.openapi;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.Calendar;

public class EZPlayer {
    private Handler handler;

    private void report(int what) {
        if (handler != null) {
            handler.obtainMessage(what, new ErrorInfo(EZGlobalSDK.DEVICE_OFFLINE, "Device offline")).sendToTarget();
        }
    }

    public void setHandler(Handler handler) { this.handler = handler; }

    public void setSurfaceHold(SurfaceHolder holder) { }

    public void setPlayVerifyCode(String code) { }

    public boolean startRealPlay() {
        if (handler != null) handler.obtainMessage(102).sendToTarget();
        return true;
    }

    public boolean stopRealPlay() { return true; }

    public boolean startPlayback(EZDeviceRecordFile file) { report(206); return false; }

    public boolean pausePlayback() { return false; }

    public boolean resumePlayback() { return false; }

    public boolean seekPlayback(Calendar time) { return false; }

    public boolean stopPlayback() { return true; }

    public boolean openSound() { return true; }

    public boolean closeSound() { return true; }

    public boolean capturePicture(String path) { return false; }

    public boolean startLocalRecordWithFile(String path) { return false; }

    public boolean stopLocalRecord() { return true; }

    public void setStreamDownloadCallback(EZOpenSDKListener.EZStreamDownloadCallback callback) { }

    public boolean startVoiceTalk() { return true; }

    public boolean stopVoiceTalk() { return true; }

    public boolean release() { handler = null; return true; }
}
