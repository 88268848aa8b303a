package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.FirmwareUpgradeProtocolDelegate;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;

/**
 * Sends a firmware image to the reader. Until the reader confirms the image the upgrade is not
 * complete, and a disconnect then reports it as failed.
 */
class FirmwareUpgradeHandler implements FirmwareUpgradeProtocolDelegate {

    private final MessageBuffer transport;
    private final DataDelegate dataDelegate;
    private final CryptoDelegate cryptoDelegate;
    private final ConnectionInfo connectionInfo;
    private final UniKeyProtocolCallbackManager callbackManager;
    private boolean complete = false;

    FirmwareUpgradeHandler(MessageBuffer transport, DataDelegate dataDelegate, CryptoDelegate cryptoDelegate,
                           ConnectionInfo connectionInfo, UniKeyProtocolCallbackManager callbackManager) {
        this.transport = transport;
        this.dataDelegate = dataDelegate;
        this.cryptoDelegate = cryptoDelegate;
        this.connectionInfo = connectionInfo;
        this.callbackManager = callbackManager;
    }

    boolean isComplete() {
        return complete;
    }
}
