package com.nortafen.sdk.support.bluetooth.service;

import android.os.Bundle;

import java.util.UUID;

/**
 * What a scan looks for, carried in an intent's extras.
 */
final class ScanArguments {
    private static final String EXTRA_FILTER_UUID = "com.nortafen.support.bluetooth.service.EXTRA_FILTER_UUID";
    private static final String EXTRA_IDLE_SCAN = "com.nortafen.support.bluetooth.service.EXTRA_IDLE_SCAN";
    private static final String EXTRA_TIMEOUT = "com.nortafen.support.bluetooth.service.EXTRA_TIMEOUT";

    private final UUID filterUuid;
    private final boolean idleScan;
    /** Ms an idle scan leaves a reader alone after connecting to it; 0 keeps the current one. */
    private final long timeout;

    ScanArguments(UUID filterUuid, boolean idleScan) {
        this(filterUuid, idleScan, 0);
    }

    ScanArguments(UUID filterUuid, boolean idleScan, long timeout) {
        this.filterUuid = filterUuid;
        this.idleScan = idleScan;
        this.timeout = timeout;
    }

    static ScanArguments fromBundle(Bundle extras) {
        String uuid = extras != null ? extras.getString(EXTRA_FILTER_UUID) : null;
        boolean idle = extras == null || extras.getBoolean(EXTRA_IDLE_SCAN, true);
        long timeout = extras != null ? extras.getLong(EXTRA_TIMEOUT, 0) : 0;
        return new ScanArguments(uuid != null ? UUID.fromString(uuid) : null, idle, timeout);
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (filterUuid != null) {
            bundle.putString(EXTRA_FILTER_UUID, filterUuid.toString());
        }
        bundle.putBoolean(EXTRA_IDLE_SCAN, idleScan);
        bundle.putLong(EXTRA_TIMEOUT, timeout);
        return bundle;
    }

    UUID getFilterUuid() {
        return filterUuid;
    }

    boolean isIdleScan() {
        return idleScan;
    }

    long getTimeout() {
        return timeout;
    }
}
