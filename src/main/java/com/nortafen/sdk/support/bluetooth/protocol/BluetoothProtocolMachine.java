package com.nortafen.sdk.support.bluetooth.protocol;

/**
 * The phone's side of the conversation with one reader over the GATT server: told of each
 * connection, read and write, it prepares the bytes to answer with.
 */
public interface BluetoothProtocolMachine {
    void handleConnection(boolean requireThirdPartyInteraction);

    void handleDisconnection(Boolean isWriteSuccessful);

    void handleEstablishConnectionFailure();

    byte[] getResponse();

    void prepareResponseForCommandReadRequest();

    void prepareResponseForDataReadRequest();

    void prepareResponseForDataWriteRequest(byte[] data);

    void prepareResponseForStatusWriteRequest(byte[] data);

    void readCertificateData();

    void writeCertificateData(byte[] data);
}
