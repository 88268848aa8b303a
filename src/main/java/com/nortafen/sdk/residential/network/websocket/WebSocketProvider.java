package com.nortafen.sdk.residential.network.websocket;

import com.nortafen.sdk.residential.auth.SessionAuthentication;

import java.util.HashSet;

/**
 * Manages all incoming data for the web socket
 */
public class WebSocketProvider {
	/**
	 * Lazy singleton. getInstance is synchronized so only one instance is made.
	 */
	private static WebSocketProvider instance = null;

	private WebSocketManager manager;
	/**
	 * Receivers are kept in a set, so registering the same one twice still delivers data once, and
	 * a single unregister removes it.
	 */
	private HashSet<WebSocket.StringReceiver> receivers = new HashSet<>();
	private SessionAuthentication sessionAuthentication;

	private class StringReceiver implements WebSocket.StringReceiver {
		@Override
		public void onReceive(String data) {
			// pass the data on to every registered receiver
			HashSet<WebSocket.StringReceiver> snapshot;
			synchronized (WebSocketProvider.this) {
				snapshot = new HashSet<>(receivers);
			}
			for (WebSocket.StringReceiver receiver : snapshot) {
				receiver.onReceive(data);
			}
		}
	}

	private WebSocketProvider() {

	}

	/**
	 * The manager is built with whatever authentication is set at this moment. A later change
	 * takes effect only after the manager is shut down and started again.
	 */
	private void startManager() {
		if (manager == null) {
			manager = new WebSocketManager(sessionAuthentication, new StringReceiver());
			manager.initialize();
		}
	}

	private void refreshManager() {
		// will start or shutdown the manager depending on the receiver count
		if (receivers.isEmpty()) {
			shutdownWebSocketManager();
		} else {
			startManager();
		}
	}

	public static synchronized WebSocketProvider getInstance() {
		if (instance == null) {
			instance = new WebSocketProvider();
		}
		return instance;
	}

	/**
	 * Checks if the web socket is currently connected or not
	 *
	 * @return the connection state of the web socket
	 */
	public boolean isConnected() {
		return (manager != null) && manager.isConnected();
	}

	/**
	 * Registers a string receiver
	 *
	 * @param receiver a string receiver to receive data from the web socket
	 */
	public synchronized void registerReceiver(WebSocket.StringReceiver receiver) {
		receivers.add(receiver);
		refreshManager();
	}

	public synchronized void setSessionAuthentication(SessionAuthentication sessionAuthentication) {

		this.sessionAuthentication = sessionAuthentication;

		// drop the current manager so that a later one uses the new authentication
		shutdownWebSocketManager();
	}

	/**
	 * Shutdown the web socket manager
	 */
	public synchronized void shutdownWebSocketManager() {
		if (manager != null) {
			// Shutting down also drops every receiver, so after setSessionAuthentication callers
			// must register again. Receivers are cleared only when a manager exists.
			receivers.clear();
			manager.shutdown();
			manager = null;
		}
	}

	/**
	 * Remove a string receiver
	 *
	 * @param receiver the receiver to remove
	 */
	public synchronized void unregisterReceiver(WebSocket.StringReceiver receiver) {
		// zero listeners will signify that we need to disconnect
		receivers.remove(receiver);
		refreshManager();
	}

}
