package com.nortafen.sdk.residential.network.websocket;

import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.support.logging.Unilog;

import java.util.TimerTask;

/**
 * Handles a socket connection to the UniKey servers
 */
public class WebSocket {

	public interface StringReceiver {
		void onReceive(String data);
	}

	/**
	 * Attempt counter handed to the timer's exponential delay. Only resetConnection or a
	 * NegativeBackOffTimeDelay sets it back to zero.
	 */
	private int backOffCount = 0;
	private StringReceiver receiver;
	private com.koushikdutta.async.http.WebSocket socket = null;
	private SessionAuthentication sessionAuthentication;
	private FunctionLock functionLock;
	private Timer timer;

	/**
	 * Creates a web socket
	 *
	 * @param sessionAuthentication the sessionAuthentication used to validate the connection when created
	 * @param receiver callback for receiving data
	 */
	WebSocket(SessionAuthentication sessionAuthentication, StringReceiver receiver) {
		this.receiver = receiver;
		this.sessionAuthentication = sessionAuthentication;
	}

	private synchronized void ensureTimer() {
		if (timer == null) {
			timer = new Timer();
		}
	}

	/**
	 * Only an open socket replaces the current one, and the old one is closed first, so at most
	 * one socket is held. If hooking up the callback fails, the socket is dropped and the backoff
	 * starts over.
	 */
	private void attachSocket(com.koushikdutta.async.http.WebSocket socket) {
		if ((socket != null) && socket.isOpen()) {
			closeSocket();

			this.socket = socket;

			try {
				socket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
					@Override
					public void onStringAvailable(String data) {
						receiver.onReceive(data);
					}
				});
			} catch (Exception e) {
				// something has gone wrong
				resetConnection();
			}
		}
	}

	private void closeSocket() {
		if (socket != null) {
			socket.close();
		}
		socket = null;
	}

	private synchronized void cancelTimer() {
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				Unilog.wtf(e);
			}
			timer = null;
		}
	}

	private synchronized void reconnect() {

		// first, see if we're waiting for the background socket to finish
		try {
			// Wait for the previous background attempt to finish, so a second attempt is not
			// scheduled on top of it.
			if (functionLock != null) {
				functionLock.waitForRelease();
				functionLock = null;
			}
		} catch (InterruptedException e) {
			Unilog.wtf(e);
		}

		if (!isConnected()) {
			// A null timer means the socket was closed or never opened, and then nothing is
			// scheduled.
			if (timer != null) {
				functionLock = new FunctionLock();

				try {
					scheduleReconnect();
				} catch (Timer.NegativeBackOffTimeDelay e) {
					Unilog.wtf(e);
					backOffCount = 0;
					// The lock must be released on every failure path, or the next reconnect would
					// wait on it forever.
					functionLock.release();
				} catch (Exception e) {
					Unilog.wtf(e);
					functionLock.release();
				}
			}
		}
	}

	private synchronized void scheduleReconnect() throws Timer.NegativeBackOffTimeDelay {
		timer.scheduleWithExponentialInitialDelay(
				new TimerTask() {
					@Override
					public void run() {
						// make socket here
						attachSocket(WebSocketConnector.connect(sessionAuthentication, 2000));
						functionLock.release();
					}
				},
				backOffCount++,
				15 * 60 * 1000
		);
	}

	private void resetConnection() {
		backOffCount = 0;
		closeSocket();
	}

	/**
	 * Closes the socket and cleans up any open timers
	 */
	public synchronized void close() {
		// The timer is cleared first, so reconnect stops scheduling once the socket is dropped.
		cancelTimer();
		resetConnection();
		Unilog.v("Disconnected");
	}

	public boolean isConnected() {
		return (socket != null) && socket.isOpen();
	}

	/**
	 * Opens the socket and timer, if not already
	 */
	public synchronized void open() {
		ensureTimer();

		if (isConnected()) {
			socket.ping("unikey");
			Unilog.v("Connected");
		} else {
			reconnect();
		}
	}
}
