/*
 * Drives one Bluetooth session with a lock by pairing a device-side and a server-side protocol
 * machine that share a single ReceiveBuffer. handleConnection must run first: it builds the
 * pending commands, creates the buffer, both delegates and both machines, then connects them
 * according to the first pending command's type. Later write requests store the incoming bytes in
 * the buffer before notifying the relevant machine, and getResponse returns whatever was last sent
 * through that buffer. Every other entry point catches NullPointerException and only logs it, so a
 * call made before handleConnection is logged rather than thrown, and getResponse returns null.
 */
package com.nortafen.sdk.support.protocol.model;

import com.nortafen.sdk.protocol.statemachine.DeviceProtocolMachine;
import com.nortafen.sdk.protocol.statemachine.ProtocolMachineHandler;
import com.nortafen.sdk.protocol.statemachine.ServerProtocolMachine;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.bluetooth.protocol.BluetoothProtocolMachine;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.EstablishConnectionFailureCallback;
import com.nortafen.sdk.support.protocol.callback.ProtocolMachineConnectCallback;
import com.nortafen.sdk.support.protocol.callback.ProtocolMachineDisconnectCallback;
import com.nortafen.sdk.support.protocol.callback.TouchToOpenBeginCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.DeviceConnectionProtocolMachineDelegateImpl;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.ServerProtocolMachineDelegateImpl;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommands;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder;
import com.nortafen.sdk.support.util.ByteUtil;

import javax.inject.Inject;

public class UniKeyDefaultProtocolMachine implements BluetoothProtocolMachine {
    
    private final DataDelegate dataDelegate;
    private final CryptoDelegate cryptoDelegate;
    private final SdkDataStore dataStore;

    private MessageBuffer.ReceiveBuffer responseBuffer;
    private ProtocolMachineHandler deviceMachine;
    private ServerProtocolMachine serverMachine;
    private ServerProtocolMachineDelegateImpl serverDelegate;

    private final PendingCommandsBuilder pendingCommandsBuilder;
    private final Secret.Builder secretBuilder;

    /**
     * Set by handleConnection when third-party interaction is required, or by
     * writeCertificateData. It is cleared only when a disconnection reports a successful write,
     * which is the only place the disconnect callback fires.
     */
    private boolean disconnectCallbackPending = false;
    
    private UniKeyProtocolCallbackManager callbackManager;

    @Inject
    UniKeyDefaultProtocolMachine(
            DataDelegate dataDelegate,
            CryptoDelegate cryptoDelegate,
            UniKeyProtocolCallbackManager callbackManager,
            PendingCommandsBuilder pendingCommandsBuilder,
            Secret.Builder secretBuilder,
            SdkDataStore dataStore
    ) {
        this.dataDelegate = dataDelegate;
        this.cryptoDelegate = cryptoDelegate;
        this.callbackManager = callbackManager;
        this.pendingCommandsBuilder = pendingCommandsBuilder;
        this.secretBuilder =  secretBuilder;
        this.dataStore = dataStore;
    }

