package com.nortafen.sdk.residential.network.authorization;

/**
 * Makes the Authorization header of a request from its body and the two nonces; null when the
 * device has nothing to sign with.
 */
public interface AuthHeaderProvider {
    String calculateHeader(byte[] body, String serverNonce, String clientNonce);
}
