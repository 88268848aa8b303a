/*
 * Abstract Moshi adapter factory whose create() returns the concrete AutoValue adapter factory.
 */
package com.nortafen.sdk.residential.network;

import com.squareup.moshi.JsonAdapter;

public abstract class JsonAdapterFactory implements JsonAdapter.Factory {

    public static JsonAdapter.Factory create() {
        return new AutoValueMoshi_JsonAdapterFactory();
    }

}
