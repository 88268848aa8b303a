/*
 * Turns a key type string into a Key.Type, but the names do not all match: "Guest" yields Anytime,
 * "TimeLimited" yields Scheduled and "Free" yields Guest. Null returns null, and any unlisted
 * string yields Unknown instead of throwing.
 */
package com.nortafen.sdk.residential.key.network;

import com.nortafen.sdk.residential.key.Key;

public class KeyTypeJsonAdapter {
    public Key.Type adaptFromJson(String type) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case "Admin":
                return Key.Type.Admin;
            case "Guest":
                return Key.Type.Anytime;
            case "TimeLimited":
                return Key.Type.Scheduled;
            case "Owner":
                return Key.Type.Owner;
            case "Free":
                return Key.Type.Guest;
            default:
                return Key.Type.Unknown;
        }
    }
}
