// Stand-in for the VXG media player SDK (not served): a view that takes a stream URL but has no
// media engine behind it. A stream with a URL reports PLP_PLAY_SUCCESSFUL and VRP_FIRSTFRAME (a
// 1280x720 picture) as a player that connects does; one without a URL reports CP_CONNECT_FAILED
// after the config's connection detection time; closing a stream that connects or plays reports
// CP_DISCONNECT_SUCCESSFUL, then (after a failure too) PLP_CLOSE_SUCCESSFUL. It takes the size its
// parent offers, as the player's surface does.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

public class MediaPlayer extends FrameLayout {
    public interface MediaPlayerCallback {
        int Status(int status);

        int OnReceiveData(ByteBuffer data, int size, long pts);
    }

    public enum PlayerNotifyCodes {
        CP_CONNECT_FAILED(1), CP_DISCONNECT_SUCCESSFUL(2), CP_ERROR_NODATA_TIMEOUT(3),
        PLP_PLAY_SUCCESSFUL(10), PLP_PLAY_PLAY(11), PLP_PLAY_PAUSE(12), PLP_CLOSE_SUCCESSFUL(13), PLP_ERROR(14),
        VRP_FIRSTFRAME(20), VRP_LASTFRAME(21);

        private final int value;

        PlayerNotifyCodes(int value) { this.value = value; }

        public int getValue() { return value; }

        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) if (code.value == value) return code;
            return PLP_ERROR;
        }
    }

    private enum Phase { IDLE, CONNECTING, PLAYING, FAILED }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable connectFailed = () -> finishConnect();
    private MediaPlayerCallback callback;
    private Phase phase = Phase.IDLE;
    private String url;

    public MediaPlayer(Context context) { this(context, null); }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    private void report(PlayerNotifyCodes code) {
        MediaPlayerCallback cb = callback;
        if (cb != null) main.post(() -> cb.Status(code.value));
    }

    private void finishConnect() {
        phase = Phase.FAILED;
        report(PlayerNotifyCodes.CP_CONNECT_FAILED);
    }

    public void Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
        main.removeCallbacks(connectFailed);
        this.callback = callback;
        url = config.getConnectionUrl();
        if (url != null && !url.isEmpty()) {
            phase = Phase.PLAYING;
            report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
            report(PlayerNotifyCodes.VRP_FIRSTFRAME);
            return;
        }
        phase = Phase.CONNECTING;
        int wait = config.getConnectionDetectionTime();
        main.postDelayed(connectFailed, wait > 0 ? wait : 3000);
    }

    public void Close() {
        main.removeCallbacks(connectFailed);
        if (phase == Phase.IDLE) return;
        if (phase != Phase.FAILED) report(PlayerNotifyCodes.CP_DISCONNECT_SUCCESSFUL);
        report(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
        phase = Phase.IDLE;
    }

    public void Play() { }

    public void Pause() { }

    public void UpdateView() { }

    public int getVideoWidth() { return phase == Phase.PLAYING ? 1280 : 0; }

    public int getVideoHeight() { return phase == Phase.PLAYING ? 720 : 0; }

    /** The stream URL last opened (what a real player connects to). */
    public String getConnectionUrl() { return url; }

    public void onDestroy() {
        main.removeCallbacks(connectFailed);
        callback = null;
        phase = Phase.IDLE;
    }
}