    @Override
    public void handleConnection(boolean requireThirdPartyInteraction) {
        try {
            pendingCommandsBuilder.setUseTargetCommands(requireThirdPartyInteraction);
            PendingCommands pendingCommands = pendingCommandsBuilder.build();

            // Each connection gets a fresh buffer and fresh machines, replacing those of any
            // earlier connection. The same buffer and pending commands go to both delegates, so
            // the device and server sides see the same received bytes.
            responseBuffer = new MessageBuffer.ReceiveBuffer();
            deviceMachine = new DeviceProtocolMachine(
                    new DeviceConnectionProtocolMachineDelegateImpl(
                            dataDelegate, cryptoDelegate,
                            responseBuffer, callbackManager,
                            pendingCommands, secretBuilder, dataStore
                    )
            );
            serverDelegate = new ServerProtocolMachineDelegateImpl(
                    dataDelegate, cryptoDelegate,
                    responseBuffer, callbackManager,
                    pendingCommands, secretBuilder, dataStore
            );
            serverMachine = new ServerProtocolMachine(serverDelegate);

            // If getFirst() returns null, the resulting NullPointerException is caught below
            // before the flag update, so no disconnect callback is armed for this connection.
            handleInteractionState(pendingCommands.getFirst().getType());


            if (requireThirdPartyInteraction) {
                disconnectCallbackPending = true;
            }
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }

    @Override
    public void handleDisconnection(Boolean isWriteSuccessful) {
        try {
            Unilog.v (UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Disconnecting from device");
            deviceMachine.disconnect();
            serverMachine.disconnect();

            // Both machines are disconnected first, whether or not the callback then fires.
            // Short-circuit evaluation means isWriteSuccessful is unboxed only when a callback is
            // pending, and the client id comes from the server delegate of the current connection.
            if (disconnectCallbackPending && isWriteSuccessful) {
                Unilog.e("zTrace ProtocolMachineDisconnectCallback - handleDisconnection");
                disconnectCallbackPending = false;
                callbackManager.fireCallback(ProtocolMachineDisconnectCallback.class, serverDelegate.getClientId());
            }
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }

    @Override
    public void handleEstablishConnectionFailure() {
        try {
            Unilog.v (UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Connection attempt failed to device");
            callbackManager.fireCallback(EstablishConnectionFailureCallback.class, null);
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }
    
    @Override
    public byte[] getResponse() {
        if (responseBuffer == null) {
            return null;
        }

        // Nothing in this class calls send; the buffer is handed to both delegates, so this
        // returns the bytes they last sent, or null before anything was sent.
        return responseBuffer.getLastSent();
    }

    @Override
    public void prepareResponseForCommandReadRequest() {
        try {
            deviceMachine.commandReadRequested(0);
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }
    
    @Override
    public void prepareResponseForDataReadRequest() {
        try {
            deviceMachine.dataReadRequested(0, 0);
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }
    
    @Override
    public void prepareResponseForDataWriteRequest(byte[] data) {
        try {
            // The incoming bytes are stored before dataWritten, so the machine is notified only
            // after the buffer holds them; the status write below follows the same order.
            responseBuffer.receive(data);

            deviceMachine.dataWritten(0, 0);
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }
    
    @Override
    public void prepareResponseForStatusWriteRequest(byte[] data) {
        try {
            responseBuffer.receive(data);
            
            deviceMachine.statusWritten(0);
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }

    @Override
    public void readCertificateData() {
        try {
            serverMachine.readCertificate();
        } catch(NullPointerException e) {
            Unilog.e( "zTrace Read certificate data error: " + e);
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }
    
    @Override
    public void writeCertificateData(byte[] data) {
        try {
            // The disconnect callback is armed before the data is stored, so it stays armed even
            // if the following calls throw and the exception is only logged.
            disconnectCallbackPending = true;
            responseBuffer.receive(data);
            serverMachine.certificateWritten();
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }
    
    private void handleInteractionState(Byte type) {
        try {
            Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Connecting to device with interaction state: " + ByteUtil.unsignedByteToString(type));

            // type is a Byte, so these comparisons unbox it; a null type throws and is caught
            // below before either machine connects. The two audit actions are mutually exclusive
            // and run before connect.
            if (type == 21) {
                deviceMachine.pushAuditCertificate();
            } else if (type == -101) {
                deviceMachine.auditStorageCleared();
            }
            // The device side connects before the server side, and the connect callback fires
            // after both and before any touch-to-open callback.
            deviceMachine.connect();
            serverMachine.connect();
            callbackManager.fireCallback(ProtocolMachineConnectCallback.class, null);

            // 16 is the touch-to-open interaction state
            if (type == 16) {
                callbackManager.fireCallback(TouchToOpenBeginCallback.class, null);
            }
        } catch(NullPointerException e) {
            Unilog.wtf(UnikeyLogTags.DATA_STATE, e, "error: ");
        }
    }

}
