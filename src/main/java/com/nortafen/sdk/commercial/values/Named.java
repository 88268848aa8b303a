package com.nortafen.sdk.commercial.values;

/**
 * Something shown by name.
 */
public interface Named {
    String getName();
}
