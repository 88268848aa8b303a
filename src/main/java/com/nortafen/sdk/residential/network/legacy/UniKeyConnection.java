/*
 * Performs one JSON call to the legacy API over HTTPS. The constructor opens a connection to the
 * API root, version and endpoint, and sets device headers, a random client nonce, a server nonce
 * and, when a header provider is given, an Authorization value signed over the body. An
 * IOException at this stage is kept and rethrown by connect. connect sends the body, stores any
 * new server nonce, checks the status and parses the JSON into the response or error body that the
 * getters return. The server nonce is static and shared by all connections: each stored value is
 * used once, and a fresh one is fetched from /Nonces when none is stored.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.legacy.DefaultRequestConfig;
import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UniKeyConnection {
    /**
     * No switch case handles GET, so a connection stays a GET unless the method is PUT or POST.
     */
    public static final int HTTP_REQUEST_GET = 0;
    public static final int HTTP_REQUEST_POST = 1;
    public static final int HTTP_REQUEST_PUT = 2;

    private final DefaultRequestConfig requestConfig;
    private HttpsURLConnection connection;
    private Context context;
    private String endpoint;
    /**
     * Shared by every instance. It holds the marker string while no usable nonce is stored, and
     * only getServerNonce, saveNonce and clearNonces change it.
     */
    private static String serverNonce = "com.nortafen.kevo.SERVER_NONCE_INVALID";

    private JSONObject responseBody = null;
    private JSONObject errorBody = null;
    private String requestBody;
    private boolean etagEnabled = false;
    private static String cachedAppVersion;
    private int responseCode = 0;
    private int responseSubCode = 0;
    private IOException connectException = null;

    /**
     * Caches the trimmed app version once per process in a static field; later constructors skip
     * the lookup.
     */
    private static void initAppVersion(Context context) {
        if (cachedAppVersion == null) {
            cachedAppVersion = AppVersionKt.getTrimmedVersion(context);
            Log.verbose(cachedAppVersion);
        }
    }

    public UniKeyConnection(
            Context context,
            String endpoint,
            String body,
            int method,
            AuthHeaderProvider headerProvider,
            DefaultRequestConfig requestConfig
    ) {
        this.requestConfig = requestConfig;
        initAppVersion(context);

        this.context = context;
        this.endpoint = endpoint;

        this.requestBody = body;
        // A null body becomes empty, so the length, the MAC and the write below all work on zero
        // bytes.
        if (this.requestBody == null) this.requestBody = "";

        try {
            // openConnection reads requestBody to compute the MAC, so the body must be set before
            // this call.
            connection = openConnection(endpoint, headerProvider);

            try {
                switch (method) {
                    // PUT falls through to the POST case, so both get a fixed-length body with
                    // output enabled. HttpURLConnection sends POST when output is enabled and the
                    // method is still GET.
                    case HTTP_REQUEST_PUT:
                        connection.setRequestMethod("PUT");
                    case HTTP_REQUEST_POST:
                        // The fixed length counts the same getBytes result that connect writes, so
                        // the two must match.
                        connection.setFixedLengthStreamingMode(requestBody.getBytes().length);
                        connection.setDoOutput(true);
                }
            } catch (ProtocolException e) {
                Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "error");
            }

        } catch (IOException e) {
            connection = null;
            connectException = e;
        }

    }

    private HttpsURLConnection openConnection(String endpoint, AuthHeaderProvider headerProvider) throws IOException {
        // 64 random bytes, Base64-encoded without line breaks, give an 88-character client nonce:
        // 22 groups of four characters, the last one padded.
        byte[] nonceSource = new byte[64];
        SecureRandom generator = new SecureRandom();
        generator.nextBytes(nonceSource);
        String clientNonce = Base64.encodeToString(nonceSource, Base64.NO_WRAP);
        // This local name hides the static field. The call may use up the stored nonce or fetch a
        // new one over the network.
        String serverNonce = getServerNonce();

        // The URL is the root, the version and the endpoint joined with no separator added.
        URL url = new URL(requestConfig.getApiRootUrl() + requestConfig.getApiVersion() + endpoint);
        HttpsURLConnection newConnection = (HttpsURLConnection) url.openConnection();
        newConnection.setRequestProperty("Accept", "application/json");
        newConnection.setRequestProperty("Content-Type", "application/json");
        newConnection.setRequestProperty("X-unikey-context", "Mobile");
        newConnection.setRequestProperty("X-unikey-device-type", "2");
        newConnection.setRequestProperty("X-unikey-device-os-version", String.valueOf(Build.VERSION.SDK_INT));
        newConnection.setRequestProperty("X-unikey-device-make", Build.MANUFACTURER);
        newConnection.setRequestProperty("X-unikey-device-model", Build.MODEL);
        newConnection.setRequestProperty("X-unikey-cnonce", clientNonce);
        newConnection.setRequestProperty("X-unikey-nonce", serverNonce);

        if (cachedAppVersion != null) {
            newConnection.setRequestProperty("x-device-version", cachedAppVersion);
            newConnection.setRequestProperty("x-unikey-device-version", cachedAppVersion);
        }

        // The header is signed over the same body bytes and the same two nonces sent in the nonce
        // headers above.
        if (headerProvider != null) {
            newConnection.setRequestProperty(
                    "Authorization",
                    headerProvider.calculateHeader(requestBody.getBytes(), serverNonce, clientNonce)
            );
        }
        return newConnection;
    }

    private JSONObject readJson(InputStream stream) throws IOException, JSONException {
        int bytesRead = 1;
        byte[] vampireSkin = new byte[1024];
        Arrays.fill(vampireSkin, (byte) 0);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        InputStream vampireHunters = new BufferedInputStream(stream);

        // Copies the stream in 1024-byte chunks until read returns -1. An empty stream gives null,
        // and text that is not a JSON object throws JSONException.
        while ((bytesRead = vampireHunters.read(vampireSkin)) > 0) {
            payload.write(vampireSkin, 0, bytesRead);
        }

        String payloadString = new String(payload.toByteArray(), StandardCharsets.UTF_8);
        if (!payloadString.isEmpty()) {
            return new JSONObject(payloadString);
        }
        return null;
    }

    private void saveEtag(HttpsURLConnection connection) {
        // When the response has no Etag header, nothing is written and any older value stays.
        String etagValue = connection.getHeaderField("Etag");
        if (etagValue == null) return;

        SharedPreferences sp = context.getSharedPreferences("com.nortafen.kevo.NETWORK_SERVICE_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("com.nortafen.kevo.SERVER_ETAG_KEY", etagValue);
        editor.apply();
    }

    private void saveNonce(HttpsURLConnection connection) {
        String newServerNonce = connection.getHeaderField("X-unikey-nonce");
        // Any response carrying this header refreshes the shared nonce, whatever its status.
        if (newServerNonce != null)
            serverNonce = newServerNonce;
    }

    public static void clearEtags(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.nortafen.kevo.NETWORK_SERVICE_PREFERENCES", Context.MODE_PRIVATE);

        // The editor is used only when the key exists, so clearing twice writes nothing.
        if (sp.contains("com.nortafen.kevo.SERVER_ETAG_KEY")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("com.nortafen.kevo.SERVER_ETAG_KEY");
            editor.apply();
        }
    }

    public static void clearNonces() {
        serverNonce = "com.nortafen.kevo.SERVER_NONCE_INVALID";
    }

    private boolean checkResponse(HttpsURLConnection connection) throws IOException {
        responseCode = connection.getResponseCode();
        // A missing or non-numeric substatus header reads as 0.
        responseSubCode = connection.getHeaderFieldInt("X-unikey-response-substatuscode", 0);
        Log.verbose("Received status: " + responseCode + " with substatus: " + responseSubCode + " on endpoint: " + endpoint);

        // 200, 201 and 304 count as success. A 403 first reports to the request config, then falls
        // into the 401 case, so both drop the stored nonce and etag. Any other status just returns
        // false.
        switch (responseCode) {
            case HttpsURLConnection.HTTP_OK:
            case HttpsURLConnection.HTTP_NOT_MODIFIED:
            case HttpsURLConnection.HTTP_CREATED:
                return true;

            case HttpsURLConnection.HTTP_FORBIDDEN: //intentional fall-through here.
                requestConfig.on403Error(context);
            case HttpsURLConnection.HTTP_UNAUTHORIZED:
                clearNonces();
                clearEtags(context);
                break;
        }

        return false;
    }

    public boolean connect() throws IOException {
        if (connection == null) {
            // A connection that failed to open in the constructor surfaces here as the saved
            // IOException.
            throw connectException;
        }

        if (etagEnabled) {
            SharedPreferences sp = context.getSharedPreferences("com.nortafen.kevo.NETWORK_SERVICE_PREFERENCES", Context.MODE_PRIVATE);
            String etag = sp.getString("com.nortafen.kevo.SERVER_ETAG_KEY", "com.nortafen.kevo.SERVER_ETAG_INVALID");
            // Only an etag saved earlier is sent; getting the marker default means none is stored.
            if (!"com.nortafen.kevo.SERVER_ETAG_INVALID".equals(etag)) {
                connection.setRequestProperty("Etag", etag);
            }
        }

        connection.connect();

        // Output is enabled only for POST and PUT, so a GET writes no body.
        if (connection.getDoOutput()) {
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(requestBody.getBytes());
            os.close();
        }

        if (etagEnabled) saveEtag(connection);
        // The nonce is saved before checkResponse runs, so on a 401 or 403 a new nonce is stored
        // and then cleared again.
        saveNonce(connection);

        if (checkResponse(connection)) {

            try {
                responseBody = readJson(connection.getInputStream());
            } catch (JSONException e) {
                Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "error");
                responseBody = null;
            }
        } else {
            // A null error stream, an empty one or bad JSON all end in the catch and leave
            // errorBody null.
            try {
                errorBody = readJson(connection.getErrorStream());
                Unilog.v(UnikeyLogTags.DATA_FAILURE, "With error response: " + errorBody.toString());
            } catch (Exception e ) {
                Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "error");
                errorBody = null;
            }
        }

        // Returns true only when a body was parsed. A 304 or an empty 200 passes checkResponse yet
        // returns false, so callers tell these apart with getResponseCode.
        if (responseBody != null) {
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public JSONObject getErrorResponse() { return errorBody; }
    public JSONObject getResponse() {
        return responseBody;
    }
    public int getResponseCode() {
        return responseCode;
    }
    public int getResponseSubCode() {
        return responseSubCode;
    }

    public AsyncHttpRequest getAsyncHttpRequest() {
        AsyncHttpRequest returned = null;
        if (connection != null) {
            // Inserts port 8301 after every "nortafen.com" in the URL text; the rest of the URL
            // stays as built.
            Uri uri = Uri.parse(connection.getURL().toString().replace("nortafen.com", "nortafen.com:8301"));
            returned = new AsyncHttpRequest(uri, "GET");
            Log.error("URI: " + uri.toString());

            // getRequestProperties throws IllegalStateException once the connection is connected,
            // so this method must run before connect.
            Map<String, List<String>> headers = connection.getRequestProperties();
            for(String key : headers.keySet()) {
                for (String val : Objects.requireNonNull(headers.get(key))) {
                    if (val != null && key != null) {
                        Log.verbose("Key: " + key);
                        returned.addHeader(key, val);
                    }
                }
            }

            returned.addHeader("X-unikey-message-content-type", "application/json");
        }

        return returned;
    }

    public String getServerNonce() throws IOException {
        String nonce = serverNonce;
        // With no stored nonce, one is requested from /Nonces and read from the X-unikey-nonce
        // header of a successful response.
        if(nonce.equals("com.nortafen.kevo.SERVER_NONCE_INVALID")) {
            URL url = new URL(requestConfig.getApiRootUrl() + requestConfig.getApiVersion() + "/Nonces");
            HttpsURLConnection nonceConnection = (HttpsURLConnection) url.openConnection();
            nonceConnection.setDoOutput(true);
            nonceConnection.setChunkedStreamingMode(0);
            nonceConnection.setRequestProperty("Content-Type", "application/json");
            nonceConnection.setRequestProperty("Accept", "application/json");

            try {
                nonceConnection.connect();

                if (checkResponse(nonceConnection)) {
                    nonce = nonceConnection.getHeaderField("X-unikey-nonce");
                }
            } finally {
                // The finally block closes the nonce connection even when connect or the status
                // read throws.
                nonceConnection.disconnect();
            }
        } else {
            // A stored nonce is used only once.
            clearNonces();
        }

        return nonce;
    }
}
