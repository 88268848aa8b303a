package com.nortafen.sdk.residential.persistence;

/**
 * A feature a lock reports, by its numeric type, and whether it is available.
 */
public interface LockFeatureInterface {
    int getType();

    boolean isAvailable();
}
