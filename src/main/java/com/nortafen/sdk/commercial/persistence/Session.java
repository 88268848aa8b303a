package com.nortafen.sdk.commercial.persistence;

/**
 * The registered device's stay with the servers; ending it forgets what the device stored.
 */
public interface Session {
    void end();
}
