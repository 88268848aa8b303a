// Stand-in for the EZVIZ camera cloud SDK (not served): no camera cloud or device can be reached
// here, so account calls succeed doing nothing, device look-ups find no device info, and the
// device itself (records, Wi-Fi set-up, players) reports it is offline. The probe answers as the
// camera cloud does for the doorbells it knows: E87654321 is online and not yet added (no error:
// it can be added), the seeded E12345678 is offline and added by this account (120029); any other
// serial does not exist there (120002).
package com.videogo.openapi;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.wificonfig.APWifiConfig;
import com.videogo.wificonfig.ConfigWifiErrorEnum;

import java.util.Calendar;
import java.util.List;

public class EZGlobalSDK {
    /** The code the app reads as "device offline". */
    public static final int DEVICE_OFFLINE = 400901;
    /** The probe's code for a serial the camera cloud does not know. */
    public static final int DEVICE_NOT_EXIST = 120002;
    /** The doorbells the camera cloud knows: serial -> the probe's error code (0: none). */
    private static final java.util.Map<String, Integer> DEVICES = java.util.Map.of("E87654321", 0, "E12345678", 120029);

    private static final EZGlobalSDK INSTANCE = new EZGlobalSDK();
    private static boolean showLog;
    private String accessToken;

    public static void initLib(Application application, String appKey) { }

    public static void showSDKLog(boolean show) { showLog = show; }

    public static void enableP2P(boolean enable) { }

    public static EZGlobalSDK getInstance() { return INSTANCE; }

    static BaseException offline() { return new BaseException("Device offline", DEVICE_OFFLINE); }

    public void setAccessToken(String token) { accessToken = token; }

    /** No device info is known without the camera cloud. */
    public EZDeviceInfo getDeviceInfo(String serial) throws BaseException { return null; }

    public EZPlayer createPlayer(String serial, int cameraNo) { return new EZPlayer(); }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String serial, int cameraNo,
            Calendar start, Calendar end) throws BaseException {
        throw offline();
    }

    public EZProbeDeviceInfoResult probeDeviceInfo(String serial, String model) throws BaseException {
        int code = DEVICES.getOrDefault(serial, DEVICE_NOT_EXIST);
        if (code == 0) return new EZProbeDeviceInfoResult(new EZProbeDeviceInfo(1, serial), null);
        return new EZProbeDeviceInfoResult(null, new BaseException("Probe answer " + code, code));
    }

    public boolean setDeviceName(String serial, String name) throws BaseException { return true; }

    public boolean setVideoLevel(String serial, int cameraNo, int videoLevel) throws BaseException {
        return true;
    }

    /** No device answers on its set-up network: the callback hears so on the main thread. */
    public void startAPConfigWifiWithSsid(String ssid, String password, String serial, String verifyCode,
            String deviceSsid, String devicePassword, boolean autoConnect,
            final APWifiConfig.APConfigCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onErrorNew(ConfigWifiErrorEnum.DEVICE_NOT_FOUND));
    }

    public void stopAPConfigWifiWithSsid() { }
}
