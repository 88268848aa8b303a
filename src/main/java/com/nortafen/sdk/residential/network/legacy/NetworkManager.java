/*
 * Sends legacy requests on a background pool and opens the websocket for the current account. The
 * injected constructor stores DefaultRequestConfig in a static field that both sendRequest and
 * openWebSocket read, so an instance must be built before either is used. sendRequest attaches a
 * callable and that config to the request, then runs it in an AsyncTask on the shared thread pool.
 * openWebSocket builds an authenticated GET for "/mobile/" plus the user id and waits for the
 * async client's connect callback.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;
import android.os.AsyncTask;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.legacy.DefaultRequestConfig;
import com.nortafen.sdk.residential.network.legacy.accounts.Account;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;
import com.nortafen.sdk.residential.network.legacy.request.UniKeyRequest;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.util.concurrent.Callable;

import javax.inject.Inject;

public class NetworkManager {
    /**
     * Each task runs its requests one after another on its worker thread. It holds the application
     * context, so the task does not keep the caller's context.
     */
    private static class RequestHandler extends AsyncTask<UniKeyRequest, Void, Void> {
        Context appContext;
        RequestHandler(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Void doInBackground(UniKeyRequest... uniKeyRequests) {
            for (UniKeyRequest request : uniKeyRequests) {
                request.execute(appContext);
            }

            return null;
        }
    }

    public static class KevoRequestCallableFactory {
        public Callable make(Context context, UniKeyRequest request) {
            return new UniKeyRequest.NetworkRequestCallable(context, request);
        }
    }

    private static KevoRequestCallableFactory callableFactory = new KevoRequestCallableFactory();

    private static DefaultRequestConfig requestConfig;

    @Inject
    public NetworkManager(DefaultRequestConfig requestConfig) {
        // Each construction overwrites the static config that every caller shares. If no instance
        // has been built, sendRequest passes on null.
        NetworkManager.requestConfig = requestConfig;
    }

    public static void sendRequest(Context context, UniKeyRequest unikeyRequest) {
        unikeyRequest.setCallable(callableFactory.make(context, unikeyRequest));
        unikeyRequest.setRequestConfig(requestConfig);
        new RequestHandler(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unikeyRequest);
    }

    /**
     * Opens the socket for the account and waits up to timeout ms for the asynchronous connect. It
     * returns null on any failure or timeout. Each call takes the socket from the callback thread
     * through its own holder; a socket that connects after the wait has ended is closed.
     */
    public synchronized com.koushikdutta.async.http.WebSocket openWebSocket(Context context, long timeout) {
        final FunctionLock lock = new FunctionLock();
        // One-element arrays let the callback, which can only use effectively final locals, hand
        // back the socket and read the expired flag.
        final com.koushikdutta.async.http.WebSocket[] result = new com.koushikdutta.async.http.WebSocket[1];
        final boolean[] expired = new boolean[1];

        if (requestConfig == null) {
            Unilog.e("DefaultRequestConfig is null");
            return null;
        }

        Account account = requestConfig.getAccount(context);
        if (account == null) {
            Unilog.e("Account is null");
            return null;
        }

        String userId = account.getUserId();

        // getAsyncHttpRequest copies the headers of a fresh HTTPS connection, including the nonces
        // and the Authorization value, into a GET for the socket. It yields null when that
        // connection could not be opened.
        AsyncHttpRequest request = new UniKeyConnection(
                context,
                "/mobile/"+userId,
                null,
                UniKeyConnection.HTTP_REQUEST_GET,
                new AuthenticatedHeaderProvider(requestConfig, context),
                requestConfig
        ).getAsyncHttpRequest();

        // With no request, no callback is registered and nothing releases the lock. The wait below
        // then ends only by timeout or interrupt, and null is returned.
        if (request != null) {
            AsyncHttpClient.getDefaultInstance().websocket(request, null, new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                    if (ex != null || webSocket == null) {
                        com.nortafen.sdk.residential.Log.wtf("Couldn't open websocket!", ex);
                    } else {
                        synchronized (result) {
                            if (expired[0]) {
                                webSocket.close();
                            } else {
                                result[0] = webSocket;
                            }
                        }
                    }
                    // The lock is released on failure as well as success, so a failed connect ends
                    // the wait early instead of running out the timeout.
                    lock.release();
                }
            });
        }

        try {
            lock.waitForRelease(timeout);
        } catch (InterruptedException e) {
            Unilog.e(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, e, "error");
            Thread.currentThread().interrupt();
        }

        com.koushikdutta.async.http.WebSocket realSocket;
        synchronized (result) {
            // expired is set under the same monitor the callback uses. A socket arriving now is
            // therefore either returned here or closed there.
            expired[0] = true;
            realSocket = result[0];
        }
        return realSocket;
    }
}
