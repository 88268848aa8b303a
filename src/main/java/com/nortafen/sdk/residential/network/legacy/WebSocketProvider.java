/*
 * Shares one WebSocketManager among any number of string receivers, starting it when the first
 * receiver registers and shutting it down when the set becomes empty. Registration and
 * unregistration run under the provider's monitor, and each ends with updateManagerState, so
 * whether a manager exists follows from whether the receiver set is empty. Incoming messages
 * arrive through the private StringReceiver, which copies the set under the same monitor and
 * delivers to each copy outside it.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;

import com.nortafen.sdk.support.logging.Unilog;

import java.util.HashSet;
import java.util.Iterator;

import javax.inject.Inject;

public class WebSocketProvider
{
    private Context context;
    /**
     * HashSet keeps one entry per equal receiver, so registering the same receiver twice stores it
     * once and a single unregister removes it.
     */
    private HashSet<WebSocket.StringReceiver> receivers = new HashSet<WebSocket.StringReceiver>();
    private WebSocketManager manager;
    private NetworkManager networkManager;

    @Inject
    public WebSocketProvider(Context context, NetworkManager networkManager)
    {
        this.context = context;
        this.networkManager = networkManager;
    }

    /**
     * Only called from synchronized methods, so the null check and the creation cannot interleave
     * with another registration; a call while a manager already runs does nothing.
     */
    private void startManager()
    {
        if (manager == null)
        {
            manager = new WebSocketManager(context, networkManager, new StringReceiver());
            manager.initialize();
        }
    }

    private void updateManagerState()
    {
        if (receivers.isEmpty())
        {
            shutdownWebSocketManager();
        }
        else
        {
            startManager();
        }
    }

    public boolean isConnected()
    {
        // Read into a local once because isConnected is not synchronized; a concurrent shutdown
        // could otherwise null the field between the check and the call.
        WebSocketManager manager = this.manager;
        if (manager != null)
        {
            return manager.isConnected();
        }
        else
        {
            return false;
        }
    }

    public synchronized void registerReceiver(WebSocket.StringReceiver receiver)
    {
        receivers.add(receiver);

        updateManagerState();
    }

    public synchronized void shutdownWebSocketManager()
    {
        if (manager != null)
        {
            // Clearing here means an external call drops every receiver, so the next registration
            // starts a new manager for a set of one; with no manager the set is left as it is.
            receivers.clear();

            manager.shutdown();
            manager = null;
        }
    }

    public synchronized void unregisterReceiver(WebSocket.StringReceiver receiver)
    {
        receivers.remove(receiver);

        updateManagerState();
    }

    private class StringReceiver implements WebSocket.StringReceiver
    {

        @Override
        public void onReceive(String string)
        {
            HashSet<WebSocket.StringReceiver> snapshot;
            synchronized (WebSocketProvider.this)
            {
                // The copy lets callbacks run without holding the lock, so a receiver may register
                // or unregister from inside onReceive without changing the set being iterated.
                snapshot = new HashSet<WebSocket.StringReceiver>(receivers);
            }
            for (Iterator<WebSocket.StringReceiver> iterator = snapshot.iterator(); iterator.hasNext();)
            {
                WebSocket.StringReceiver receiver = iterator.next();
                receiver.onReceive(string);

                // Logged once per receiver, so a message delivered to three receivers is logged
                // three times and a message with no receivers is not logged.
                Unilog.d("Websocket > StringReceiver > onReceive: " + string);
            }
        }
    }
}
