/*
 * Turns lock-list responses from the server into Key objects, one Key for each usable non-device
 * permission. adaptMultiLockResponse first runs checkResponse, which turns a failed HTTP response
 * into a typed exception, and then passes the body to buildKeys. adaptSingleLockResponse skips
 * that check and wraps its one lock in a one-item list first. buildKeys makes two passes over the
 * same locks: the first collects, for each lock, the device permission granted to this session's
 * certificate, and the second builds Keys and attaches that permission by lock id. The adapter
 * keeps no state between calls.
 */
package com.nortafen.sdk.residential.key.network;

import android.util.ArrayMap;

import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.error.DuplicateException;
import com.nortafen.sdk.residential.error.LimitReachedException;
import com.nortafen.sdk.residential.error.NetworkUnavailableException;
import com.nortafen.sdk.residential.error.NotAuthorizedException;
import com.nortafen.sdk.residential.error.UnknownErrorException;
import com.nortafen.sdk.residential.key.Hardware;
import com.nortafen.sdk.residential.key.Key;
import com.nortafen.sdk.residential.key.Permission;
import com.nortafen.sdk.residential.key.UpdatableKeyInfo;
import com.nortafen.sdk.residential.key.User;
import com.nortafen.sdk.support.crypto.KeyBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import retrofit2.Response;

/**
 * Converts JSON objects from the server into Key POJO.
 */
public class LockJsonAdapter {

    /**
     * Returns without throwing on any 2xx response. Otherwise the HTTP status is checked before
     * the numeric substatus header, so a 304 always yields NoNewDataException whatever the header
     * says.
     */
    private void checkResponse(Response json) throws NoNewDataException, NotAuthorizedException,
            UnknownErrorException, LimitReachedException, DuplicateException, NetworkUnavailableException {
        if (json.isSuccessful()) {
            return;
        }
        int code = json.code();
        // 304 is HTTP Not Modified, so it is reported as "no new data" rather than as an error.
        if (code == 304) {
            throw new NoNewDataException();
        }
        try {
            // The header lookup gives null when the header is absent, and Integer.parseInt throws
            // NumberFormatException on null or non-numeric text, which lands in the catch below.
            // Example: status 500 with substatus 60 gives DuplicateException, while status 500
            // with no header gives UnknownErrorException naming 500.
            String subcode = json.headers().get("X-unikey-response-substatuscode");
            int subcodeInt = Integer.parseInt(subcode);
            switch (subcodeInt) {
                case 30:
                case 190:
                case 240:
                    throw new NotAuthorizedException();
                case 60:
                    throw new DuplicateException();
                case 550:
                    throw new LimitReachedException();
                case 504:
                    throw new NetworkUnavailableException(new Exception("504 - Gateway timeout"));
            }
            // Reached for any parsed subcode not listed in the switch. The exceptions thrown
            // inside the switch are not NumberFormatException, so they pass through the catch
            // unchanged.
            throw new UnknownErrorException("unknown error code: " + subcodeInt);
        } catch (NumberFormatException numberFormatException) {
            throw new UnknownErrorException("unknown error with http status code: " + code);
        }
    }

    /**
     * body() is read only after checkResponse has accepted the response, so a non-2xx response
     * never reaches buildKeys.
     */
    public Collection<Key> adaptMultiLockResponse(
            SessionAuthentication authentication,
            Response<MultiLockJson> json
    ) throws NoNewDataException, NotAuthorizedException, UnknownErrorException,
            LimitReachedException, DuplicateException, NetworkUnavailableException {

        checkResponse(json);
        return buildKeys(authentication, json.body());
    }

    /**
     * Takes an already parsed lock with no HTTP status to check, so it goes straight to buildKeys
     * through a one-lock MultiLockJson.
     */
    public Collection<Key> adaptSingleLockResponse(
            SessionAuthentication authentication,
            SingleLockJson json
    ) {
        return buildKeys(authentication, MultiLockJson.create(json));
    }

