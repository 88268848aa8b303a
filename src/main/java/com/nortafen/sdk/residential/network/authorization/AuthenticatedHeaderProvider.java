/*
 * Builds an Authorization value for a signed-in session. It reads the stored session, computes a
 * MAC over the body and both nonces with the session's shared secret, and puts the session id
 * directly in front of the MAC.
 */
package com.nortafen.sdk.residential.network.authorization;

import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.SessionAuthentication;

public class AuthenticatedHeaderProvider implements AuthHeaderProvider{
    private final DataStore<SessionAuthentication> sessionStore;

    public AuthenticatedHeaderProvider(DataStore<SessionAuthentication> sessionStore) {
        this.sessionStore = sessionStore;
    }

    @Override
    public String calculateHeader(byte[] body, String serverNonce, String clientNonce) {
        // Blocks the calling thread until the store answers. A missing session or a missing secret
        // makes the method return null, so no header value is produced.
        SessionAuthentication authentication = sessionStore.get().blockingGet();
        if (authentication == null) {
            return null;
        }
        String secret = authentication.sharedSecretForCreatingAuthToken();
        if (secret == null) {
            return null;
        }
        String mac = new HeaderMacBuilder(secret, body, serverNonce, clientNonce).compute();
        return authentication.id() + mac;
    }
}
