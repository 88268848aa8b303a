// Stand-in for the EZVIZ camera cloud SDK (not served): no camera cloud or device can be reached
// here, so account calls succeed doing nothing and device look-ups find no device info. The probe
// answers as the camera cloud does for the doorbells it knows: E87654321 is online and not yet
// added (no error: it can be added), the seeded E12345678 is offline and added by this account
// (120029); any other serial does not exist there (120002) until the doorbell joins a network: a
// Wi-Fi set-up with an SSID (through the device's set-up network, or the Wi-Fi code the app shows
// read by the doorbell) puts that serial online and not yet added, so the next probe finds it.
// The doorbell this account added holds three short recordings, made 2, 25 and 70 minutes before
// the stand-in started (as a doorbell records around its events); a record search answers those
// starting in the range asked, in the range's time zone; any other serial's records report it is
// offline.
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
    private static final java.util.Map<String, Integer> KNOWN = java.util.Map.of("E87654321", 0, "E12345678", 120029);
    /** What the camera cloud has now: the known doorbells and those that joined a network here. */
    private static final java.util.Map<String, Integer> DEVICES = new java.util.concurrent.ConcurrentHashMap<>(KNOWN);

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

    /** When the doorbells' recordings were made up to: the stand-in's start. */
    private static final long RECORDED = System.currentTimeMillis();

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String serial, int cameraNo,
            Calendar start, Calendar end) throws BaseException {
        if (!Integer.valueOf(120029).equals(KNOWN.get(serial))) throw offline();
        List<EZDeviceRecordFile> files = new java.util.ArrayList<>();
        int[][] minutesAgoAndSeconds = {{2, 45}, {25, 30}, {70, 20}};
        for (int[] r : minutesAgoAndSeconds) {
            long at = RECORDED - r[0] * 60_000L;
            if (at < start.getTimeInMillis() || at > end.getTimeInMillis()) continue;
            EZDeviceRecordFile file = new EZDeviceRecordFile();
            file.setStartTime((Calendar) start.clone());
            file.getStartTime().setTimeInMillis(at);
            file.setStopTime((Calendar) start.clone());
            file.getStopTime().setTimeInMillis(at + r[1] * 1000L);
            files.add(file);
        }
        return files;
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

    /** The doorbell on its set-up network joins the network named (an SSID is needed); the callback hears on the main thread. */
    public void startAPConfigWifiWithSsid(String ssid, String password, String serial, String verifyCode,
            String deviceSsid, String devicePassword, boolean autoConnect,
            final APWifiConfig.APConfigCallback callback) {
        boolean joined = join(serial, ssid, password);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (joined) callback.onSuccess();
            else callback.onErrorNew(ConfigWifiErrorEnum.DEVICE_NOT_FOUND);
        });
    }

    /**
     * The doorbell [serial] reads the Wi-Fi code the app shows ("WIFI:T:type;S:ssid;P:password;")
     * with its camera and joins that network; false when the code names none.
     */
    public static boolean doorbellReadsCode(String serial, String code) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^WIFI:T:([^;]*);S:([^;]*);P:([^;]*);$").matcher(code);
        return m.matches() && join(serial, m.group(2), m.group(3));
    }

    /** A doorbell joins a network with an SSID: a serial the camera cloud had not had comes online, not yet added. */
    private static boolean join(String serial, String ssid, String password) {
        if (serial == null || serial.isEmpty() || ssid == null || ssid.isEmpty()) return false;
        DEVICES.putIfAbsent(serial, 0);
        return true;
    }

    /** The doorbell [serial] leaves the network it joined here: the camera cloud no longer has it. */
    public static void doorbellLeaves(String serial) {
        if (!KNOWN.containsKey(serial)) DEVICES.remove(serial);
    }

    public void stopAPConfigWifiWithSsid() { }
}
