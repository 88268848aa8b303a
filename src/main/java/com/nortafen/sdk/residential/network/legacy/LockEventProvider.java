/*
 * Relays local broadcasts about lock history to one listener. registerListener builds a receiver
 * for three actions. The success action carries a lock id and a JSON event list, which Gson parses
 * before both are passed on. The two failure actions both become an error callback. Listener and
 * context are held weakly, so once the listener is collected the receiver drops broadcasts until
 * unregisterListener removes it.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.nortafen.sdk.residential.network.legacy.model.Events;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;

public class LockEventProvider {
    public interface LockEventListener {
        void onLockEventsReceived(UUID lockId, Events events);
        void onLockEventsGetError();
    }

    /**
     * listenerRef is set before any receiver exists, so it is non-null when a receiver calls this.
     * The result is null once the listener has been collected.
     */
    private LockEventListener currentListener() {
        return listenerRef.get();
    }


    private BroadcastReceiver receiver = null;
    private WeakReference<LockEventListener> listenerRef;
    private WeakReference<Context> contextRef;
    private Gson gson = new Gson();

    public LockEventProvider(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void registerListener(LockEventListener listener) {
        // The old receiver is unregistered before a new one replaces it, so at most one receiver
        // is registered at a time.
        listenerRef = new WeakReference<>(listener);
        if (receiver != null) {
            unregisterListener();
        }

        receiver = new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final LockEventListener localListener = currentListener();

                if (localListener == null) {
                    return;
                }

                if (Objects.equals(action, "com.nortafen.kevo.USER_GET_LOCK_HISTORY_SUCCESS_BROADCAST")) {
                    final String unencodedEvents = intent.getStringExtra("com.nortafen.kevo.LOCK_EVENT_KEY");
                    final UUID lockId = (UUID) intent.getSerializableExtra("com.nortafen.kevo.LOCK_ID_KEY");
                    // Gson returns null for a null string, so a success broadcast without the
                    // events extra delivers null events.
                    final Events lockEvents = gson.fromJson(unencodedEvents, Events.class);

                    localListener.onLockEventsReceived(lockId, lockEvents);
                } else {
                    localListener.onLockEventsGetError();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nortafen.kevo.USER_GET_LOCK_HISTORY_SUCCESS_BROADCAST");
        intentFilter.addAction("com.nortafen.kevo.USER_GET_LOCK_HISTORY_FAIL_BROADCAST");
        intentFilter.addAction("com.nortafen.kevo.CONNECTION_FAIL_BROADCAST");

        LocalBroadcastManager.getInstance(contextRef.get()).registerReceiver(receiver, intentFilter);
    }

    public void unregisterListener() {
        LocalBroadcastManager.getInstance(contextRef.get()).unregisterReceiver(receiver);
        // Clearing the field lets the next registerListener skip the unregister step.
        receiver = null;
    }
}
