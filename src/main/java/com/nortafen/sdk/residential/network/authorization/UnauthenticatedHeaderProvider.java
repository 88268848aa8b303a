package com.nortafen.sdk.residential.network.authorization;

import com.nortafen.sdk.ApplicationInfo;

import javax.inject.Inject;

/**
 * Signs requests as the application itself, using its id and secret rather than a user session.
 */
public class UnauthenticatedHeaderProvider implements AuthHeaderProvider {
    private final String appId;
    private final String secret;

    @Inject
    public UnauthenticatedHeaderProvider(ApplicationInfo applicationInfo) {
        this.appId = applicationInfo.getId();
        this.secret = applicationInfo.getSecret();
    }

    /**
     * Constructs an UnauthenticatedHeaderProvider from an application id and secret.
     *
     * @param applicationId The appId of the calling application.
     * @param applicationSecret The secret of the calling application.
     */
    @Deprecated
    public UnauthenticatedHeaderProvider(String applicationId, String applicationSecret) {
        this.appId = applicationId;
        this.secret = applicationSecret;
    }

    @Override
    public String calculateHeader(byte[] body, String serverNonce, String clientNonce) {
        HeaderMacBuilder header = new HeaderMacBuilder(secret, body, serverNonce, clientNonce);
        return String.format("Unikey-Application %s%s", appId, header.compute());
    }
}
