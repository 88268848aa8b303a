/*
 * Fetches the device's credentials from the network, then fetches the permissions of each
 * credential in CREATED status. It reconciles the local permissions and shared secrets with what
 * came back, saves each returned permission, and finally emits the original credential list
 * unchanged. Any error along the way is logged and turned into an empty completion, so get() never
 * signals an error to its subscriber.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.network.wallet.values.Permission;
import com.nortafen.sdk.common.Pair;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.common.rxadapter.Notification;
import com.nortafen.sdk.common.sync.DataSource;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkDeviceCredentialDataSource implements DataSource<List<DeviceCredential>> {
    private final DeviceCredentialClient deviceCredentialClient;

    private final UniKeyDatabase uniKeyDatabase;

    private final SdkDataStore sdkDataStore;

    @Inject
    NetworkDeviceCredentialDataSource(DeviceCredentialClient deviceCredentialClient,
                                      UniKeyDatabase uniKeyDatabase,
                                      SdkDataStore sdkDataStore) {
        this.deviceCredentialClient = deviceCredentialClient;
        this.uniKeyDatabase = uniKeyDatabase;
        this.sdkDataStore = sdkDataStore;
    }

    @Override
    public Maybe<List<DeviceCredential>> get() {
        // The emitted list includes credentials of every status, not just those whose permissions
        // were fetched. A failure cannot be told apart from having no data, because both end as an
        // empty completion.
        return deviceCredentialClient.getCredentials()
                .flatMap(this::fetchPermissions)
                .doOnError(NetworkDeviceCredentialDataSource::logError)
                .onErrorComplete();
    }

    private static Pair pairWithPermission(DeviceCredential deviceCredential, Permission permission) throws Exception {
        return new Pair<>(deviceCredential, permission);
    }

    /**
     * Reducer that ignores each pair; the reduce below uses it only to wait until every permission
     * has been saved.
     */
    private static Notification keepNotification(Notification notification, Pair pair) throws Exception {
        return notification;
    }

    /**
     * Drops the notification and returns the list it was given, so the caller gets back the
     * credentials it passed in.
     */
    private static List keepList(List list, Notification notification) throws Exception {
        return list;
    }

    private static boolean isCreated(DeviceCredential credential) throws Exception {
        return credential.getStatus() == DeviceCredential.CredentialStatus.CREATED;
    }

    private void savePermission(Pair pair) throws Exception {
        uniKeyDatabase.savePermission((Permission) pair.second);
    }

    /**
     * Builds a map from hardware id to permission id; a repeated hardware id keeps the last
     * permission seen. Those hardware ids are parsed as UUIDs, and a string that is not a valid
     * UUID throws, which the stream turns into a logged error. An empty input removes all stored
     * permissions and shared secrets.
     */
    private void syncPermissions(List<Pair<DeviceCredential, Permission>> permissions) throws Exception {
        if (!permissions.isEmpty()) {
            Map<String, String> permissionsReturned = new HashMap<>();
            for (Pair<DeviceCredential, Permission> e : permissions) {
                permissionsReturned.put(e.second.getHardwareId(), e.second.getId());
            }

            final List<UUID> permissionIds = Observable.fromIterable(permissionsReturned.keySet())
                    .map(UUID::fromString)
                    .toList()
                    .blockingGet();

            sdkDataStore.clearCachedSharedSecrets(permissionIds);
            uniKeyDatabase.removeMissingPermissionsAndSharedSecrets(permissionsReturned);
        } else {
            sdkDataStore.clearCachedSharedSecrets(Collections.emptyList());
            uniKeyDatabase.removeAllPermissionsAndSharedSecrets();
        }
    }

    private static void logError(Throwable e) throws Exception {
        Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "error");
    }

    private Observable<Pair<DeviceCredential, Permission>> getCredentialPermissionResponsePairSingle(DeviceCredential deviceCredential) {
        return deviceCredentialClient.getPermissions(deviceCredential.getId())
                .flatMapObservable(Observable::fromIterable)
                .map(permission -> pairWithPermission(deviceCredential, permission));
    }

    private MaybeSource<List<DeviceCredential>> fetchPermissions(List<DeviceCredential> deviceCredentials) throws Exception {
        return getPermissionsForDeviceCredentialsSingle(deviceCredentials).toMaybe();
    }

    /*
        Load the permissions belonging to each credential and sync them with the local db.
     */
    private Single<List<DeviceCredential>> getPermissionsForDeviceCredentialsSingle(List<DeviceCredential> deviceCredentials) {
        // The sync in doOnSuccess finishes before any permission is saved, so stale entries are
        // removed first and current ones are written afterwards. With no CREATED credentials, the
        // collected list is empty and sync clears everything. If any getPermissions call fails,
        // the whole chain errors.
        return Observable.fromIterable(deviceCredentials)
                .filter(NetworkDeviceCredentialDataSource::isCreated)
                .flatMap(this::getCredentialPermissionResponsePairSingle)
                .collect(ArrayList<Pair<DeviceCredential, Permission>>::new, List::add)
                .doOnSuccess(this::syncPermissions)
                .flatMapObservable(Observable::fromIterable)
                .doOnNext(this::savePermission)
                .reduce(Notification.INSTANCE, NetworkDeviceCredentialDataSource::keepNotification) // do nothing
                .map(notification -> keepList(deviceCredentials, notification));
    }
}
