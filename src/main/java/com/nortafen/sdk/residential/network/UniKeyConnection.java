/*
 * Builds an HTTPS connection to the lock server's versioned API for a relative path. The
 * constructor stores the body first and then opens the connection, because the Authorization
 * header is computed over that body. Opening the connection fetches a server nonce, generates a
 * random client nonce, and sets both as headers along with content and device headers. For POST
 * and PUT, output is enabled with a fixed length taken from the body's bytes.
 * getAsyncHttpRequest() copies the prepared headers into an AsyncHttpRequest on a different port.
 * If the connection could not be opened it returns null.
 */
package com.nortafen.sdk.residential.network;

import android.net.Uri;
import android.util.Base64;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.nortafen.sdk.residential.network.authorization.AuthenticatedHeaderProvider;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class UniKeyConnection {

    /**
     * Request type codes accepted by the constructor. Any other value leaves the connection
     * unchanged, with no output and no explicit method.
     */
    public static final int HTTP_REQUEST_GET = 0;
    public static final int HTTP_REQUEST_POST = 1;
    public static final int HTTP_REQUEST_PUT = 2;
    private static final String DEVICE_DUMMY_VERSION = "0.9.0";
    private static String deviceVersionOverride;

    private HttpsURLConnection connection;

    /**
     * Never null after construction: a null body becomes the empty string, so the byte length is 0
     * and the header is computed over zero bytes.
     */
    private String body = "";

    private String path = null;

    /**
     * Updated by isSuccessfulResponse(); this includes the response code of the nonce request.
     */
    private int lastResponseCode = 0;

    /**
     * Sentinel meaning no server nonce is known. getServerNonce() compares against this exact
     * string.
     */
    private static String cachedServerNonce = "com.nortafen.kevo.SERVER_NONCE_INVALID";

    public UniKeyConnection(String path, String body, int requestType, AuthenticatedHeaderProvider authenticatedHeaderProvider) {
        connection = null;
        this.path = path;
        // Must be assigned before openConnection(), which reads this.body to compute the
        // Authorization header.
        this.body = ( body == null ) ? "" : body;
        try {
            connection = openConnection(path, authenticatedHeaderProvider);
            if (requestType == HTTP_REQUEST_GET) {
            } else if (requestType == HTTP_REQUEST_POST || requestType == HTTP_REQUEST_PUT) {
                if (requestType == HTTP_REQUEST_PUT) {
                    try {
                        connection.setRequestMethod("PUT");
                    }
                    catch (ProtocolException pe) {
                        return;
                    }
                }
                // enabling output turns the request into a POST unless PUT was set
                connection.setFixedLengthStreamingMode(this.body.getBytes().length);
                connection.setDoOutput(true);
            }
        }
        catch (IOException ioe) {
            // Any IOException, including one from fetching the server nonce, leaves connection
            // null. getAsyncHttpRequest() then returns null.
            connection = null;
        }
    }

    private HttpsURLConnection openConnection(String path, AuthenticatedHeaderProvider authenticatedHeaderProvider) throws IOException {
        // A 64-byte random client nonce, Base64-encoded without line breaks, becomes an
        // 88-character header value: 64 bytes form 22 three-byte groups, and each group encodes to
        // 4 characters.
        byte[] clientArray = new byte[64];
        new SecureRandom().nextBytes(clientArray);
        String clientNonce = Base64.encodeToString(clientArray, 0, clientArray.length, Base64.NO_WRAP);
        String serverNonce = getServerNonce();

        URL url = new URL("https://api.lockserver.example/2015071001/" + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-unikey-context", "Mobile");
        connection.setRequestProperty("X-unikey-cnonce", clientNonce);
        connection.setRequestProperty("X-unikey-nonce", serverNonce);
        connection.setRequestProperty("X-unikey-device-type", "2");
        // The header is added only when an override has been set. Its value is always the fixed
        // dummy version constant.
        if(deviceVersionOverride != null){
            connection.setRequestProperty("X-device-version", DEVICE_DUMMY_VERSION);
        }
        if(authenticatedHeaderProvider != null){
            // The header is computed from the body bytes and the same two nonces sent in the nonce
            // headers above. Without a header provider, no Authorization header is sent.
            connection.setRequestProperty("Authorization", authenticatedHeaderProvider.calculateHeader(this.body.getBytes(), serverNonce, clientNonce));
        }

        return connection;
    }

    private boolean isSuccessfulResponse(HttpsURLConnection httpsConnection) throws IOException {
        lastResponseCode = httpsConnection.getResponseCode();
        // Success means 200, 201 or 304. Any other code returns false and is kept in
        // lastResponseCode.
        return (((lastResponseCode == HttpsURLConnection.HTTP_OK) || (lastResponseCode == HttpsURLConnection.HTTP_CREATED) || (lastResponseCode == HttpsURLConnection.HTTP_NOT_MODIFIED)));
    }

    public AsyncHttpRequest getAsyncHttpRequest() {
        AsyncHttpRequest asyncHttpRequest = null;
        if (connection != null) {
            // Inserts port 8301 after the host in the URL. The async request always uses GET,
            // whatever method the HTTPS connection was set to.
            Uri uri = Uri.parse(connection.getURL().toString().replace("lockserver.example", "lockserver.example:8301"));
            asyncHttpRequest = new AsyncHttpRequest(uri, "GET");

            Map<String, List<String>> properties = connection.getRequestProperties();
            Set<String> keys = properties.keySet();
            for (String key : keys) {
                for (String value : properties.get(key)) {
                    // Null keys or values are skipped, since getRequestProperties() can report
                    // entries that addHeader cannot take.
                    if ((value != null) && (key != null)) {
                        asyncHttpRequest.addHeader(key, value);
                    }
                }
            }

            asyncHttpRequest.addHeader("X-unikey-message-content-type", "application/json");
        }
        return asyncHttpRequest;
    }

    /**
     * Returns the static nonce unless it equals the sentinel. In that case it posts to the Nonces
     * endpoint and reads the X-unikey-nonce response header. A non-success response returns the
     * sentinel unchanged. A success without that header returns null. Network failures throw
     * IOException after the connection is disconnected.
     */
    public String getServerNonce() throws IOException {
        String cachedServerNonce = UniKeyConnection.cachedServerNonce;
        if (cachedServerNonce.equals("com.nortafen.kevo.SERVER_NONCE_INVALID")) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.lockserver.example/2015071001//Nonces").openConnection();
            connection.setDoOutput(true);
            // A chunk length of 0 selects the platform's default chunk size, and no body is ever
            // written.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            try {
                connection.connect();
                if (isSuccessfulResponse(connection)) {
                    // Assigns only the local variable declared above; the static field is left
                    // unchanged.
                    cachedServerNonce = connection.getHeaderField("X-unikey-nonce");
                }
            } finally {
                connection.disconnect();
            }
        }
        return cachedServerNonce;
    }

}
