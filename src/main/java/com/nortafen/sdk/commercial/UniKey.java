package com.nortafen.sdk.commercial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.service.CompatibilityService;
import com.nortafen.sdk.support.logging.Logs;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

/**
 * The UniKey class is the overseer of all things configuration.  You must
 * call this class with an overridden Configuration object to configure the sdk upon startup.
 * The Configuration can be retrieved how ever you desire but you must provide
 * certain information.
 * <p>
 * Once specified, it becomes the owner of managing Service lifecycles and should be
 * responsible for initializing all parts of the sdk.
 */
public class UniKey {

    /**
     * The key under which account information is stored in SharedPreferences for this codebase.
     * Used in migration.
     */
    private static final String ACCOUNT_DATA_KEY = "com.nortafen.android.commercial.service.ACCOUNT_DATA_KEY";

    /**
     * Null until initialize assigns it; every public accessor throws IllegalStateException while
     * it is null. A second initialize call replaces it with a new set of services.
     */
    private static Services services;

    /**
     * The notification ID to use for our persistent foreground scanning notification
     */
    public static final int PERSISTENT_NOTIFICATION_ID = 7367918;

    private UniKey() {
        // private constructor to prevent instantiation
    }

    /**
     * Disable all logging in the sdk.
     */
    public static void disableLogs() {
        Logs.disableLogs();
    }

    /**
     * Enable all logging in the sdk.  This is required to monitor events on
     * the sdk.
     */
    public static void enableLogs() {
        Logs.enableLogs();
    }

