package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.DbuClientChallengeResponseProtocolDelegate;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;

/**
 * The phone's side of the challenge the phone itself puts to the reader.
 */
class DbuClientChallengeDelegate implements DbuClientChallengeResponseProtocolDelegate {

    private final ConnectionInfo connectionInfo;
    private final CryptoDelegate cryptoDelegate;
    private final MessageBuffer transport;
    private final UniKeyProtocolCallbackManager callbackManager;

    DbuClientChallengeDelegate(ConnectionInfo connectionInfo, CryptoDelegate cryptoDelegate,
                               MessageBuffer transport, UniKeyProtocolCallbackManager callbackManager) {
        this.connectionInfo = connectionInfo;
        this.cryptoDelegate = cryptoDelegate;
        this.transport = transport;
        this.callbackManager = callbackManager;
    }
}
