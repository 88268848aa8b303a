package com.nortafen.sdk.residential.persistence;

import java.util.Set;
import java.util.UUID;

/**
 * Keeps the locks this device knows of, loaded from the database.
 */
public interface LockManager {

    LockInterface getLock(String id);

    LockInterface getLock(UUID id);

    Set<LockInterface> getLocks();

    void putLock(LockInterface lock);

    Set<LockInterface> refresh();

    boolean removeLock(LockInterface lock);
}
