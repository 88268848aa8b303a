/*
 * Runs Bluetooth scanning, advertising and GATT service queries by turning each incoming intent
 * action into calls on one BluetoothServiceWorker. onHandleIntent registers the service with the
 * process lifecycle and reads the shared configuration, calling shutdown() if there is none. It
 * then creates the worker lazily and dispatches the action in handleAction. The three scan
 * callbacks are built once from the worker's GATT server and reused; which one the worker receives
 * depends on whether the scan is idle, action or admin. When the app moves to the background,
 * scanning on an initialized worker is stopped.
 */
package com.nortafen.sdk.support.bluetooth.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.ble.advertising.error.AdvertiseException;
import com.nortafen.sdk.ble.core.exception.BluetoothOperationException;
import com.nortafen.sdk.ble.core.exception.BluetoothStateException;
import com.nortafen.sdk.ble.core.filter.ScanFilterBuilderProvider;
import com.nortafen.sdk.ble.gatt.GattServerManager;
import com.nortafen.sdk.ble.scan.AdvertisementFilterBuilder;
import com.nortafen.sdk.ble.scan.DataScanFilter;
import com.nortafen.sdk.ble.scan.EmptyScanFilter;
import com.nortafen.sdk.ble.scan.FilterBuilder;
import com.nortafen.sdk.ble.scan.RssiScanFilter;
import com.nortafen.sdk.ble.scan.ServiceUuidFilterBuilder;
import com.nortafen.sdk.ble.scan.UuidFilterBuilder;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BluetoothService extends ForegroundIntentService implements LifecycleObserver {
    /**
     * The action strings this service accepts; handleAction only logs any other action.
     */
    static final String ACTION_START_ADVERTISING = "com.nortafen.support.bluetooth.service.action.START_ADVERTISING";
    static final String ACTION_STOP_ADVERTISING = "com.nortafen.support.bluetooth.service.action.STOP_ADVERTISING";
    static final String ACTION_START_SCAN = "com.nortafen.support.bluetooth.service.action.START_SCAN";
    static final String ACTION_START_ADMIN_SCAN = "com.nortafen.support.bluetooth.service.action.START_ADMIN_SCAN";
    static final String ACTION_STOP_SCAN = "com.nortafen.support.bluetooth.service.action.STOP_SCAN";
    static final String ACTION_INITIALIZE = "com.nortafen.support.bluetooth.service.action.INITIALIZE";
    static final String ACTION_QUERY_SERVICES = "com.nortafen.support.bluetooth.service.ACTION_QUERY_SERVICES";
    static final String ACTION_UPDATE_DEVICE_INFO = "com.nortafen.support.bluetooth.service.ACTION_UPDATE_DEVICE_INFO";
    static final String ACTION_SHUTDOWN = "com.nortafen.support.bluetooth.service.ACTION_SHUTDOWN";

    /**
     * Sent locally in reply to ACTION_QUERY_SERVICES, with the GATT service UUIDs as a String
     * array under EXTRA_UUIDS.
     */
    static final String BROADCAST_ACTION_QUERY_SERVICES = "com.nortafen.support.bluetooth.service.BROADCAST_ACTION_QUERY_SERVICES";
    static final String EXTRA_UUIDS = "com.nortafen.support.bluetooth.service.EXTRA_UUIDS";

    /**
     * A fixed id, so each advertising start reuses the same foreground notification slot, and
     * stopForeground(true) on shutdown removes it.
     */
    public static final int PERSISTENT_NOTIFICATION_ID = 7367918;

    protected BluetoothServiceWorker mServiceWorker;
    /**
     * Static, so it is shared across service instances. Replacing it through
     * setRootScanFilterBuilderProvider affects every filter built by later scans.
     */
    private static ScanFilterBuilderProvider sRootScanFilterBuilderProvider = new ScanFilterBuilderProvider();
    private boolean isObservingApplicationLifecycle = false;

    /**
     * Created lazily by initCallbacks and kept for the service's lifetime; all three stay null
     * until the worker reports it is initialized or a start action initializes it.
     */
    private DataScanFilter mIdleScanCallback;
    private EmptyScanFilter mActionScanCallback;
    private RssiScanFilter mAdminScanCallback;
    private static final String SERVICE_NAME = "UniKeyBluetoothService";

    public BluetoothService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onDestroy() {
        if (isObservingApplicationLifecycle) {
            // Posted so it runs after any pending addObserver call on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
            // The flag is cleared at once, even though the removal itself runs later on the main
            // thread.
            isObservingApplicationLifecycle = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isObservingApplicationLifecycle) {
            // The lifecycle takes observers on the main thread only; intents come on a worker thread.
            new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
            isObservingApplicationLifecycle = true;
        }

        // Intents without an action are dropped before the configuration or the worker is touched.
        if (!canHandleIntent(intent)) {
            return;
        }

        BluetoothServiceConfiguration configuration = getBluetoothServiceConfiguration();
        if (configuration == null) {
            shutdown();
            return;
        }

        // This local shadows the field, but lazilyGetServiceWorker has already stored the same
        // worker in mServiceWorker, which is what handleAction uses.
        BluetoothServiceWorker mServiceWorker = lazilyGetServiceWorker(configuration);
        // Fills in any missing callbacks for a worker that is already initialized, before the
        // action runs; initCallbacks keeps callbacks that already exist.
        if (mServiceWorker.isInitialized()) {
            initCallbacks();
        }

        try {

            // canHandleIntent has already checked the action, so this does not throw for intents
            // that reach here.
            String action = Objects.requireNonNull(intent.getAction());
            handleAction(action, configuration, intent.getExtras());

        } catch (BluetoothOperationException |
                InterruptedException |
                BluetoothStateException |
                AdvertiseException e) {
            // Only these checked exceptions are logged here; unchecked exceptions propagate out of
            // onHandleIntent.
            Unilog.e(UnikeyLogTags.BLUETOOTH_FAILURE, e, "error: ");
        }
    }

    private void handleAction(String action, BluetoothServiceConfiguration configuration, Bundle extras) throws
            BluetoothStateException,
            BluetoothOperationException,
            InterruptedException,
            AdvertiseException {

        switch (action) {
            case ACTION_INITIALIZE:
                initServiceWorkerAndCallbacks();
                break;
            case ACTION_START_SCAN:
                // The worker must be initialized first because the callbacks are created in
                // initCallbacks; otherwise setServiceWorkerScanCallback could hand the worker a
                // null callback.
                initServiceWorkerAndCallbacks();

                // For example, an idle scan with timeout 0 gets the idle callback with its
                // existing timeout, while a non-idle scan gets the action callback. Both kinds
                // filter on the same UUID.
                ScanArguments scanArguments = ScanArguments.fromBundle(extras);
                setServiceWorkerScanCallback(scanArguments);
                UUID filterUuid = scanArguments.getFilterUuid();
                List<FilterBuilder> scanFilterBuilders = makeFilterBuilders(filterUuid);
                mServiceWorker.startScanning(scanFilterBuilders);
                break;
            case ACTION_START_ADMIN_SCAN:
                initServiceWorkerAndCallbacks();
                // Admin scans use the RSSI callback and a single advertisement filter instead of
                // UUID filters.
                mServiceWorker.setScanCallback(mAdminScanCallback);
                List<FilterBuilder> advertisementFilterBuilders = adminAdvertisementFilterBuilders();
                mServiceWorker.startScanning(advertisementFilterBuilders);
                break;
            case ACTION_STOP_SCAN:
                // Stop actions call the worker directly without initializing it first.
                mServiceWorker.stopScanning();
                break;
            case ACTION_START_ADVERTISING:
                // Make sure we have a foreground service notification when starting service advertising
                // and stop the service if starting fails.
                try {
                    // The foreground notification is posted before advertising starts. On any
                    // failure stopSelf() is requested and the exception is rethrown, so the outer
                    // catch logs it if it is one of the caught types.
                    startForeground(PERSISTENT_NOTIFICATION_ID, configuration.getPersistentNotification());
                    initServiceWorkerAndCallbacks();
                    mServiceWorker.startAdvertising();
                } catch (Exception e) {
                    stopSelf();
                    throw e;
                }
                break;
            case ACTION_STOP_ADVERTISING:
                mServiceWorker.stopAdvertising();
                break;
            case ACTION_QUERY_SERVICES:
                broadcastQueryServices();
                break;
            case ACTION_UPDATE_DEVICE_INFO:
                // Passes along the configuration read at the top of onHandleIntent for this
                // intent.
                mServiceWorker.updateConfiguration(configuration);
                break;
            case ACTION_SHUTDOWN:
                // Removes the foreground notification before shutting the worker down; this action
                // does not stop the service itself.
                stopForeground(true);
                mServiceWorker.shutdown();
                break;
            default:
                Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "Unhandled intent action: " + action);
        }
    }

    private boolean canHandleIntent(Intent intent) {

        // Only handle intents that carry an action. If not, do nothing
        return Objects.nonNull(intent) && Objects.nonNull(intent.getAction());
    }

    /**
     * Protected so a subclass can supply its own configuration; a null result makes onHandleIntent
     * call shutdown().
     */
    protected BluetoothServiceConfiguration getBluetoothServiceConfiguration() {
        return BluetoothServiceClient.getConfiguration();
    }

    private void initCallbacks() {

        // Requires mServiceWorker to be set. Each callback is built with the GATT server and
        // worker current at its first creation and is not rebuilt afterwards.
        GattServerManager gattServerManager = mServiceWorker.getGattServer();
        if (mIdleScanCallback == null) {
            mIdleScanCallback = new DataScanFilter(gattServerManager, mServiceWorker);
        }

        if (mActionScanCallback == null) {
            mActionScanCallback = new EmptyScanFilter(gattServerManager, mServiceWorker);
        }

        if (mAdminScanCallback == null) {
            mAdminScanCallback = new RssiScanFilter(gattServerManager, mServiceWorker);
        }
    }

    private BluetoothServiceWorker lazilyGetServiceWorker(BluetoothServiceConfiguration configuration) {
        // Created once per service instance and reused for every later intent. Later
        // configurations do not replace it; only ACTION_UPDATE_DEVICE_INFO hands a configuration
        // to it.
        if (Objects.isNull(mServiceWorker)) {
            mServiceWorker = BluetoothServiceWorker.Factory.from(this, configuration);
        }

        return mServiceWorker;
    }

    private void initServiceWorkerAndCallbacks() throws
            InterruptedException,
            BluetoothStateException,
            AdvertiseException,
            BluetoothOperationException {

        // Called on every start action, and always before initCallbacks, so the callbacks are
        // created from an initialized worker.
        mServiceWorker.initialize();
        initCallbacks();
    }

    private void broadcastQueryServices() {

        List<UUID> gattServices = mServiceWorker.getGattServer().getServiceUuids();
        Intent intent = new Intent(BROADCAST_ACTION_QUERY_SERVICES);
        intent.putExtra(EXTRA_UUIDS, mapToStrings(gattServices));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String[] mapToStrings(List<UUID> uuids) {
        // Keeps the list order; an empty list gives an empty array.
        String[] uuidStrings = new String[uuids.size()];
        for (int i = 0; i < uuids.size(); i++) {
            uuidStrings[i] = uuids.get(i).toString();
        }
        return uuidStrings;
    }

    static void setRootScanFilterBuilderProvider(ScanFilterBuilderProvider builderProvider) {
        sRootScanFilterBuilderProvider = builderProvider;
    }

    private void setServiceWorkerScanCallback(ScanArguments scanArguments) {
        if (scanArguments.isIdleScan()) {
            mServiceWorker.setScanCallback(mIdleScanCallback);

            // A timeout of 0 leaves the idle callback's current timeout unchanged.
            if (scanArguments.getTimeout() != 0) {
                mIdleScanCallback.setTimeout(scanArguments.getTimeout());
            }

        } else {
            mServiceWorker.setScanCallback(mActionScanCallback);
        }
    }

    /**
     * Builds two filters for the same UUID, one for an advertised service UUID and one for service
     * data. Each filter gets its own root builder from the shared provider.
     */
    private List<FilterBuilder> makeFilterBuilders(UUID filterUuid) {
        List<FilterBuilder> scanFilterBuilders = new ArrayList<>();

        // Create builder for a service UUIDs
        ServiceUuidFilterBuilder serviceUuidFilterBuilder = new ServiceUuidFilterBuilder(filterUuid, sRootScanFilterBuilderProvider.provide());
        scanFilterBuilders.add(serviceUuidFilterBuilder);

        // create builder for advertisement service data
        UuidFilterBuilder dataFilterBuilder = new UuidFilterBuilder(filterUuid, sRootScanFilterBuilderProvider.provide());
        scanFilterBuilders.add(dataFilterBuilder);

        return scanFilterBuilders;
    }

    private List<FilterBuilder> adminAdvertisementFilterBuilders() {
        List<FilterBuilder> scanFilterBuilders = new ArrayList<>();

        AdvertisementFilterBuilder adminBuilder = new AdvertisementFilterBuilder(sRootScanFilterBuilderProvider.provide());
        scanFilterBuilders.add(adminBuilder);

        return scanFilterBuilders;
    }

    /**
     * Fires when the whole process's lifecycle reaches ON_STOP. Only scanning is stopped, and
     * errors are logged rather than rethrown because this runs on the main thread outside
     * onHandleIntent.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onMoveToBackground() {

        if (Objects.nonNull(mServiceWorker) && mServiceWorker.isInitialized()) {
            try {
                mServiceWorker.stopScanning();
            } catch (Exception e) {
                Unilog.e(UnikeyLogTags.BLUETOOTH_FAILURE, e, "error: ");
            }
        }
    }
}
