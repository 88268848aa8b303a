/*
 * Opens one authenticated websocket and turns the library's asynchronous connect callback into a
 * blocking call with a time limit. connect builds a connection for the user's mobile path, starts
 * the handshake, then waits on a lock that the callback releases. A per-call guard and abandoned
 * flag decide who owns a socket that arrives: the caller if it arrives before the wait ends,
 * otherwise the callback closes it.
 */
package com.nortafen.sdk.residential.network.websocket;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.network.UniKeyConnection;
import com.nortafen.sdk.residential.network.authorization.AuthenticatedHeaderProvider;
import com.nortafen.sdk.support.logging.Unilog;

import io.reactivex.Completable;
import io.reactivex.Maybe;

class WebSocketConnector {
	/**
	 * Static hand-off slot between the callback and connect; it is cleared on entry and again
	 * before return, so one call's socket does not carry into the next.
	 */
	private static com.koushikdutta.async.http.WebSocket socket;

	/**
	 * Read-only store that gives the header provider the authentication passed to connect; store()
	 * reports an UnsupportedOperationException as a Completable error instead of throwing it.
	 */
	private static class AdapterSessionAuthenticationDataStore implements DataStore<SessionAuthentication> {

		private final SessionAuthentication authentication;

		AdapterSessionAuthenticationDataStore(SessionAuthentication authentication) {
			this.authentication = authentication;
		}

		@Override
		public Maybe<SessionAuthentication> get() {
			return Maybe.just(authentication);
		}

		@Override
		public Completable store(SessionAuthentication sessionAuthentication) {
			return Completable.error(new UnsupportedOperationException());
		}
	}

	/**
	 * connects to the server, waiting for <code>timeout</code> milliseconds for a response
	 *
	 * @param authentication the authentication token used to validate the socket
	 * @param timeout the amount of time to wait, in milliseconds
	 * @return The web socket, if connected, null otherwise
	 */
	static synchronized com.koushikdutta.async.http.WebSocket connect(SessionAuthentication authentication, long timeout) {
		// reset just in case
		socket = null;

		final FunctionLock lock = new FunctionLock();
		final Object guard = new Object();
		// Kept in a one-element array so the anonymous callback can read a flag that connect
		// changes after its wait.
		final boolean[] abandoned = {false};

		UniKeyConnection connection = new UniKeyConnection("/mobile/" + authentication.userId(), null, 0,
				new AuthenticatedHeaderProvider(new AdapterSessionAuthenticationDataStore(authentication)));
		AsyncHttpRequest asyncHttpRequest = connection.getAsyncHttpRequest();
		// With no request, no handshake starts and nothing releases the lock, so the call waits
		// out the whole timeout and returns null.
		if (asyncHttpRequest != null) {
			AsyncHttpClient.getDefaultInstance().websocket(
					asyncHttpRequest,
					null,
					new AsyncHttpClient.WebSocketConnectCallback() {
						@Override
						public void onCompleted(Exception e, com.koushikdutta.async.http.WebSocket webSocket) {
							if ((e == null) && (webSocket != null)) {
								synchronized (guard) {
									// Example: with a 2000 ms timeout, a socket delivered at 2500
									// ms finds abandoned set and is closed rather than being left
									// open with no owner.
									if (abandoned[0]) {
										webSocket.close();
									} else {
										socket = webSocket;
									}
								}
							}
							// The lock is released on failure too, so an error ends the wait early
							// and connect returns null.
							lock.release();
						}
					});
		}

		try {
			lock.waitForRelease(timeout);
		} catch (InterruptedException e) {
			Unilog.e(e);
		}

		com.koushikdutta.async.http.WebSocket s;
		synchronized (guard) {
			// Setting the flag inside the guard makes the hand-off atomic: the callback has either
			// stored its socket already, and it is returned here, or it will see the flag and
			// close the socket.
			abandoned[0] = true;
			s = socket;
			socket = null;
		}

		return s;
	}
}
