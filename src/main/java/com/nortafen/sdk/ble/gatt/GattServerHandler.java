/*
 * Answers GATT characteristic reads and writes by passing them to the BluetoothProtocolMachine
 * that the registry holds for the requesting device's MAC address, and sending back the machine's
 * response in chunks. devicePayloadSizes also serves as the set of connected devices:
 * STATE_CONNECTED adds an entry of 22 bytes, an MTU change resizes it, and sendResponse answers
 * only devices that have one. Certificate reads are paged by the server itself:
 * certificateBytesSent counts the bytes already sent to each device and replaces the offset the
 * client sends. Connection events are forwarded to weakly held listeners. When a device marked
 * pending disconnects while establishing is set, the handler reconnects through GattServerManager.
 */
package com.nortafen.sdk.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.nortafen.sdk.ble.core.exception.BluetoothOperationException;
import com.nortafen.sdk.support.bluetooth.protocol.BluetoothProtocolMachine;
import com.nortafen.sdk.support.bluetooth.protocol.ProtocolMachineRegistry;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class GattServerHandler extends BluetoothGattServerCallback {

    /**
     * Maps a MAC address to its protocol machine; each request and state callback returns early
     * when no machine is registered for the device.
     */
    private ProtocolMachineRegistry protocolProvider;
    /**
     * Held weakly; every use checks get() for null, and then either drops the response or reports
     * an establish failure.
     */
    private WeakReference<GattServerManager> sessionHandler;
    /**
     * Per-MAC count of certificate bytes already sent. It is created at 0 on the first certificate
     * read, reset to 0 by a certificate write, and removed on disconnect.
     */
    private HashMap<String, Integer> certificateBytesSent = new HashMap<>();
    /**
     * Cleared references are pruned the next time notifyListeners runs.
     */
    private HashSet<WeakReference<ConnectionListener>> listeners = new HashSet<>();
    
    /**
     * Per-MAC maximum response length. A key being present means the device is connected; the
     * value is 22 until onMtuChanged sets it to mtu - 1.
     */
    private HashMap<String, Integer> devicePayloadSizes = new HashMap<>();
    /**
     * Read and cleared by onConnectionStateChange. A connect passes it to the machine, and a
     * disconnect uses it to choose between reconnecting and reporting failure.
     */
    private boolean establishing = false;
    /**
     * MACs marked by markConnectionPending; when one of them disconnects, the handler takes the
     * reconnect path instead of reporting a normal disconnection.
     */
    private HashSet<String> pendingConnections = new HashSet<>();
    /**
     * Upper bound for negotiated MTUs; 0 means no cap.
     */
    private int mtu;

    public GattServerHandler(GattServerManager sessionHandler,
            ProtocolMachineRegistry protocolProvider, int mtu) {
        super();
        this.protocolProvider = protocolProvider;
        this.sessionHandler = new WeakReference<>(sessionHandler);
        this.mtu = mtu;
    }

    /**
     * Applies only to later onMtuChanged calls; sizes already recorded per device keep their
     * values.
     */
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public synchronized void addListener(ConnectionListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Listener callbacks run while this object's lock is held.
     */
    private synchronized void notifyListeners(BluetoothDevice device, boolean connected) {
        HashSet<WeakReference<ConnectionListener>> stale = new HashSet<>();
        for (WeakReference<ConnectionListener> weakListener : listeners) {
            ConnectionListener listener = weakListener.get();
            if (listener == null) {
                stale.add(weakListener);
            } else if (connected) {
                listener.onConnected(device);
            } else {
                listener.onDisconnected();
            }
        }

        // Stale references are removed after the loop, because removing from the HashSet while
        // iterating it would throw ConcurrentModificationException.
        for (WeakReference<ConnectionListener> staleRef : stale) {
            listeners.remove(staleRef);
        }
    }

    /**
     * Sends the part of payload that starts at offset, cut to the device's payload size. Example:
     * a 50-byte payload at offset 20 with size 22 sends bytes 20 to 41. It returns without sending
     * when the manager is gone, the device is null or the device has no size entry.
     */
    private synchronized void sendResponse(BluetoothDevice device, int requestId, int offset, byte[] payload, boolean useOffset)
            throws BluetoothOperationException {

        GattServerManager serverManager = sessionHandler.get();
        if (serverManager == null) {
            return;
        }

        if (device == null) {
            return;
        }

        String mac = device.getAddress();

        if (!devicePayloadSizes.containsKey(mac)) {
            return;
        }

        byte[] offsetBytes = null;
        // A null payload, a negative offset, or an offset at or past the end (for example 50 for a
        // 50-byte payload) sends an empty value with offset 0.
        if (payload != null && offset >= 0 && offset < payload.length) {
            offsetBytes = Arrays.copyOfRange(payload, offset, payload.length);
        } else {
            offset = 0;
        }

        Integer payloadSize = devicePayloadSizes.get(mac);
        if (offsetBytes != null && offsetBytes.length > payloadSize) {
            offsetBytes = Arrays.copyOf(offsetBytes, payloadSize);
        }

        if (offsetBytes == null) {
            offsetBytes = new byte[]{};
        }

        serverManager.sendResponse(device, requestId, offset, offsetBytes);

        // Only certificate reads advance the counter, and only once a counter exists. Example: 22
        // bytes sent at counter 44 leaves it at 66.
        if (useOffset && certificateBytesSent.containsKey(mac)) {
            int totalOffset = certificateBytesSent.get(mac) + offsetBytes.length;
            certificateBytesSent.put(mac, totalOffset);
        }
    }

    /**
     * Returns TRUE, and marks the device, only if it is currently connected.
     */
    public Boolean markConnectionPending(BluetoothDevice device) {
        if (device == null) {
            return Boolean.FALSE;
        }

        String mac = device.getAddress();
        if (mac == null) {
            return Boolean.FALSE;
        }

        if (devicePayloadSizes.containsKey(mac)) {
            Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,  "connection to device " + mac + "is pending");
            pendingConnections.add(mac);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The flag is used by the next connect or disconnect callback, which clears it.
     */
    public void setEstablishing(boolean establish) {
        this.establishing = establish;
    }
    
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "read request " + characteristic.getUuid());

        String mac = null;
        if (device != null) {
            mac = device.getAddress();
        }

        BluetoothProtocolMachine machine = protocolProvider.getMachine(mac);
        if (machine == null) {
            return;
        }

        // Characteristics are told apart by their upper 64 bits alone. For these UUIDs, those bits
        // hold the distinguishing short value; for example, the data characteristic's upper bits
        // are 0x0000097900001000.
        long uuid = characteristic.getUuid().getMostSignificantBits();

        // For the certificate, the client's offset is ignored and the server-side counter is used,
        // so after two 22-byte reads the third read starts at byte 44.
        if (uuid == GattUuids.CERTIFICATE_CHARACTERISTIC_UUID.getMostSignificantBits()) {
            if (!certificateBytesSent.containsKey(mac)) {
                certificateBytesSent.put(mac, 0);
            }

            offset = certificateBytesSent.get(mac);
        }

        // The machine builds a new response only at offset 0; reads at other offsets reuse the
        // buffered getResponse(). For the certificate, this happens only while the counter is 0.
        if (offset == 0) {
            if (uuid == GattUuids.COMMAND_CHARACTERISTIC_UUID.getMostSignificantBits()) {
                machine.prepareResponseForCommandReadRequest();
            } else if (uuid == GattUuids.DATA_CHARACTERISTIC_UUID.getMostSignificantBits()) {
                machine.prepareResponseForDataReadRequest();
            } else if (uuid == GattUuids.CERTIFICATE_CHARACTERISTIC_UUID.getMostSignificantBits()) {
                machine.readCertificateData();
            }
        }

        byte[] response = machine.getResponse();

        try {
            sendResponse(device, requestId, offset, response,
                    uuid == GattUuids.CERTIFICATE_CHARACTERISTIC_UUID.getMostSignificantBits());
        } catch (BluetoothOperationException e) {
            Unilog.wtf(UnikeyLogTags.BLUETOOTH_FAILURE, e, "error");
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                             boolean responseNeeded, int offset, byte[] payload) {
        Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "write request " + characteristic.getUuid());

        String mac = null;
        if (device != null) {
            mac = device.getAddress();
        }

        BluetoothProtocolMachine machine = protocolProvider.getMachine(mac);
        if (machine == null) {
            return;
        }

        // Writes to the command characteristic, or to any other UUID, are not passed to the
        // machine, but they are still answered when responseNeeded is true.
        long uuid = characteristic.getUuid().getMostSignificantBits();
        if (uuid == GattUuids.DATA_CHARACTERISTIC_UUID.getMostSignificantBits()) {
            machine.prepareResponseForDataWriteRequest(payload);
        } else if (uuid == GattUuids.STATUS_CHARACTERISTIC_UUID.getMostSignificantBits()) {
            machine.prepareResponseForStatusWriteRequest(payload);
        } else if (uuid == GattUuids.CERTIFICATE_CHARACTERISTIC_UUID.getMostSignificantBits()) {
            // Resetting the counter makes the next certificate read start again at byte 0, with a
            // fresh readCertificateData.
            certificateBytesSent.put(mac, 0);
            machine.writeCertificateData(payload);
        }

        if (offset != 0) {
            offset = Integer.MIN_VALUE;
        }

        // Because the payload is null, sendResponse answers with an empty value at offset 0.
        if (responseNeeded) {
            try {
                sendResponse(device, requestId, offset, null, false);
            } catch (BluetoothOperationException e) {
                Unilog.wtf(UnikeyLogTags.BLUETOOTH_FAILURE, e, "error");
            }
        }
    }


    /**
     * Descriptor requests, execute-write and service-added events are not routed to the protocol
     * machine.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded,
                                         int offset,
                                         byte[] value) {
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {

        if (device == null) {
            return;
        }

        // The reported MTU is capped by the configured one. Example: with a cap of 185 and a
        // reported 517, the size becomes 184.
        if (this.mtu != 0 && mtu > this.mtu) {
            mtu = this.mtu;
        }

        String mac = device.getAddress();
        // An MTU change that arrives before STATE_CONNECTED is dropped, so the device starts at 22
        // when it connects.
        if (!devicePayloadSizes.containsKey(mac)) {
            return;
        }
        devicePayloadSizes.put(mac, mtu - 1);
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        Unilog.d("onConnectionStateChange() called with: device = [" + device + "], status = [" + status + "], newState = [" + newState + "]");

        String mac = null;
        if (device != null) {
            mac = device.getAddress();
        }

        // Events for devices that have no registered machine are ignored, so the machine must be
        // in the registry before the device connects.
        BluetoothProtocolMachine machine = protocolProvider.getMachine(mac);
        if (machine == null) {
            return;
        }

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED: {
                // A repeated connected event for a device that already has an entry is ignored.
                if (devicePayloadSizes.containsKey(mac)) {
                    return;
                }
                notifyListeners(device, true);
                protocolProvider.putMachine(mac, machine);
                // The establishing flag is passed to the machine and then cleared, so only the
                // first connection after setEstablishing(true) sees it.
                machine.handleConnection(establishing);
                establishing = false;

                devicePayloadSizes.put(mac, 22);
                pendingConnections.remove(mac);
            }
            break;

            case BluetoothProfile.STATE_DISCONNECTED: {
                // A disconnect for a device never recorded as connected means the attempt failed.
                // Failure is reported only while establishing is set and either the manager is
                // gone or retryConnect returns false.
                if (!devicePayloadSizes.containsKey(mac)) {
                    GattServerManager retryManager = sessionHandler.get();
                    if (establishing && (retryManager == null || !retryManager.retryConnect(device))) {
                        establishing = false;
                        machine.handleEstablishConnectionFailure();
                    }
                    return;
                }

                notifyListeners(device, false);
                protocolProvider.removeMachine(mac);
                devicePayloadSizes.remove(mac);
                certificateBytesSent.remove(mac);

                // For a pending device, the machine sees handleDisconnection(false). If
                // establishing is set, the handler reconnects, and a missing manager or a
                // connectDevice exception reports an establish failure. A device that was not
                // pending gets handleDisconnection(true).
                if (pendingConnections.contains(mac)) {

                    machine.handleDisconnection(false);

                    GattServerManager serverManager = sessionHandler.get();
                    if (establishing && serverManager == null) {
                        establishing = false;
                        machine.handleEstablishConnectionFailure();
                    } else if (establishing) {
                        try {
                            serverManager.connectDevice(device);
                        } catch (BluetoothOperationException e) {
                            Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, e, "error");
                            establishing = false;
                            machine.handleEstablishConnectionFailure();
                        }
                    }

                } else {

                    machine.handleDisconnection(true);
                }
            }
        }
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
    }
}
