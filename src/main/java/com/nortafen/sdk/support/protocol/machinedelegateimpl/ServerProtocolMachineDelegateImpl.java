/*
 * Drives the phone side of one reader connection through the hooks a state machine calls.
 * onConnect must come first: it replaces the ConnectionInfo and builds the certificate provider,
 * signer and both delegates around that one object, so the client id and secret that
 * certificateWritten sets later reach all of them. The verify and result hooks then hand the
 * transport's current bytes to those delegates. Called before any onConnect, they would find the
 * delegates still null.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.core.statemachine.Machine;
import com.nortafen.sdk.protocol.statemachine.ServerProtocolMachineDelegate;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.CertProvider;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.LoggingCertificateSigner;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.ResultCertificateDelegate;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.ServerVerifiedStateDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommands;
import com.nortafen.sdk.support.util.UuidUtil;

import java.util.UUID;

/**
 * The phone's side of the certificate exchange on one connection. The reader names itself in the
 * certificates it writes (tag 49); that id is the connection's client id, and the secret stored for
 * it signs the exchange. The reader's answer to the verify request goes to the server-verified state;
 * its result certificate to the result handlers.
 */
public class ServerProtocolMachineDelegateImpl implements ServerProtocolMachineDelegate {

    private final DataDelegate dataDelegate;
    private final CryptoDelegate cryptoDelegate;
    /**
     * getData supplies the reader's bytes that certificateWritten and the verify and result hooks
     * parse.
     */
    private final MessageBuffer transport;
    private final UniKeyProtocolCallbackManager callbackManager;
    /**
     * Its first command goes into each new ConnectionInfo, and the result delegate gets the whole
     * set.
     */
    private final PendingCommands pendingCommands;
    /**
     * Rebuilt per client id in certificateWritten; its bytes become the connection's shared
     * secret.
     */
    private final Secret.Builder secretBuilder;
    private final SdkDataStore dataStore;
    /**
     * Replaced on each onConnect; everything built there shares this instance until the next
     * connect.
     */
    private ConnectionInfo connectionInfo = new ConnectionInfo();
    private ServerVerifiedStateDelegate serverVerified;
    private ResultCertificateDelegate resultCertificate;

    public ServerProtocolMachineDelegateImpl(DataDelegate dataDelegate, CryptoDelegate cryptoDelegate,
                                             MessageBuffer transport, UniKeyProtocolCallbackManager callbackManager,
                                             PendingCommands pendingCommands, Secret.Builder secretBuilder,
                                             SdkDataStore dataStore) {
        this.dataDelegate = dataDelegate;
        this.cryptoDelegate = cryptoDelegate;
        this.transport = transport;
        this.callbackManager = callbackManager;
        this.pendingCommands = pendingCommands;
        this.secretBuilder = secretBuilder;
        this.dataStore = dataStore;
    }

    public UUID getClientId() {
        return connectionInfo.getClientId();
    }

    @Override
    public void onConnect() {
        // A fresh object per connection, so a previous reader's client id and secret do not carry
        // over.
        connectionInfo = new ConnectionInfo();
        connectionInfo.setSingleByteCommand(pendingCommands.getFirst());
        CertProvider certProvider = new CertProvider(dataDelegate.getMobileDeviceUUID(), connectionInfo);
        LoggingCertificateSigner certSigner = new LoggingCertificateSigner(connectionInfo, cryptoDelegate, dataStore);
        serverVerified = new ServerVerifiedStateDelegate(transport, dataDelegate, callbackManager, connectionInfo,
                certProvider, certSigner, dataStore);
        resultCertificate = new ResultCertificateDelegate(callbackManager, transport, dataDelegate, connectionInfo,
                certProvider, certSigner, pendingCommands, dataStore);
    }

    @Override
    public void onDisconnect() { }

    @Override
    public void readCertificate() {
        transport.send(new byte[]{});
    }

    @Override
    public void certificateWritten() {
        // Tag 49 holds the reader's id. Absent or truncated data gives null, since the parser
        // drops fields that are cut short.
        byte[] id = new UniKeyCertificate(transport.getData()).getData((byte) 49);
        // Fewer than 16 bytes leave the id and secret unset. toUuid reads exactly the first 16, so
        // a 20-byte value uses bytes 0 to 15.
        if (id != null && id.length >= 16) {
            connectionInfo.setClientId(UuidUtil.toUuid(id));
            // Reads the id back after setting it, so the secret is built for the id just stored.
            connectionInfo.setSharedSecret(secretBuilder.setClientId(connectionInfo.getClientId()).build().getBytes());
        }
    }

    @Override
    public void sendVerifyRequest() {
        serverVerified.sendVerifyRequest();
    }

    @Override
    public void onVerifyPermissionCertificate(Machine machine) {
        serverVerified.onVerifyPermissionCertificate(machine, transport.getData());
    }

    /**
     * Result processing shares the connectionInfo, signer and pending commands set up in
     * onConnect.
     */
    @Override
    public void onResultCertificate(Machine machine) {
        // No firmware image goes out on this connection.
        resultCertificate.processResultCertificate(machine, transport.getData(), null);
    }
}
