package com.nortafen.sdk.residential.persistence;

/**
 * A lock's firmware version and the upgrade the servers offer for it.
 */
public interface LockVersionInterface {
    String getVersion();

    boolean isUpgradeAvailable();

    String getUpgradeVersion();
}