    /**
     * Initializes the commercial SDK with the provided {@code Configuration}.
     *
     * @param configuration the SDK configuration
     * @see Configuration
     */
    public static void initialize(Configuration configuration) {

        Unilog.i(UnikeyLogTags.UNIKEY_SDK, "Framework Initializing...");

        // If necessary, migrate account data from prior storage locations
        migrateAccount(configuration);

        // Create the dependency-injection component.
        SdkComponent component = DaggerSdkComponent.builder()
            .context(configuration.getContext().getApplicationContext())
            .configuration(configuration)
            .applicationInfo(configuration.getApplicationInfo())
            .saltGenerator(Build.SERIAL::toUpperCase)
            .build();

        // Services becomes available here, before any of the asynchronous work below finishes, so
        // accessors work as soon as initialize returns.
        services = component.services();

        DeviceCredentialService deviceCredentialService = services.deviceCredentialService;

        // The database is initialized and a pending token is registered only for a device that is
        // already registered; otherwise neither happens during initialize.
        if (deviceCredentialService.isDeviceRegistered()) {
            services.unikeyDatabase.initialize();
            if (deviceCredentialService.isNotificationTokenRegistrationPending()) {
                // This is fire and forget: the Disposable is not kept, so the registration cannot
                // be cancelled, and a failure is only logged.
                deviceCredentialService.requestNotificationTokenRegistration()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(UniKey::onPendingTokenRegistered, UniKey::onPendingTokenRegistrationError);
            }
        }

        // No schedulers are set, so this runs on whatever thread the single emits on. Errors from
        // the override check or from enableScheduling are only logged and do not stop
        // initialization.
        services.compatibilityService.isOverrideEnabledSingle()
            .flatMapCompletable(isOverrideEnabled -> applyCompatibilityScheduling(configuration, isOverrideEnabled))
            .subscribe(UniKey::onCompatibilitySchedulingSuccess, Unilog::e);

        //Wait for the initialization network call to be completed before considering it initialization complete.
        component.updateServerPublicCertificateUseCase().invoke()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UniKey::onInitializationComplete, UniKey::onCertificateFetchError);
    }

    /**
     * The override takes precedence. When it is on, scheduling is left as it is. Otherwise the
     * configuration flag decides between enabling and disabling scheduling.
     */
    private static CompletableSource applyCompatibilityScheduling(Configuration configuration, Boolean overrideEnabled)
        throws Exception {

        if (overrideEnabled) {

            return Completable.complete();

        } else if (configuration.isCompatibilitySchedulingEnabled()) {

            // Goes through the public accessor. This works because services is assigned before
            // this chain is built.
            return compatibilityService().enableScheduling();

        } else {

            // Called at once while the chain is being built, not on subscription. Its return value
            // is not used.
            compatibilityService().disableScheduling();

            return Completable.complete();
        }
    }

    /**
     * Once the server public certificate has been updated,
     * we assume the initialization process is complete.
     */
    private static void onInitializationComplete() throws Exception {
        // Only logs. initialize has already returned by the time this runs, and nothing waits on
        // it.
        Unilog.i(UnikeyLogTags.UNIKEY_SDK, "Initialization Complete");
    }

    private static void onCompatibilitySchedulingSuccess() throws Exception {
        Unilog.i("SDK compatibility scheduling successful");
    }

    private static void onPendingTokenRegistered() throws Exception {
        Unilog.i(UnikeyLogTags.DATA_FAILURE, "Pending notification token registration complete");
    }

    private static void onPendingTokenRegistrationError(Throwable throwable) throws Exception {
        Unilog.e(UnikeyLogTags.DATA_FAILURE, throwable, "Failed to register pending notification token");
    }

    /**
     * Logs a failure to fetch the public certificate.
     */
    private static void onCertificateFetchError(Throwable throwable) throws Exception {
        Unilog.e(UnikeyLogTags.UNIKEY_SDK, throwable, "Failed to fetch public certificate");
    }

    /**
     * Access the list of services that are available on the UniKey object in an
     * easily accessible API. Since the UniKey object is a singleton, you must
     * call this once the initialize method is completed to retrieve
     * a specific service.
     *
     * @return The AdvertisingService used in this instance of the SDK.
     */
    public static AdvertisingService advertisingService() {
        // Throws if initialize has not run. The same check guards each accessor below.
        assertServicesNonNull();
        return services.advertisingService;
    }

    /**
     * Access the list of services that are available on the UniKey object in an
     * easily accessible API. Since the UniKey object is a singleton, you must
     * call this once the initialize method is completed to retrieve
     * a specific service.
     *
     * @return The CompatibilityService used in this instance of the SDK.
     *
     * @see CompatibilityService
     */
    public static CompatibilityService compatibilityService() {
        assertServicesNonNull();
        return services.compatibilityService;
    }

    /**
     * Access the list of services that are available on the UniKey object in an
     * easily accessible API. Since the UniKey object is a singleton, you must
     * call this once the initialize method is completed to retrieve
     * a specific service.
     *
     * @return The DeviceCredentialService used in this instance of the SDK.
     */
    public static DeviceCredentialService deviceCredentialService() {
        assertServicesNonNull();
        return services.deviceCredentialService;
    }

    /**
     * Access the list of services that are available on the UniKey object in an
     * easily accessible API. Since the UniKey object is a singleton, you must
     * call this once the initialize method is completed to retrieve
     * a specific service.
     *
     * @return The reader service used in this instance of the SDK.
     */
    public static ReaderService readerService() {
        assertServicesNonNull();
        return services.readerService;
    }

    /**
     * Throws an {@link IllegalStateException} if called before
     * {@link #initialize(Configuration)} is successfully called.
     */
    private static void assertServicesNonNull() {

        // Only checks that initialize got far enough to assign services. It does not check whether
        // the certificate fetch or the scheduling setup succeeded.
        if (services == null) {

            throw new IllegalStateException("You must call UniKey.initialize before attempting to access services");
        }
    }

    /**
     * Needed to inject UniKey singleton components
     */
    static class Services {
        /**
         * Holder filled by dependency injection. UniKey reads these fields directly, so the field
         * names are shared with UniKey.
         */
        private final DeviceCredentialService deviceCredentialService;
        private final ReaderService readerService;
        private final AdvertisingService advertisingService;
        private final UniKeyDatabase unikeyDatabase;
        private final CompatibilityService compatibilityService;

        @Inject Services(DeviceCredentialService deviceCredentialService,
                         ReaderService readerService,
                         AdvertisingService advertisingService,
                         UniKeyDatabase unikeyDatabase,
                         CompatibilityService compatibilityService) {
            this.deviceCredentialService = deviceCredentialService;
            this.readerService = readerService;
            this.advertisingService = advertisingService;
            this.unikeyDatabase = unikeyDatabase;
            this.compatibilityService = compatibilityService;
        }
    }

    //region Account Migration
    /**
     * Migrate the existing account from the SharedPreferences file of the previous app.
     *
     * If the baseUrl is different than that of the expected release build of the SDK, this is assumed to be
     * something that isn't an upgrade from an existing install of the previous app, so nothing occurs.
     */
    private static void migrateAccount(Configuration configuration) {
        String baseUrl = configuration.getApplicationInfo().getBaseUrl();

        // Only base URLs containing "ntk" are migrated; any other base URL returns without
        // changes. "stg" is tested before "prd", so a URL containing both uses the staging
        // preferences.
        if (baseUrl.contains("ntk")) {
            String bluepassPrefSuffix;
            if (baseUrl.contains("stg")) {
                bluepassPrefSuffix = "io.bluepass.bluepass.staging_preferences";
            } else if (baseUrl.contains("prd")) {
                bluepassPrefSuffix = "io.bluepass.bluepass_preferences";
            } else {
                // Migration is skipped, but initialize carries on.
                Unilog.e("Invalid baseUrl:" + baseUrl);
                return;
            }
            SharedPreferences newPreferences = configuration.getContext().getApplicationContext().getSharedPreferences(
                    "com.nortafen.USER_PREFS", Context.MODE_PRIVATE);
            SharedPreferences oldPreferences = configuration.getContext()
                .getApplicationContext()
                .getSharedPreferences(bluepassPrefSuffix, Context.MODE_PRIVATE);
            // Copies only when the old key exists, and overwrites any value already stored under
            // the new file. The old entry is then removed, so the copy happens only once.
            String accountDataString = oldPreferences.getString(ACCOUNT_DATA_KEY, null);
            if (null != accountDataString) {
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously. Later reads of this file in the same process see the value
                // straight away.
                newPreferences.edit().putString(ACCOUNT_DATA_KEY, accountDataString).apply();
                oldPreferences.edit().remove(ACCOUNT_DATA_KEY).apply();
            }
        }
    }
    //endregion
}
