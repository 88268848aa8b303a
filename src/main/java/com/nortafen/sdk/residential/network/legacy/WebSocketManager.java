/*
 * Drives a WebSocket by polling. initialize starts a timer task that calls open with a first delay
 * of 0 and a period of 500, and each call pings or reconnects. shutdown cancels the task and
 * closes the socket. The initialized flag stops repeated initialize calls from adding more timers.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;

import java.util.TimerTask;

public class WebSocketManager {
    private boolean initialized;
    private Timer timer;
    private WebSocket webSocket;

    public WebSocketManager(Context context, NetworkManager manager, WebSocket.StringReceiver receiver) {
        webSocket = new WebSocket(context, manager, receiver);
    }

    private void startPolling() {
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    webSocket.open();
                }
            }, 0, 500);
        }
    }

    private void stopPolling() {
        try {
            // If shutdown runs before initialize, the timer is null and cancel fails. The catch
            // absorbs that failure so the socket is still closed.
            timer.cancel();
        } catch (Exception e) {
            // Do Nothing.
        }

        timer = null;
        webSocket.close();
    }

    public synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            startPolling();
        }
    }

    public boolean isConnected() {
        return webSocket.isConnected();
    }

    public synchronized void shutdown() {
        initialized = false;
        stopPolling();
    }
}
