package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stores what NetworkService fetched; NetworkService.initialize takes null to leave storage to the
 * app. NetworkService passes false as the flag when it stores one lock's changed permission.
 */
public interface Persister {
    void persistLock(Context context, JSONObject lock, boolean fullSync);

    void persistProfile(Context context, JSONObject profile);
}
