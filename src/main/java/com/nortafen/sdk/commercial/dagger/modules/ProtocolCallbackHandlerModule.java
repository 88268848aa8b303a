package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.support.protocol.callback.BaseCallback;

import dagger.Module;
import dagger.multibindings.Multibinds;

import java.util.Set;

/**
 * Declares the set of protocol callbacks; the commercial SDK adds none of its own.
 */
@Module
public abstract class ProtocolCallbackHandlerModule {
    @Multibinds
    abstract Set<BaseCallback<?>> multibindsBaseCallback();
}
