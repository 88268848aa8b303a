/*
 * Contract for exposing the server's public certificate as a string.
 */
package com.nortafen.sdk.residential.network;

public interface ServerInfo {

    String serverPublicCertificate();
}
