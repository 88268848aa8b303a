package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.ChallengeResponseProtocolDelegate;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;

/**
 * The phone's side of the reader's challenge on one connection.
 */
class ChallengeResponseDelegate implements ChallengeResponseProtocolDelegate {

    private final ConnectionInfo connectionInfo;
    private final SdkDataStore dataStore;
    private final MessageBuffer transport;
    private final UniKeyProtocolCallbackManager callbackManager;

    ChallengeResponseDelegate(ConnectionInfo connectionInfo, SdkDataStore dataStore,
                              MessageBuffer transport, UniKeyProtocolCallbackManager callbackManager) {
        this.connectionInfo = connectionInfo;
        this.dataStore = dataStore;
        this.transport = transport;
        this.callbackManager = callbackManager;
    }
}
