/*
 * Empty Dagger component builder interface, implemented by the nested builder class that
 * DaggerBluetoothComponent.builder() returns.
 */
package com.nortafen.sdk.core;

import dagger.Component;

@Component.Builder
public interface BluetoothComponentBuilder {
}
