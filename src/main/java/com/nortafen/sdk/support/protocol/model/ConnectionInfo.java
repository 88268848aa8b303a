/*
 * Mutable per-connection holder for values exchanged with a lock during a session: client identity
 * and version, the latest nonces and status bytes, the shared secret and the client certificate.
 * It also holds the command currently being carried, either as raw bytes or as a Command. Getters
 * and setters store and return the same array references without copying, so a caller that
 * modifies an array after setting or getting it changes the stored state.
 * updateFromLockInformationCert refreshes the client nonce and, when available, the version from a
 * status certificate.
 */
package com.nortafen.sdk.support.protocol.model;

import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate;
import com.nortafen.sdk.support.protocol.model.commands.Command;

import java.util.UUID;

public class ConnectionInfo  {

    private UUID clientId;
    private byte[] latestClientNonce;
    private String clientVersion;
    private byte[] latestServerNonce;
    private byte[] latestClientStatus;
    private byte[] sharedSecret;
    private byte[] clientPublicCertificate;

    private byte[] multiByteCommand;

    private Command singleByteCommand;
    /**
     * Defaults to false until setContainsCanceledCommands is called, and is read back through
     * containsCanceledCommand.
     */
    private boolean containsCanceledCommands;

    public boolean containsCanceledCommand() {
        return containsCanceledCommands;
    }

    public UUID getClientId() {
        return clientId;
    }

    public byte[] getClientPublicCertificate() {
        return clientPublicCertificate;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public byte[] getLatestClientNonce() {
        return latestClientNonce;
    }

    public byte[] getLatestClientStatus() {
        return latestClientStatus;
    }

    public byte[] getLatestServerNonce() {
        return latestServerNonce;
    }

    public byte[] getMultiByteCommand() {
        return multiByteCommand;
    }

    public byte[] getSharedSecret() {
        return sharedSecret;
    }

    public Command getSingleByteCommand() {
        return singleByteCommand;
    }

    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    public void setClientPublicCertificate(byte [] clientPublicCertificate) {
        this.clientPublicCertificate = clientPublicCertificate;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setContainsCanceledCommands(Boolean result) {
        this.containsCanceledCommands = result;
    }

    public void setLatestClientNonce(byte[] latestClientNonce) {
        this.latestClientNonce = latestClientNonce;
    }

    public void setLatestClientStatus(byte [] latestClientStatus) {
        this.latestClientStatus = latestClientStatus;
    }

    public void setLatestServerNonce(byte[] nonce) {
        this.latestServerNonce = nonce;
    }

    public void setMultiByteCommand(byte[] command) {
        multiByteCommand = command;
    }

    public void setSharedSecret (byte[] sharedSecret){
        this.sharedSecret= sharedSecret;
    }

    public void setSingleByteCommand(Command command) {

        singleByteCommand = command;
    }

    public void updateFromLockInformationCert(DeviceStatusCertificate lockInformationCertificate) {
        Unilog.d("handling result");
        // The client nonce is always replaced by what getData returns for 23, even when that is
        // null, unlike the version below.
        setLatestClientNonce(lockInformationCertificate.getData((byte) 23));

        //Update the current firmware version if it is present
        if (lockInformationCertificate.getFirmwareVersion() != null) {
            setClientVersion(lockInformationCertificate.getFirmwareVersion());
        }
    }
}
