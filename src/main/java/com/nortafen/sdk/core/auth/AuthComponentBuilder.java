/*
 * Empty Dagger component builder interface, implemented by the nested builder class in
 * DaggerAuthComponent.
 */
package com.nortafen.sdk.core.auth;

import dagger.Component;

@Component.Builder
public interface AuthComponentBuilder {

}
