/*
 * Turns a status string into a Key.Status by exact, case-sensitive match against four names. Null
 * returns null. Any other string, such as "pending", throws IllegalArgumentException instead of
 * returning a default.
 */
package com.nortafen.sdk.residential.key.network;

import com.nortafen.sdk.residential.key.Key;

public class KeyStatusJsonAdapter {
    public Key.Status adaptFromJson(String status) {
        if (status == null) {
            return null;
        }

        switch (status) {
            case "Pending":
                return Key.Status.Pending;
            case "Accepted":
                return Key.Status.Accepted;
            case "Revoked":
                return Key.Status.Revoked;
            case "Rejected":
                return Key.Status.Rejected;
            default:
                throw new IllegalArgumentException();
        }
    }
}
