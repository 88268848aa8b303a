package com.nortafen.sdk.support.bluetooth.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * An intent service that may run in the foreground: intents are handled one at a time on a
 * worker thread, and the service stays started until stopped, so a foreground notification
 * stays up between intents.
 */
public abstract class ForegroundIntentService extends Service {

    private final String name;
    private Handler handler;
    private HandlerThread thread;

    public ForegroundIntentService(String name) {
        this.name = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("ForegroundIntentService[" + name + "]");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.sendMessage(handler.obtainMessage(startId, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void shutdown() {
        stopSelf();
    }
}
