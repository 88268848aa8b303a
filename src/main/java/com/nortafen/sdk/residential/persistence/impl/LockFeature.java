package com.nortafen.sdk.residential.persistence.impl;

import android.database.Cursor;

import com.nortafen.sdk.residential.persistence.LockFeatureInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * A row of the LockFeatures table; available is stored as "YES" or "NO".
 */
public class LockFeature implements LockFeatureInterface {
    private final int type;
    private final boolean available;

    public LockFeature(int type, boolean available) {
        this.type = type;
        this.available = available;
    }

    /**
     * Reads every remaining row of the cursor; the caller closes it.
     */
    public static Set<LockFeatureInterface> fromCursor(Cursor cursor) {
        Set<LockFeatureInterface> features = new HashSet<>();
        while (cursor.moveToNext()) {
            features.add(new LockFeature(cursor.getInt(cursor.getColumnIndex("feature")),
                    "YES".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("available")))));
        }
        return features;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }
}
