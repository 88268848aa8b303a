/*
 * Interface with no members; the auth module provides it through OidcClientFactory for a given
 * base URL.
 */
package com.nortafen.sdk.core.auth;

public interface OidcClient {
}
