/*
 * Runs the lock-settings exchange over signed certificates. CertProvider builds each certificate,
 * LoggingCertificateSigner signs it, and the MessageBuffer sends it. On each reply the certificate
 * is verified, the client nonce it carries is stored in ConnectionInfo, and the parsed
 * DeviceSetting list is reported through the callback manager. The queryPending flag, shared by
 * startSettingsQuery and handleSettingsQuery, decides whether a reply counts as a query result or
 * an update. handleSettingsUpdate checks PendingSettings to tell the Machine whether to send the
 * next setting or finish.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.Machine;
import com.nortafen.sdk.common.DeviceSetting;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.LockSettingsUpdateCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.CertProvider;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.LoggingCertificateSigner;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.ResultCodeKt;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.DeviceSettingsReader;
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;

import java.util.List;

class DeviceSettingsMachineDelegate {

    /**
     * Starts true, so the first reply that handleSettingsQuery handles goes to the query-result
     * callback. handleSettingsQuery clears it after that, and startSettingsQuery sets it again.
     */
    private boolean queryPending = true;

    private final ConnectionInfo connectionInfo;
    private final UniKeyProtocolCallbackManager callbackManager;
    private final PendingSettings pendingSettings;
    private final MessageBuffer transport;
    private final LoggingCertificateSigner certificateSigner;
    private final SdkDataStore dataStore;
    private final CertProvider certProvider;

    DeviceSettingsMachineDelegate(UniKeyProtocolCallbackManager callbackManager, ConnectionInfo connectionInfo, PendingSettings pendingSettings, MessageBuffer transport, SdkDataStore dataStore, CertProvider certProvider, LoggingCertificateSigner certificateSigner) {
        this.certificateSigner = certificateSigner;
        this.callbackManager = callbackManager;
        this.connectionInfo = connectionInfo;
        this.pendingSettings = pendingSettings;
        this.transport = transport;
        this.dataStore = dataStore;
        this.certProvider = certProvider;
    }

    // Returns true when the certificate was rejected and the session is being closed.
    private boolean verifyCertificate(Machine protocolState, UniKeyCertificate certificate) {
        // A certificate is rejected in two cases: the signer fails to verify it, or it verifies
        // but handleResultCode returns true for its result code. Only a verified certificate whose
        // result-code handling returns false gives false, and then nothing is sent.
        if (certificateSigner.verifyCertificate(certificate)
                    && !ResultCodeKt.handleResultCode(connectionInfo, dataStore, callbackManager, certificate.getResult())) {
            return false;
        }
        // On rejection a zero-type certificate is sent to the lock before the state machine is
        // told to disconnect.
        sendCertificate();
        protocolState.disconnect();
        return true;
    }

    private void sendCertificate() {
        transport.send(certProvider.buildCertificateWithZeroType().asByteArray());
    }

    /**
     * Each query uses a newly built certificate; the two fixed data entries are added before the
     * certificate is signed and sent.
     */
    private void sendSettingsQuery() {
        UniKeyCertificate certificate = certProvider.buildCertificate();
        certificate.putData((byte) -80, (byte) -80);
        certificate.putData((byte) -74, (byte) 0);
        certificateSigner.signCertificate(certificate);
        transport.send(certificate.asByteArray());
    }

    private boolean hasMoreSettings() {
        return !pendingSettings.isFinished();
    }
    /**
     * The query goes out first, then the flag is re-armed so the next reply handled by
     * handleSettingsQuery is reported as a query result.
     */
    void startSettingsQuery() {
        sendSettingsQuery();

        queryPending = true;
    }

    /**
     * The connection's single-byte command fills the certificate, which is signed and sent; the
     * machine is then left waiting for the lock's response.
     */
    void sendDiqrCommand(Machine machine) {
        UniKeyCertificate certificate = certProvider.buildCertificate();
        connectionInfo.getSingleByteCommand().populateDiqr(certificate, connectionInfo);
        certificateSigner.signCertificate(certificate);

        transport.send(certificate.asByteArray());
        machine.awaitResponse();
    }

    void handleSettingsQuery(Machine protocolState, byte[] responseBytes) {

        UniKeyCertificate responseCert = new UniKeyCertificate(responseBytes);
        if (verifyCertificate(protocolState, responseCert)) {
            Unilog.i("xPrince DeviceSettingsBridge: Handling Error and disconnecting");
            protocolState.disconnect();
        } else {
            // Data entry 23 of the reply becomes the latest client nonce on ConnectionInfo before
            // the settings are parsed and reported.
            byte[] latestClientNonce = responseCert.getData((byte) 23);
            connectionInfo.setLatestClientNonce(latestClientNonce);
            List<DeviceSetting> processedResults = DeviceSettingsReader.readSettings(responseCert);

            // Only the first reply after startSettingsQuery goes to
            // LockSettingsQueryResultCallback. Any later reply handled here goes to
            // LockSettingsUpdateCallback until the flag is set again.
            if (queryPending) {
                Unilog.i("xPrince DeviceSettingsBridge: LockSettings QUERY Result Callback");
                callbackManager.fireCallback(LockSettingsQueryResultCallback.class, processedResults);
                queryPending = false;
            } else {
                Unilog.i("xPrince DeviceSettingsBridge: LockSettings UPDATE Callback");
                callbackManager.fireCallback(LockSettingsUpdateCallback.class, processedResults);
            }
        }
    }

    /**
     * Builds, signs and sends the same populateDiqr certificate as sendDiqrCommand, then waits for
     * the response.
     */
    void sendDiqrRequest(Machine machine) {
        UniKeyCertificate certificate = certProvider.buildCertificate();
        connectionInfo.getSingleByteCommand().populateDiqr(certificate, connectionInfo);
        certificateSigner.signCertificate(certificate);

        transport.send(certificate.asByteArray());
        machine.awaitResponse();
    }

	void handleSettingsUpdate(Machine protocolState, byte[] responseBytes) {
        UniKeyCertificate responseCert = new UniKeyCertificate(responseBytes);
        if (verifyCertificate(protocolState, responseCert)) {
            protocolState.disconnect();
        } else {
            // The update callback fires only when the reply actually carries settings; the nonce
            // below is stored in either case.
            if (DeviceSettingsReader.containsSettings(responseCert)) {
                List<DeviceSetting> processedResults = DeviceSettingsReader.readSettings(responseCert);

                callbackManager.fireCallback(LockSettingsUpdateCallback.class,
                    processedResults);
            }
            byte[] latestClientNonce = responseCert.getData((byte) 23);
            connectionInfo.setLatestClientNonce(latestClientNonce);

            // PendingSettings decides whether to continue: while it is not finished the machine
            // sends the next setting, and otherwise the machine finishes.
            if (hasMoreSettings()) {
                protocolState.sendNextSetting();
            } else {
                protocolState.finish();
            }
        }
    }
}
