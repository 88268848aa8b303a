/*
 * Converts an HTTP authentication response into a SessionAuthentication. adapt first runs
 * checkResponse, which turns failure statuses and a sub-status header into typed exceptions. Only
 * a successful response reaches the body. The device certificate from the body is attached to the
 * caller's private key bundle, and the remaining body fields, together with the caller's username,
 * fill the session builder.
 */
package com.nortafen.sdk.residential.auth.network;

import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.error.DuplicateException;
import com.nortafen.sdk.residential.error.NotAuthorizedException;
import com.nortafen.sdk.residential.error.UnknownErrorException;
import com.nortafen.sdk.support.crypto.KeyBundle;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.net.HttpURLConnection;

import retrofit2.Response;

public class AuthenticationResponseJsonAdapter {
    /**
     * The username comes from the caller, not the response. Every other session field apart from
     * the key bundle is copied straight from the response body.
     */
    public SessionAuthentication adapt(Response<AuthenticationResponseJson> response,
                                       KeyBundle privateKeyBundle, String username)
            throws DuplicateException, NotAuthorizedException, UnknownErrorException {

        checkResponse(response);

        AuthenticationResponseJson authenticationResponse = response.body();

        AuthenticationJson authenticationJson = authenticationResponse.authentication();
        // Derives the session's key bundle from the private bundle plus the device certificate the
        // server returned.
        KeyBundle userKeyBundle = privateKeyBundle.withSignedPublicCertificate(authenticationJson.deviceCertificate());

        return SessionAuthentication.builder()
                .certificate(userKeyBundle)
                .sharedSecretForCreatingAuthToken(authenticationJson.sharedSecret())
                .username(username)
                .userId(authenticationJson.userId())
                .id(authenticationJson.id())
                .profile(authenticationResponse.profile())
                .account(authenticationResponse.account())
                .build();
    }

    private void checkResponse(Response response)
            throws UnknownErrorException, NotAuthorizedException, DuplicateException {
        if(response.isSuccessful()) {
            return;
        }

        // HTTP 409 maps to DuplicateException before the sub-status header is read, so a conflict
        // never depends on that header.
        if(response.code() == HttpURLConnection.HTTP_CONFLICT) {
            throw new DuplicateException();
        }

        // A missing header gives null here. Integer.parseInt rejects null with
        // NumberFormatException, which ends in UnknownErrorException carrying the parse error's
        // text.
        String subStatusCodeString = response.headers().get("X-unikey-response-substatuscode");
        try {
            int subStatusCode = Integer.parseInt(subStatusCodeString);
            Unilog.e(UnikeyLogTags.DATA_FAILURE, "Error Code = "+ subStatusCode);

            // The server's sub-status code selects the exception type.
            switch (subStatusCode) {
                // For example, a 401 response carrying sub-status 120 throws
                // NotAuthorizedException. Sub-status 140 gives DuplicateException even when the
                // HTTP status is not 409.
                case 140:
                    throw new DuplicateException();
                case 40:
                case 120:
                case 220:
                case 250:
                    throw new NotAuthorizedException();
                case 190:
                    Unilog.e(UnikeyLogTags.DATA_FAILURE, "Either the client nonce, server nonce, or secret are wrong!");
                    // falls through
                default:
                    throw new UnknownErrorException();
            }
        } catch (NumberFormatException e) {
            throw new UnknownErrorException(e.toString());
        }
    }
}
