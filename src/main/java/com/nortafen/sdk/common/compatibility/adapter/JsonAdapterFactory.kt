package com.nortafen.sdk.common.compatibility.adapter

import com.squareup.moshi.JsonAdapter

/** Entry point for the subsystem's own `JsonAdapter`s. */
abstract class JsonAdapterFactory : JsonAdapter.Factory {

    /**
     * Each create() call returns a new instance of the generated factory.
     */
    companion object {

        /** Returns the generated adapter factory. */
        @JvmStatic
        fun create(): JsonAdapter.Factory = AutoValueMoshi_JsonAdapterFactory()
    }
}