    /**
     * The result keeps the order of the lock list, then of each lock's permission list. An empty
     * lock list gives an empty collection.
     */
    private Collection<Key> buildKeys(
            SessionAuthentication authentication,
            MultiLockJson json
    ) {
        // Grab the device permission out first. Its needed to create the other keys.
        Map<String, Permission> mapLockIdToDevicePermission = new ArrayMap<>();
        for (SingleLockJson singleLockJson : json.locks()) {
            for (PermissionJson permissionJson : singleLockJson.permissions()) {
                // The certificate is read again for each permission. Its UUID is compared with the
                // grantee id, so for an accepted device permission a grantee id that is not UUID
                // text makes UUID.fromString throw IllegalArgumentException.
                KeyBundle userKeyResponseCertificate = authentication.certificate();
                // All four tests must pass. The grantee null check comes before grantee().id(), so
                // a device permission with no grantee is skipped rather than dereferenced.
                if ("Device".equals(permissionJson.type())
                        && "Accepted".equals(permissionJson.status())
                        && permissionJson.grantee() != null
                        && userKeyResponseCertificate.getUuid().equals(UUID.fromString(permissionJson.grantee().id()))) {
                    Permission permission = Permission.builder()
                            .secretBetweenMobileDeviceAndHardwareEncryptedForHardware(
                                    permissionJson.secretBetweenDeviceAndHardwareEncryptedForHardware())
                            .secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice(
                                    permissionJson.secretBetweenDeviceAndHardwareEncryptedForMobileDevice())
                            .certificate(permissionJson.certificate())
                            .id(permissionJson.id())
                            .build();
                    // Keyed by the lock id string. If one lock has two matching device
                    // permissions, the later one replaces the earlier one.
                    mapLockIdToDevicePermission.put(singleLockJson.id(), permission);
                }
            }
        }

        // The three adapters are created once per call and reused for every permission.
        KeyTypeJsonAdapter keyTypeAdapter = new KeyTypeJsonAdapter();
        KeyStatusJsonAdapter keyStatusAdapter = new KeyStatusJsonAdapter();
        HardwareBoltStatusJsonAdapter boltStatusAdapter = new HardwareBoltStatusJsonAdapter();
        Collection<Key> result = new ArrayList<>();
        for (SingleLockJson singleLockJson : json.locks()) {
            for (PermissionJson permissionJson : singleLockJson.permissions()) {
                // Both users are read once here and null-checked just below, before any field of
                // theirs is used.
                UserJson grantee = permissionJson.grantee();
                UserJson grantor = permissionJson.grantor();
                // Skip 'Device' type permissions, 'Revoked' or 'Rejected' permissions and
                // permissions missing a grantee or grantor.
                if ("Device".equals(permissionJson.type())
                        || "Revoked".equals(permissionJson.status())
                        || "Rejected".equals(permissionJson.status())
                        || grantee == null
                        || grantor == null) {
                    continue;
                }

                // Adapt the hardware.
                Hardware hardware = Hardware.builder()
                        .stateTime(singleLockJson.boltStateTime())
                        .state(boltStatusAdapter.adaptFromJson(singleLockJson.boltState()))
                        .firmwareVersion(singleLockJson.firmwareVersion())
                        .firmwareUpdateAvailable("UpgradeAvailable".equals(singleLockJson.upgradeStatus()))
                        .id(UUID.fromString(singleLockJson.id()))
                        .build();

                // A new Hardware is built above for each kept permission, and
                // firmwareUpdateAvailable is true only for an exact string match, so a null
                // upgradeStatus gives false. The permission here is null when the first pass found
                // no accepted device permission for this session on this lock, and the Key is
                // still built with it.
                Permission permission = mapLockIdToDevicePermission.get(singleLockJson.id());

                // Adapt the grantee.
                User granteeAdapted = User.builder()
                        .username(grantee.username())
                        .firstName(grantee.profile() == null ? null : grantee.profile().firstName())
                        .lastName(grantee.profile() == null ? null : grantee.profile().lastName())
                        .id(permissionJson.grantee().id())
                        .build();

                // Adapt the grantor.
                User grantorAdapted = User.builder()
                        .username(grantor.username())
                        .firstName(grantor.profile() == null ? null : grantor.profile().firstName())
                        .lastName(grantor.profile() == null ? null : grantor.profile().lastName())
                        .id(grantor.id())
                        .build();

                // Adapt the schedule.
                JsonSchedule jsonSchedule = new JsonSchedule(permissionJson.start(),
                        permissionJson.end());

                // Status and type strings go through their adapters. The schedule comes from the
                // permission's raw start and end strings wrapped in JsonSchedule.
                UpdatableKeyInfo updatableKeyInfo = UpdatableKeyInfo.builder()
                        .keyname(permissionJson.name())
                        .status(keyStatusAdapter.adaptFromJson(permissionJson.status()))
                        .type(keyTypeAdapter.adaptFromJson(permissionJson.type()))
                        .schedule(KeyScheduleJsonAdapterKt.adaptFromJson(jsonSchedule))
                        .build();

                // Combines the per-permission parts with the lock-wide Hardware and device
                // Permission. The Key's id is the permission id, not the lock id.
                Key key = Key.builder()
                        .updatableKeyInfo(updatableKeyInfo)
                        .message(permissionJson.message())
                        .id(permissionJson.id())
                        .grantee(granteeAdapted)
                        .grantor(grantorAdapted)
                        .permission(permission)
                        .hardware(hardware)
                        .message(permissionJson.message())
                        .validTo(permissionJson.validTo())
                        .build();

                result.add(key);
            }
        }
        return result;
    }
}
