// Stand-in for the EZVIZ camera cloud SDK's player (not served): live play of the doorbell reports
// success (102) to the handler the app gives it, and its sound and two-way talk switch on and off;
// a recording plays: ready (205) at once, its end (201) when its length has run, paused and resumed
// between; one without times cannot start (206). Recording it locally writes the file when the
// recording stops and reports that download done; the other controls do nothing.
package com.videogo.openapi;

import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

public class EZPlayer {
    private Handler handler;
    /** The recording's time still to play, and when it ends while playing. */
    private long left, endsAt;
    private String recordFile;
    private EZOpenSDKListener.EZStreamDownloadCallback downloadCallback;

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

    public boolean startPlayback(EZDeviceRecordFile file) {
        if (file == null || file.getStartTime() == null || file.getStopTime() == null) { report(206); return false; }
        left = file.getStopTime().getTimeInMillis() - file.getStartTime().getTimeInMillis();
        if (handler != null) handler.obtainMessage(205).sendToTarget();
        return resumePlayback();
    }

    public boolean pausePlayback() {
        if (handler == null || !handler.hasMessages(201)) return false;
        handler.removeMessages(201);
        left = Math.max(0, endsAt - SystemClock.uptimeMillis());
        return true;
    }

    public boolean resumePlayback() {
        if (handler == null) return false;
        handler.removeMessages(201);
        endsAt = SystemClock.uptimeMillis() + left;
        return handler.sendEmptyMessageDelayed(201, left);
    }

    public boolean seekPlayback(Calendar time) { return false; }

    public boolean stopPlayback() { if (handler != null) handler.removeMessages(201); return true; }

    public boolean openSound() { return true; }

    public boolean closeSound() { return true; }

    public boolean capturePicture(String path) { return false; }

    public boolean startLocalRecordWithFile(String path) { recordFile = path; return true; }

    public boolean stopLocalRecord() {
        if (recordFile == null) return false;
        try {
            Files.write(new File(recordFile).toPath(), ("clip recorded by the player stand-in").getBytes());
            if (downloadCallback != null) downloadCallback.onSuccess(recordFile);
        } catch (IOException e) {
            if (downloadCallback != null) downloadCallback.onError(EZOpenSDKListener.EZStreamDownloadError.ERROR_NO_STREAM);
        }
        recordFile = null;
        return true;
    }

    public void setStreamDownloadCallback(EZOpenSDKListener.EZStreamDownloadCallback callback) { downloadCallback = callback; }

    public boolean startVoiceTalk() { return true; }

    public boolean stopVoiceTalk() { return true; }

    public boolean release() { stopPlayback(); handler = null; return true; }
}
