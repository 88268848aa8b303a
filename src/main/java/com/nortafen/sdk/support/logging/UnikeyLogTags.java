package com.nortafen.sdk.support.logging;

/**
 * Tags under which the SDK logs, by subject and kind (state or failure).
 */
public final class UnikeyLogTags {
    public static final String UNIKEY_SDK = "UniKeySdk";
    public static final String DATA_STATE = "DataState";
    public static final String DATA_FAILURE = "DataFailure";
    public static final String DATA_CONTENTS = "DataContents";
    public static final String NETWORK_FAILURE = "NetworkFailure";
    public static final String BLUETOOTH_STATE = "BluetoothState";
    public static final String BLUETOOTH_FAILURE = "BluetoothFailure";
    public static final String ACCESS_CONTROL_DEVICE_COMM_STATE = "AccessControlDeviceCommState";
    public static final String ACCESS_CONTROL_DEVICE_COMM_FAILURE = "AccessControlDeviceCommFailure";

    private UnikeyLogTags() {
    }
}
