package com.nortafen.sdk.support.protocol.delegate;

import com.nortafen.sdk.residential.persistence.LockFeatureInterface;
import com.nortafen.sdk.support.protocol.callback.LockVerifyPermissionCallback;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings;
import com.nortafen.sdk.support.protocol.model.certificate.PermissionCertificate;

import io.reactivex.Maybe;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * What the protocol delegates read from the phone's stores: its identity, the permissions and
 * secrets per reader, and the pending upgrade and settings.
 */
public interface DataDelegate {

    Set<LockFeatureInterface> getLockFeatures(UUID lockId);

    byte[] getMobileDevicePrivateEncryptionKey();

    byte[] getMobileDevicePublicCertificate();

    UUID getMobileDeviceUUID();

    PermissionCertificate getPermissionCertificateForUniKeyDevice(UUID deviceId);

    byte[] getSecretBetweenDeviceAndHardwareEncryptedForHardware(UUID hardwareId);

    String getUniKeyDevicePermissionId(UUID deviceId);

    PendingSettings getPendingSettings();

    Maybe<List<String>> getServerTimingInfoCertMaybe();

    int getUPCFirmwareChunkSize();

    byte[] getUpgradeHeader();

    byte[] getUpgradeImage();

    String getUpgradeVersion();

    byte[] getWebServerPublicCert();

    void verifyLockPermission(UUID hardwareDeviceId, String signature, byte[] readerData,
                              LockVerifyPermissionCallback verifyPermissionCallback);
}
