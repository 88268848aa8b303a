/*
 * Keeps one websocket connection alive through repeated open calls. open starts the timer, then
 * pings a live socket or, through connectIfNeeded, schedules one connect attempt on the timer.
 * That task opens a socket through NetworkManager, attaches it so incoming strings reach the
 * receiver, and releases connectLock. Each new attempt first waits on the previous lock, so only
 * one attempt is pending at a time; close stops the timer and drops the socket.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;

import com.nortafen.sdk.residential.Log;

import java.util.TimerTask;

public class WebSocket {
    private int retryCount = 0;
    private Timer pingTimer;
    private com.koushikdutta.async.http.WebSocket socket = null;
    private NetworkManager manager;
    private Context context;
    private FunctionLock connectLock;

    private WebSocket.StringReceiver receiver;
    public interface StringReceiver {
        void onReceive(String message);
    }

    public WebSocket(Context context, NetworkManager manager, StringReceiver receiver) {
        this.context = context;
        this.manager = manager;
        this.receiver = receiver;
    }

    private synchronized void startTimer() {
        if (pingTimer == null) pingTimer = new Timer();
    }

    private void attachSocket(com.koushikdutta.async.http.WebSocket websocket) {
        // A missing or closed socket drops any current socket and keeps the retry count.
        if (websocket == null || !websocket.isOpen()) {
            closeSocket();
            return;
        }

        closeSocket();
        socket = websocket;

        try {
            websocket.setStringCallback(this::dispatchMessage);
            // Once a socket accepts its callback, retryCount resets, so the next schedule passes 0
            // again.
            retryCount = 0;
        } catch (Exception e) {
            Log.wtf("Got a bad socket, closing.", e);
            resetRetries();
        }
    }

    private void dispatchMessage(String message) {
        receiver.onReceive(message);
    }

    private void closeSocket() {
        if (socket != null) socket.close();
        socket = null;
    }

    private synchronized void stopTimer() {
        if (pingTimer != null) {
            try {
                pingTimer.cancel();
            } catch (Exception e) {
                // Do nothing.
            }
            pingTimer = null;
        }
    }

    private synchronized void connectIfNeeded() {
        try {
            if (connectLock != null) {
                // Waits for the previous attempt's task to release the lock before deciding. An
                // interrupt skips the wait and leaves the old lock in place.
                connectLock.waitForRelease();
                connectLock = null;
            }
        } catch (InterruptedException e) {
            // Do nothing.
        }

        // A null timer means close has run, so no attempt is scheduled after closing.
        if (!isConnected() && pingTimer != null) {
            connectLock = new FunctionLock();
            try {
                scheduleConnect();
            } catch (Timer.NegativeBackOffTimeDelay e) {
                // When the timer rejects the delay, the count restarts at 0 and the lock is
                // released at once. Otherwise the next connectIfNeeded would wait for a task that
                // never runs.
                retryCount = 0;
                connectLock.release();
                Log.error(e.getMessage() + "| Resetting connection retry count.");
            } catch (Exception e) {
                Log.error("Open WebSocket Failed: " + e.getMessage());
                connectLock.release();
            }
        }
    }

    private synchronized void scheduleConnect() throws Timer.NegativeBackOffTimeDelay {
        // retryCount++ passes the current count and then raises it, so successive failed attempts
        // pass 0, 1, 2 and so on.
        pingTimer.scheduleWithExponentialInitialDelay(new TimerTask() {
            @Override
            public void run() {
                // Each attempt waits up to 2000 ms for the socket to connect.
                attachSocket(manager.openWebSocket(context, 2000));
                connectLock.release();
            }
        }, retryCount++, 900 * 1000);
    }

    private void resetRetries() {
        retryCount = 0;
        closeSocket();
    }

    public synchronized void close() {
        stopTimer();
        resetRetries();
    }

    public boolean isConnected() {
        return socket != null && socket.isOpen();
    }
    
    public synchronized void open() {
        startTimer();
        if (isConnected()) {
            socket.ping("kevo");
        } else {
            connectIfNeeded();
        }
    }
}
