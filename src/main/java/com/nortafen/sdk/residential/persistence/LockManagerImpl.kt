/*
 * Holds an in-memory set of locks that is loaded lazily from the database. Lookups, additions and
 * removals all go through getLocks(). On first use, getLocks() calls refresh(). After that, it
 * returns the same set until refresh() replaces it.
 */
package com.nortafen.sdk.residential.persistence

import com.nortafen.sdk.common.persistence.Database
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore

import java.util.UUID
import java.util.concurrent.ConcurrentSkipListSet

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps track of [LockInterface]s based on key information retrieved from the database.
 */
@Singleton
internal class LockManagerImpl
@Inject
constructor(private val database: Database) : LockManager {

    // The set stays null until first use. ConcurrentSkipListSet orders its elements by natural
    // ordering, so stored locks must be comparable with each other.
    private var locks: ConcurrentSkipListSet<LockInterface>? = null

    override fun getLock(id: String): LockInterface? {
        // The lookup is a linear scan that compares string ids.
        return getLocks().find { it.id == id }
    }

    override fun getLock(id: UUID): LockInterface? {
        return getLock(id.toString())
    }

    override fun getLocks(): MutableSet<LockInterface> = locks ?: refresh()

    // A lock whose id is already present is merged into the existing entry rather than added. This
    // avoids keeping two objects for one lock.
    override fun putLock(lock: LockInterface?) {
        lock?.run {
            val existing = getLock(id)
            if (existing != null) {
                existing.merge(lock)
            } else {
                getLocks().add(lock)
            }
        }
    }

    // Each call replaces the whole set with fresh database contents. Locks added only through
    // putLock and not saved to the database are dropped.
    override fun refresh(): MutableSet<LockInterface> {
        val newLocks = ConcurrentSkipListSet<LockInterface>(LockAndPermissionStore.getLocks(database))
        locks = newLocks
        return newLocks
    }

    // Removal relies on the set's ordering to find the element, not on matching the id.
    override fun removeLock(lock: LockInterface?): Boolean =
            getLocks().remove(lock)
}
